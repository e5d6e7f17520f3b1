/*
 * Tests the device tab of MainActivity from end to end. The carousel WebView is driven from both
 * sides: page() waits for the fromNative JSON that the fragment sends and parses it, and js()
 * calls the "Android" interface as the page's script would. The flows covered are the first-run
 * consent screen and its policy links, and categories refilling the carousel. They also include a
 * device's button passing through login, a consent dialog and the scan screen, and connection
 * events posted through Across that mark the carousel and save the device on the server. The last
 * flows are the My products list and the Google Play variant with NewDeviceFragment2. setUp resets
 * stored keys and App's static fields and starts the server; tearDown stops it.
 */
package cc.dordenix.chirp.use;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.Screen;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.use.activity.GoodListActivity;
import cc.dordenix.chirp.use.activity.HandScanActivity;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.MainActivity;
import cc.dordenix.chirp.use.activity.PrivacyActivity;
import cc.dordenix.chirp.use.activity.WebActivity;
import cc.dordenix.chirp.use.fragment.NewDeviceFragment2;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

/** The device tab: first-run consent, categories and the carousel page, a device's button, My products, Google Play. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {
    /**
     * The carousel page that the fragment must have loaded whenever page() reads what was sent to
     * it.
     */
    private static final String SWIPER = "file:///android_asset/swiper/index.html";

    @Before
    public void setUp() throws Exception {
        // Each test starts logged out and without either consent key unless it stores them itself.
        for (String key : new String[]{"token", "userId", "isShowAgreePrivacy", "isRequest111"}) {
            SpUtil.getInstance().remove(key);
        }
        // App's static fields are set back so that a connected device or the Google Play variant
        // set by one test does not reach the next.
        App.bId = 0;
        App.bleName = null;
        App.isGooglePlay = false;
        World.startServer();
        // Both permissions are granted and the Bluetooth adapter is switched on up front, so the
        // device-button flow below goes from the consent dialog straight to HandScanActivity.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.POST_NOTIFICATIONS);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    @After
    public void tearDown() {
        World.stopServer();
    }

    @Test
    public void firstStartAsksConsentUntilAgreedAndItsLinksOpenThePolicies() {
        // With no consent stored, building MainActivity opens PrivacyActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PrivacyActivity privacy = World.next(PrivacyActivity.class);
        TextView content = privacy.findViewById(R.id.privacy_content);
        // The policy text carries ClickableSpans. The first opens WebActivity with the English
        // privacy text file, and the second opens the user agreement, whose title is checked on
        // the built activity.
        ClickableSpan[] links = ((Spanned) content.getText()).getSpans(0, content.length(), ClickableSpan.class);
        links[0].onClick(content);
        assertEquals("file:///android_asset/privacy/chirp_privacy_en.txt", started(WebActivity.class).getStringExtra("url"));
        links[1].onClick(content);
        assertEquals("User Service Agreement", World.next(WebActivity.class).<TextView>findViewById(R.id.web_title).getText().toString());

        // Cancel stores no consent, so a fresh MainActivity asks again. After Agree the flag is
        // true, and a third MainActivity starts nothing.
        answer(main, privacy, R.id.cancel);
        assertFalse(SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false));
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        answer(main, World.next(PrivacyActivity.class), R.id.sure);
        assertTrue(SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false));
        Robolectric.buildActivity(MainActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void theCategoriesFillTheListAndAPickedOneFillsTheCarousel() throws Exception {
        SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.swiper_webview);
        // page waits until the JSON sent to the page mentions "M735", then reads the entries of
        // its "arr" list with their imgName and btnName fields.
        JSONArray pads = page(web, "M735").getJSONArray("arr");
        assertEquals("L735 Gamepad", pads.getJSONObject(0).getString("imgName"));
        assertEquals("Connect", pads.getJSONObject(2).getString("btnName"));
        // The page's loadFinish call through the bridge is what makes Web_layout show.
        js(web, "loadFinish", "3");
        assertTrue(main.findViewById(R.id.Web_layout).isShown());
        assertTrue(Screen.texts(main).containsAll(java.util.Arrays.asList("Gamepads", "Mobile")));

        RecyclerView categories = main.findViewById(R.id.category_list_view);
        // Tapping the second category hides Web_layout and sends the carousel only that category's
        // entries, here one entry with id 4. The layout shows again after the next loadFinish.
        categories.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.item).performClick();
        World.idle(0);
        assertFalse(main.findViewById(R.id.Web_layout).isShown());
        pads = page(web, "P735 Mobile").getJSONArray("arr");
        assertEquals(1, pads.length());
        assertEquals(4, pads.getJSONObject(0).getInt("id"));
        assertEquals("P735 Mobile 6.7\"", pads.getJSONObject(0).getString("imgName"));
        js(web, "loadFinish", "1");
        assertTrue(main.findViewById(R.id.Web_layout).isShown());
    }

    @Test
    public void aDeviceButtonChecksLoginConsentAndPermissionsThenScansAndAConnectSavesTheDevice() throws Exception {
        SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView web = main.findViewById(R.id.swiper_webview);
        // The JSON of the carousel's second entry, passed back as intentClick's argument just as
        // the page would send a tapped entry.
        String p735 = page(web, "P735").getJSONArray("arr").getJSONObject(1).toString();
        js(web, "intentClick", p735);
        // While logged out, the button opens LoginActivity.
        started(LoginActivity.class);

        World.login("pad@chirp.test");
        js(web, "intentClick", p735);
        // Once the user is logged in, a consent dialog comes first. Agreeing stores 111 under
        // isRequest111 and starts HandScanActivity with the tapped entry's NewDeviceInfo, whose id
        // is 2.
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        consent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        World.idle(0);
        assertEquals(111, SpUtil.getInstance().getInt("isRequest111", 0));
        assertEquals(2, ((NewDeviceInfo) started(HandScanActivity.class).getSerializableExtra("params")).getId());

        // the pad connects: the driver sets its name, address and pid, then reports it
        App.bleName = "P735 Pad";
        App.bleMac = "11:22:33:44:55:66";
        App.pId = "2009";
        Across.get().post("ble_connect_status_action", new Event(0));
        // After the connect event the page is sent again with the entry marked connected and
        // initialSlide 1, the index of that entry, so the carousel opens on it.
        JSONObject shown = page(web, "\"connected\":true");
        assertEquals(1, shown.getInt("initialSlide"));
        // The device is saved after the event, so the test polls the user's device list on the
        // server until the address appears.
        World.waitFor(() -> Request.get("/kraton/tUserDevice/getUserDeviceList?pageNum=1&pageSize=50&userId="
                + SpUtil.getInstance().getString("userId", "")).contains("11:22:33:44:55:66"));

        // Tapping the entry that is now connected opens the P735 DeviceDetailActivity instead of a
        // scan.
        js(web, "intentClick", shown.getJSONArray("arr").getJSONObject(1).toString());
        started(cc.dordenix.chirp.p735.activity.DeviceDetailActivity.class);

        // another entry's Connect: the pad connected is let go, then the tapped one connects, marked and saved
        js(web, "intentClick", shown.getJSONArray("arr").getJSONObject(0).toString());
        assertEquals(1, ((NewDeviceInfo) started(HandScanActivity.class).getSerializableExtra("params")).getId());
        // Event(1) is the pad letting go. The next Event(0) reports the L735 pad, after which
        // entry 0 is the connected one and initialSlide moves to 0.
        Across.get().post("ble_connect_status_action", new Event(1));
        App.bleName = "L735 Pad";
        App.bleMac = "4C:37:33:35:00:07";
        App.pId = "2003";
        Across.get().post("ble_connect_status_action", new Event(0));
        World.idle(0);
        shown = page(web, "\"connected\":true");
        assertEquals(0, shown.getInt("initialSlide"));
        assertTrue(shown.getJSONArray("arr").getJSONObject(0).getBoolean("connected"));
        World.waitFor(() -> Request.get("/kraton/tUserDevice/getUserDeviceList?pageNum=1&pageSize=50&userId="
                + SpUtil.getInstance().getString("userId", "")).contains("4C:37:33:35:00:07"));
    }

    @Test
    public void myProductsListsTheUsersSavedDevicesByCategory() throws Exception {
        SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
        // While logged out, the My products screen shows only its header texts once the spinner
        // ends.
        Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.goto_good).performClick();
        GoodListActivity none = World.next(GoodListActivity.class);
        World.waitFor(() -> !none.loading.isShowing()); // logged out: the refused reply ends the spinner
        assertEquals(java.util.Arrays.asList("Back", "My products"), Screen.texts(none));
        World.login("goods@chirp.test");
        // Devices 2 and 4 are saved on the server directly for the new user, with distinct
        // addresses ending 02 and 04.
        for (int device : new int[]{2, 4}) {
            Request.post("/kraton/tUserDevice/saveUserDevice", new JSONObject().put("userId", SpUtil.getInstance().getString("userId", ""))
                    .put("deviceId", device).put("pid", "2009").put("uuid", "AA:BB:CC:DD:EE:0" + device).put("platform", 1).toString());
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.goto_good).performClick();
        Activity goods = World.next(GoodListActivity.class);
        // The list arrives after a request, so the test waits for the last entry's text. The full
        // list then shows each category heading followed by its device entry.
        World.waitFor(() -> Screen.texts(goods).contains("P735 Mobile 6.7\"-4"));
        assertEquals(java.util.Arrays.asList("Back", "My products", "Gamepads", "P735 Gamepad-2", "Mobile", "P735 Mobile 6.7\"-4"), Screen.texts(goods));
    }

    @Test
    public void theGooglePlayVariantDoesTheSameJobsWithoutTheConsentDialog() throws Exception {
        // Set before MainActivity is built, so the container gets NewDeviceFragment2.
        App.isGooglePlay = true;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container) instanceof NewDeviceFragment2);
        // Consent is still asked through PrivacyActivity. The flag is stored only after the result
        // is handled, so the test waits for it.
        answer(main, World.next(PrivacyActivity.class), R.id.sure);
        World.waitFor(() -> SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false));

        WebView web = main.findViewById(R.id.swiper_webview);
        String l735 = page(web, "L735").getJSONArray("arr").getJSONObject(0).toString();
        js(web, "loadFinish", "3");
        assertTrue(main.findViewById(R.id.Web_layout).isShown());
        js(web, "intentClick", l735);
        started(LoginActivity.class);
        World.login("play@chirp.test");
        // After login, the button goes straight to HandScanActivity for the first entry, id 1,
        // with no consent dialog.
        js(web, "intentClick", l735);
        assertEquals(1, ((NewDeviceInfo) started(HandScanActivity.class).getSerializableExtra("params")).getId());
    }

    /**
     * Takes, and so removes, the next activity the application was asked to start and asserts its
     * class; the activity is never built, so only the intent's extras are read. If nothing was
     * started, intent is null and the call throws.
     */
    private static Intent started(Class<?> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** Taps Agree or Cancel on the consent screen and hands its result to the screen that asked. */
    private static void answer(Activity asker, PrivacyActivity privacy, int button) {
        privacy.findViewById(button).performClick();
        assertTrue(privacy.isFinishing());
        shadowOf(asker).receiveResult(privacy.getIntent(), shadowOf(privacy).getResultCode(), shadowOf(privacy).getResultIntent());
        World.idle(0);
    }

    /** The WebView's part: the page has loaded, so the fragment hands it fromNative(a JSON text in a JS string); returns that JSON. */
    static JSONObject page(WebView web, String expected) throws Exception {
        // Each round reports progress 100, as a finished load would, which makes the fragment send
        // fromNative. The JavaScript's \" escapes are undone only for this check.
        World.waitFor(() -> {
            shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
            String js = shadowOf(web).getLastEvaluatedJavascript();
            return js != null && js.replace("\\\"", "\"").contains(expected);
        });
        assertEquals(SWIPER, shadowOf(web).getLastLoadedUrl());
        // Opening the asset throws if swiper/index.html is missing, so the loaded URL is known to
        // point at a real file.
        web.getContext().getAssets().open("swiper/index.html").close();
        // For fromNative("{\"arr\":[]}"), the cut leaves "{\"arr\":[]}", which is wrapped as
        // ["{\"arr\":[]}"]. getString(0) then gives {"arr":[]}, which becomes the JSONObject.
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // the string's value, as the script reads it, then JSON.parse as the page does
        return new JSONObject(new JSONArray("[" + js.substring("fromNative(".length(), js.length() - 1) + "]").getString(0));
    }

    /** The page's part: calls a method of the JavaScript interface "Android" as the page's script does, on a thread of its own. */
    static void js(WebView web, String name, Object... args) throws Exception {
        // The object that the fragment registered under "Android", taken from the shadow WebView.
        Object android = shadowOf(web).getJavascriptInterface("Android");
        // Every declared method with the given name is called, and each must carry
        // @JavascriptInterface, as a WebView exposes only such methods to the page.
        for (Method m : android.getClass().getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                assertTrue(m.isAnnotationPresent(JavascriptInterface.class));
                m.setAccessible(true);
                Throwable[] failed = new Throwable[1];
                // Real bridge calls arrive off the main thread, so the call runs on a new thread
                // and join waits for it. A lambda can't assign a local variable, so a failure is
                // kept in a one-slot array and rethrown as an AssertionError in the test thread.
                Thread bridge = new Thread(() -> {
                    try {
                        m.invoke(android, args);
                    } catch (Throwable e) {
                        failed[0] = e;
                    }
                });
                bridge.start();
                bridge.join();
                if (failed[0] != null) {
                    throw new AssertionError(failed[0]);
                }
            }
        }
        // Work that the call posted to the main looper runs here, before the test asserts.
        World.idle(0);
    }
}
