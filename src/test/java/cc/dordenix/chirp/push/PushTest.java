/*
 * Checks when the app's startup turns push on, by calling App.onCreate again after changing stored
 * settings and seeing whether JPushInterface.deliverNotification posts anything. In the domestic
 * case delivery returns -1 until both the consent flag and isRequest111 = 111 are stored; then
 * tapping the notification opens PushActivity with its title and URL. With isGooglePlay set, one
 * start is enough. The three keys are removed after each test so that no setting carries over.
 */
package cc.dordenix.chirp.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.ComponentName;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.util.SpUtil;
import cn.jpush.android.api.JPushInterface;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final App app = (App) RuntimeEnvironment.getApplication();

    @After
    public void clearSettings() {
        // Removing the keys, rather than writing false or 0, leaves them absent, which is the
        // state the domestic test's first assertion needs.
        SpUtil.getInstance().remove("isGooglePlay");
        SpUtil.getInstance().remove("isShowAgreePrivacy");
        SpUtil.getInstance().remove("isRequest111");
    }

    @Test
    public void domesticStartsPushAfterConsentAndATappedNotificationOpensPushActivity() throws Exception {
        assertEquals(-1, JPushInterface.deliverNotification(app, "News", "https://chirp.example/n/1"));
        SpUtil.getInstance().setBoolean("isShowAgreePrivacy", true);
        app.onCreate();
        // Consent alone is not enough, because delivery still returns -1 until isRequest111 is
        // stored too.
        assertEquals(-1, JPushInterface.deliverNotification(app, "News", "https://chirp.example/n/1"));
        SpUtil.getInstance().setInt("isRequest111", 111);
        app.onCreate();
        int id = JPushInterface.deliverNotification(app, "News", "https://chirp.example/n/1");

        // The returned id finds the posted notification in the shadow NotificationManager, and
        // sending its content intent does what a tap would.
        shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id).contentIntent.send();
        PushActivity push = World.next(PushActivity.class);
        assertEquals("News", ((TextView) push.findViewById(R.id.web_title)).getText().toString());
        assertEquals("https://chirp.example/n/1", shadowOf((WebView) push.findViewById(R.id.web_view)).getLastLoadedUrl());
    }

    @Test
    public void googlePlayAlwaysStartsPush() throws Exception {
        // getServiceInfo throws NameNotFoundException for an undeclared component, so this line
        // fails the test unless PushService is in the manifest.
        app.getPackageManager().getServiceInfo(new ComponentName(app, PushService.class), 0);
        SpUtil.getInstance().setBoolean("isGooglePlay", true);
        app.onCreate();
        // A positive result is the id of a posted notification, reached here with no consent keys
        // stored.
        assertTrue(JPushInterface.deliverNotification(app, "News", "https://chirp.example/n/2") > 0);
    }
}
