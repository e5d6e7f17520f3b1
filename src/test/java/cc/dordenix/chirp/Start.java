package cc.dordenix.chirp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import cc.dordenix.chirp.util.SpUtil;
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

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ChirpServer server = new ChirpServer();
        SpUtil.getInstance().setString("server", server.start(0));
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Screen: " + activity.getClass().getSimpleName());
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
        Screen.shot(activity, "target/screen.png");
        System.out.println("Screenshot: target/screen.png");
        server.stop();
    }
}
