package cc.dordenix.chirp.use;

import static cc.dordenix.chirp.use.Steps.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.Screen;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.use.activity.AboutLocalActivity;
import cc.dordenix.chirp.use.activity.AboutUsActivity;
import cc.dordenix.chirp.use.activity.AccountSecurityActivity;
import cc.dordenix.chirp.use.activity.CustomerServiceActivity;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.use.activity.MessageActivity;
import cc.dordenix.chirp.use.activity.SettingsActivity;
import cc.dordenix.chirp.use.activity.WebActivity;
import cc.dordenix.chirp.util.SpUtil;
import cc.dordenix.stand.pad.P735Pad;

/** The Mine tab and the screens it opens: settings, messages, customer service, about this device and about us. */
@RunWith(RobolectricTestRunner.class)
public class MineAndSettingsTest {

    @Before
    public void setUp() throws Exception {
        // begin() resets the Rx work counter and installs a schedule handler, so settle() can wait
        // for every scheduled task to finish.
        begin();
    }

    @After
    public void tearDown() {
        // end() resets RxJavaPlugins, so the counting handler does not carry over into the next
        // test, and it stops the server.
        end();
    }

    @Test
    public void mineShowsTheUserOrOpensLogin() throws Exception {
        MainActivity main = mine();
        assertEquals("Log in / Sign up", text(main, R.id.user_nickname_tv));
        toast(R.string.service_error_occurred); // the refused reply reaches the observer, which closes the loading first
        // While no token is stored, tapping the nickname starts LoginActivity rather than a
        // profile screen.
        open(main, R.id.user_nickname_tv, LoginActivity.class);

        World.login("bo@example.com");
        // A new MainActivity is built after login, so the tab reads the logged-in state from the
        // start.
        main = mine();
        assertEquals("User1", text(main, R.id.user_nickname_tv));
    }

    @Test
    public void settingsOpenAccountPrivacyAgreementAndLogOut() throws Exception {
        World.login("bo@example.com");
        SettingsActivity settings = open(mine(), R.id.settings_icon, SettingsActivity.class);
        open(settings, R.id.account_and_security_layout, AccountSecurityActivity.class);

        WebActivity privacy = open(settings, R.id.user_privacy_layout, WebActivity.class);
        assertEquals("Privacy Policy", text(privacy, R.id.web_title));
        WebView page = privacy.findViewById(R.id.web_view);
        assertEquals("file:///android_asset/privacy/chirp_privacy_en.txt", shadowOf(page).getLastLoadedUrl());
        assertTrue(asset("chirp_privacy_en.txt").startsWith("Chirp Privacy Policy"));
        // Every language code gets both the privacy tap and the agreement tap. "en" comes last, so
        // App.country is left at English for the logout dialog check below.
        for (String language : new String[]{"ja", "pt", "vi", "it", "in", "fr", "es", "de", "ko", "zh", "en"}) {
            App.country = language;
            for (int item : new int[]{R.id.user_privacy_layout, R.id.user_agreement_layout}) {
                tap(settings, item);
                // Only the intent is taken here and no activity is built from it. Its url extra
                // gives the asset file name chosen for this language.
                Intent web = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                // asset() throws if the file is missing, so both a missing file and an empty file
                // fail here.
                assertFalse(asset(web.getStringExtra("url").replace("file:///android_asset/privacy/", "")).isEmpty());
            }
        }

        tap(settings, R.id.exit_login);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to log out?", ((TextView) confirm.findViewById(android.R.id.message)).getText().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main-looper work the positive button queued, including the token removal and
        // the start of the next screen.
        World.idle(0);
        assertEquals("", SpUtil.getInstance().getString("token", ""));
        // Masking with FLAG_ACTIVITY_CLEAR_TASK tests only that bit, so any other flags on the
        // intent do not affect the result.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK, World.next(LoginActivity.class).getIntent().getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    @Test
    public void messagesListEachTabAndOpenTheirLink() throws Exception {
        World.login("cy@example.com");
        MessageActivity messages = open(mine(), R.id.message_icon, MessageActivity.class);
        // settle() waits for the Rx requests. The idle(100) then lets their results reach the list
        // on the main thread.
        settle();
        World.idle(100);
        assertTrue(Screen.texts(messages).contains("Your account is ready."));
        tap(messages, R.id.action_layout);
        settle();
        World.idle(100);
        List<String> texts = Screen.texts(messages);
        assertTrue(texts.contains("20% off the L735 this week."));
        assertFalse(texts.contains("Your account is ready."));

        // Position 0 of the action tab is the manual message. Its link is resolved against the
        // stored server address.
        tapItem(messages.findViewById(R.id.list_view), 0);
        WebActivity web = World.next(WebActivity.class);
        assertEquals("L735 user manual", text(web, R.id.web_title));
        WebView page = web.findViewById(R.id.web_view);
        assertEquals(SpUtil.getInstance().getString("server", "") + "/kraton/file/manual-l735.html", shadowOf(page).getLastLoadedUrl());

        // the system tab fails to load: loading shows until its reply, then the action tab's list is gone
        World.stopServer();
        // Waiting 600 ms keeps the direct click below clear of FastClick's 500 ms gap.
        World.idle(600);
        // This clicks directly instead of calling tap(), whose trailing idle(0) would run queued
        // work before the loading check.
        messages.findViewById(R.id.system_layout).performClick();
        assertTrue(messages.loading.isShowing());
        settle();
        World.idle(100);
        assertFalse(messages.loading.isShowing());
        assertFalse(Screen.texts(messages).contains("20% off the L735 this week."));
    }

    @Test
    public void customerServiceOpensAndClosesAnAnswer() {
        MainActivity main = mine();
        CustomerServiceActivity service = open(main, R.id.customer_service, CustomerServiceActivity.class);
        settle();
        World.idle(100);
        String answer = "Connect the pad, open its device page and tap Firmware upgrade.";
        assertTrue(Screen.texts(service).contains("How do I upgrade the firmware?"));
        assertFalse(Screen.texts(service).contains(answer));
        ListView list = service.findViewById(R.id.list_view);
        // Item 1 toggles its answer: the first tap expands it and the second tap collapses it
        // again.
        tapItem(list, 1);
        assertTrue(Screen.texts(service).contains(answer));
        tapItem(list, 1);
        assertFalse(Screen.texts(service).contains(answer));

        World.stopServer(); // a failed reply ends the loading
        // A fresh CustomerServiceActivity is opened so its first load hits the stopped server.
        service = open(main, R.id.customer_service, CustomerServiceActivity.class);
        settle();
        assertFalse(service.loading.isShowing());
    }

    @Test
    public void aboutThisDeviceAndAboutUs() throws Exception {
        MainActivity main = mine();
        AboutLocalActivity local = open(main, R.id.about_local, AboutLocalActivity.class);
        // The expected text joins brand and model with two spaces, as the screen formats it.
        assertEquals(Build.BRAND + "  " + Build.MODEL, text(local, R.id.mobile_phone_model));
        assertEquals("Android  " + Build.VERSION.RELEASE, text(local, R.id.system_version));
        assertEquals("v1.0", text(local, R.id.app_version));
        assertEquals("No gamepad connected", text(local, R.id.gu_jian_version));

        new P735Pad("98:B6:E9:00:06:01").putInRange();
        GamepadBle.get().connect("98:B6:E9:00:06:01");
        // Polls up to 100 rounds, each idling 100 ms, until the info and its version are set. A
        // timeout is not asserted, so it shows up as a failure at the version check below.
        for (int i = 0; i < 100 && (GamepadBle.get().getInfo() == null || GamepadBle.get().getInfo().getVersion() == null); i++) {
            World.idle(100);
            Thread.sleep(10); // the SDK reads the device info from its own thread
        }
        // The first screen already showed the no-pad text, so a new one is opened to read the
        // connected pad's version.
        local = open(main, R.id.about_local, AboutLocalActivity.class);
        assertEquals("1.23", text(local, R.id.gu_jian_version));

        List<String> us = Screen.texts(open(main, R.id.about_us, AboutUsActivity.class));
        assertTrue(us.contains("v1.0") && us.contains("service@chirp.example"));
        App.country = "zh";
        // With App.country set to "zh", the about-us screen lists different contact lines.
        us = Screen.texts(open(main, R.id.about_us, AboutUsActivity.class));
        assertTrue(us.contains("example_service") && us.contains("000-00000000"));
    }

    /**
     * Reads privacy/name from the app's assets as UTF-8 and closes the stream through
     * try-with-resources. It throws if the asset does not exist.
     */
    private static String asset(String name) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("privacy/" + name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
