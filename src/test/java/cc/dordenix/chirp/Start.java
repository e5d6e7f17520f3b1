package cc.dordenix.chirp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Method;

import cc.dordenix.chirp.util.SpUtil;
import cc.dordenix.stand.pad.L735Pad;
import cc.dordenix.stand.pad.P735Pad;
import cc.dordenix.stand.server.ChirpServer;

/**
 * The start command (README): Robolectric plays Android and starts the app as Android does, the App and then the
 * launcher activity, with the stand-in of the app's server running on this machine (Request's "server" setting points
 * at it); prints the visible texts of the screen and saves it to target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    /**
     * The server and both pads are set up before the launcher activity starts, so they are there
     * from its first scan and request.
     */
    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ChirpServer server = new ChirpServer();
        // Port 0 lets the system choose a free port; the returned base URL becomes the "server"
        // setting that Request reads.
        SpUtil.getInstance().setString("server", server.start(0));
        new P735Pad("98:B6:E9:00:07:35").putInRange(); // the stand-in P735 pad, found by a scan as "Chirp P735"
        new L735Pad("L735 Pad", "4C:37:33:35:07:35").putInRange(); // the stand-in L735 pad, found as "L735 Pad"
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class comes from the manifest's launch intent, so a change of launcher
        // activity needs no change here.
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        playCarousel(activity.findViewById(R.id.swiper_webview));
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
        Screen.shot(activity, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }

    /** No JavaScript runs here: plays the device carousel page (assets/swiper), which is handed the devices and reports them shown. */
    private static void playCarousel(WebView web) throws Exception {
        // Waits up to 10 s of real time for the page to load, running the main looper meanwhile so
        // the app can load it.
        long end = System.currentTimeMillis() + 10000;
        while (web != null && shadowOf(web).getLastLoadedUrl() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // With no carousel view, or a page that never loaded, the screen is printed as it is.
        if (web == null || shadowOf(web).getLastLoadedUrl() == null) {
            return;
        }
        // Full progress makes the app evaluate its fromNative(...) call, which is read back next.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        // The call's single argument is a string literal holding JSON; bracketing it lets
        // JSONArray unquote it, and getString(0) gives the JSON text with its "arr" list.
        String json = new JSONArray("[" + js.substring("fromNative(".length(), js.length() - 1) + "]").getString(0);
        JSONArray devices = new JSONObject(json).getJSONArray("arr");
        System.out.println("Carousel page (" + shadowOf(web).getLastLoadedUrl() + "):");
        for (int i = 0; i < devices.length(); i++) {
            System.out.println("  " + devices.getJSONObject(i).getString("imgName") + " [" + devices.getJSONObject(i).getString("btnName") + "]");
        }
        Object android = shadowOf(web).getJavascriptInterface("Android");
        // Looked up as declared and made accessible, so it can be called whatever its visibility;
        // it gets the device count as a string, as the page would send it.
        Method loadFinish = android.getClass().getDeclaredMethod("loadFinish", String.class);
        loadFinish.setAccessible(true);
        loadFinish.invoke(android, String.valueOf(devices.length()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
