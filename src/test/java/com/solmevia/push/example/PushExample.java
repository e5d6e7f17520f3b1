package com.solmevia.push.example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.solmevia.push.sdk.IPushCallback;
import com.solmevia.push.sdk.IPushService;
import com.solmevia.push.sdk.SkyPushAgent;
import com.solmevia.stand.BadgeProviderStandIn;
import com.solmevia.stand.PushProviderStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Example of the OEM push library with the system app and launcher stand-ins: mvn -q -o test -Dtest=PushExample */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

    @Test
    public void run() {
        Context context = RuntimeEnvironment.getApplication();
        PushProviderStandIn system = Robolectric.setupContentProvider(PushProviderStandIn.class, PushProviderStandIn.AUTHORITY);
        BadgeProviderStandIn launcher = Robolectric.setupContentProvider(BadgeProviderStandIn.class, BadgeProviderStandIn.AUTHORITY);
        IPushService push = SkyPushAgent.getPushService();
        push.setPushCallback(new IPushCallback() {
            public void onUnRegister(String rid) { print("callback onUnRegister " + rid); }
            public void onRegister(String rid) { print("callback onRegister " + rid); }
            public void onUnRegisterError(int code, String text) { print("callback onUnRegisterError " + code + " " + text); }
            public void onRegisterError(int code, String text) { print("callback onRegisterError " + code + " " + text); }
            public void onReceivePassThroughMessage(String id, String data) { print("callback onReceivePassThroughMessage " + id + " " + data); }
            public void onNotificationMessageArrived(String id, String data) { print("callback onNotificationMessageArrived " + id + " " + data); }
            public void onNotificationMessageClicked(int type, String id, String data) { print("callback onNotificationMessageClicked " + type + " " + id + " " + data); }
            public void onNotificationMessageCancel(String id, String data) { print("callback onNotificationMessageCancel " + id + " " + data); }
        });

        print("isSupportPush=" + push.isSupportPush(context) + " (the stand-in is not the signed system app)");
        push.register(context);
        // Runs the main-looper work that carries the registration callback.
        idle();
        print("getRid=" + push.getRid(context));
        push.pausePush(context);
        print("pausePush: isPushResume=" + push.isPushResume(context));
        push.resumePush(context);
        print("resumePush: isPushResume=" + push.isPushResume(context));
        print("setAppBadgeCount(4)=" + push.setAppBadgeCount(context, 4, null)
                + ", launcher shows " + launcher.getBadgeCount(context.getPackageName(), null));
        system.deliver(10, "msg-1", "{\"title\":\"Hello\"}");
        // Two deliveries of the same message id with different types, each printed through
        // whichever callback the library picks.
        system.deliver(11, "msg-1", "{\"title\":\"Hello\"}");
        idle();
    }

    private static void idle() {
        // Runs every task queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String line) {
        // The prefix makes these lines easy to pick out of the test output.
        System.out.println("PushExample: " + line);
    }
}
