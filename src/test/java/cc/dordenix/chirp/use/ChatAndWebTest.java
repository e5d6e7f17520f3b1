package cc.dordenix.chirp.use;

import static cc.dordenix.chirp.use.CatalogueTest.js;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.use.activity.ChatActivity;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.use.activity.WebActivity;
import cc.dordenix.chirp.util.SpUtil;

/** The customer-service chat with its unread badge, and the web viewer for a page, a PDF and a Word file. */
@RunWith(RobolectricTestRunner.class)
public class ChatAndWebTest {

    /**
     * Each test starts logged out, so the first tap on the chat icon goes to login.
     */
    @Before
    public void setUp() throws Exception {
        SpUtil.getInstance().remove("token");
        SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
        World.startServer();
    }

    @After
    public void tearDown() {
        World.stopServer();
    }

    @Test
    public void theChatIconLogsInOpensTheServersChatAndItsBadgeFollowsTheUnreadCount() throws Exception {
        ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = started.get();
        main.findViewById(R.id.chat_service_icon).performClick();
        // Without a token the chat icon starts LoginActivity instead of the chat.
        assertEquals(LoginActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

        World.login("chat@chirp.test");
        // Waits past FastClick's 500 ms so the second tap on the same icon is not dropped.
        World.idle(600);
        main.findViewById(R.id.chat_service_icon).performClick();
        ChatActivity chat = World.next(ChatActivity.class);
        ViewGroup root = chat.findViewById(R.id.chat_root);
        // The chat screen holds the shared App.chatView as the first child of chat_root and has no
        // WebView of its own.
        assertSame(App.chatView, root.getChildAt(0));
        String url = shadowOf(App.chatView).getLastLoadedUrl();
        assertEquals(SpUtil.getInstance().getString("server", "") + "/kraton/chat?userId=" + SpUtil.getInstance().getString("userId", ""), url);

        // the service writes; the chat page, loading again, tells its host how many lines are unread
        post(url + "&agent=1", "text=Hello");
        // The served page carries a call Android.unreadNum(n), and the regex takes n from it: 1
        // after the agent's single line.
        Matcher unread = Pattern.compile("Android\\.unreadNum\\((\\d+)\\)").matcher(get(url));
        assertTrue(unread.find());
        // This calls the host's bridge the way the page's script would.
        js(App.chatView, "unreadNum", Integer.parseInt(unread.group(1)));
        TextView badge = main.findViewById(R.id.bridge_number);
        assertEquals("1", badge.getText().toString());
        World.idle(600);
        main.findViewById(R.id.chat_service_icon).performClick();
        // Opening the chat clears the badge to an empty text, not "0".
        assertEquals("", badge.getText().toString());

        started.destroy(); // a main screen that is gone no longer follows the count
        js(App.chatView, "unreadNum", 2);
        assertEquals("", badge.getText().toString());
    }

    @Test
    public void theWebViewerShowsAPageAPdfThroughItsAssetPageAndAWordFileThroughTheOfficeViewer() throws Exception {
        WebActivity page = web("https://chirp.example/help.html", "Help");
        assertEquals("Help", ((TextView) page.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://chirp.example/help.html", shadowOf((WebView) page.findViewById(R.id.web_view)).getLastLoadedUrl());

        WebActivity pdf = web("https://chirp.example/manual.pdf", "Manual");
        WebView view = pdf.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/pdf/index.html", shadowOf(view).getLastLoadedUrl());
        // open() throws if the asset the viewer points at is not packaged.
        pdf.getAssets().open("pdf/index.html").close();
        assertTrue(pdf.loading.isShowing());
        shadowOf(view).getWebChromeClient().onProgressChanged(view, 100);
        String js = shadowOf(view).getLastEvaluatedJavascript();
        // Drops the first 11 characters of the evaluated script and its last one, then parses the
        // rest as a JSON argument list whose first entry must be the PDF URL.
        assertEquals("https://chirp.example/manual.pdf", new JSONArray("[" + js.substring(11, js.length() - 1) + "]").getString(0));
        // The loading dialog stays up until the asset page reports loadComplete.
        js(view, "loadComplete", "2");
        assertFalse(pdf.loading.isShowing());

        WebActivity doc = web("https://chirp.example/terms.docx", "Terms");
        // Word files go through the Office viewer with the file URL percent-encoded as src, so ":"
        // becomes %3A and "/" becomes %2F.
        assertEquals("https://view.officeapps.live.com/op/embed.aspx?src=https%3A%2F%2Fchirp.example%2Fterms.docx",
                shadowOf((WebView) doc.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    private static WebActivity web(String url, String title) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url).putExtra("title", title);
        WebActivity activity = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        // Runs what the activity posted, so its load has happened before the URL is read.
        World.idle(0);
        return activity;
    }

    private static String get(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static void post(String url, String form) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setDoOutput(true);
        // With redirects off the 303 itself is seen rather than the page it points to.
        c.setInstanceFollowRedirects(false);
        try (OutputStream out = c.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(303, c.getResponseCode());
    }
}
