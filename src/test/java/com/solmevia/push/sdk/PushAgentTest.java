package com.solmevia.push.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.solmevia.stand.BadgeProviderStandIn;
import com.solmevia.stand.PushProviderStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushAgentTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final IPushService push = SkyPushAgent.getPushService();
    /**
     * JUnit builds a new instance for each test, so this list starts empty every time.
     */
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        // Set before each test, so every callback writes into this instance's calls list.
        push.setPushCallback(new IPushCallback() {
            public void onUnRegister(String rid) { calls.add("unregister " + rid); }
            public void onRegister(String rid) { calls.add("register " + rid); }
            public void onUnRegisterError(int code, String text) { calls.add("unregisterError " + code + " " + text); }
            public void onRegisterError(int code, String text) { calls.add("registerError " + code + " " + text); }
            public void onReceivePassThroughMessage(String id, String data) { calls.add("pass " + id + " " + data); }
            public void onNotificationMessageArrived(String id, String data) { calls.add("arrived " + id + " " + data); }
            public void onNotificationMessageClicked(int type, String id, String data) { calls.add("clicked " + type + " " + id + " " + data); }
            public void onNotificationMessageCancel(String id, String data) { calls.add("cancel " + id + " " + data); }
        });
    }

    @Test
    public void registersPausesBadgesAndReceives() {
        PushProviderStandIn system = Robolectric.setupContentProvider(PushProviderStandIn.class, PushProviderStandIn.AUTHORITY);
        BadgeProviderStandIn launcher = Robolectric.setupContentProvider(BadgeProviderStandIn.class, BadgeProviderStandIn.AUTHORITY);

        push.register(context);
        // Registration reports through the main looper, so the callback and the rid only appear
        // after idling.
        idle();
        String rid = push.getRid(context);
        assertFalse(rid.isEmpty());
        // The register entry is removed, so later checks see only the events that follow it.
        assertEquals("register " + rid, calls.remove(0));

        push.pausePush(context);
        assertFalse(push.isPushResume(context));
        push.resumePush(context);
        assertTrue(push.isPushResume(context));

        assertTrue(push.setAppBadgeCount(context, 3, "a.Main"));
        // The diff count adds to the stored count: 3 and then 2 gives the 5 checked next.
        assertTrue(push.setAppDiffBadgeCount(context, 2, "a.Main"));
        assertEquals(5, launcher.getBadgeCount(context.getPackageName(), "a.Main"));

        system.deliver(10, "m1", "{\"k\":1}");
        system.deliver(22, "m1", "{\"k\":1}");
        idle();
        // Type 10 arrives as a notification. Type 22 comes back as a click that carries 22 as its
        // type.
        assertEquals("[arrived m1 {\"k\":1}, clicked 22 m1 {\"k\":1}]", calls.toString());

        push.unregister(context);
        idle();
        // Index 2 follows the two message entries, because the register entry was removed earlier.
        assertEquals("unregister " + rid, calls.get(2));
        assertEquals("", push.getRid(context));
    }

    @Test
    public void receiverReportsRegisterErrors() {
        PushReceiver receiver = new PushReceiver();
        // With no error code extra, the reported code is 0, as the expected string shows.
        receiver.onReceive(context, new Intent().putExtra("key_message_type", 31).putExtra("key_error_msg", "no rid"));
        receiver.onReceive(context, new Intent().putExtra("key_message_type", 31)
                .putExtra("key_error_code", IPushCallback.ERROR_CODE_SIGN).putExtra("key_error_msg", "sign"));
        // Type 32 reports through the unregister error callback rather than the register one.
        receiver.onReceive(context, new Intent().putExtra("key_message_type", 32)
                .putExtra("key_error_code", IPushCallback.ERROR_CODE_APPID).putExtra("key_error_msg", "appid"));
        assertEquals("[registerError 0 no rid, registerError 2 sign, unregisterError 1 appid]", calls.toString());
    }

    @Test
    public void pushIsUnsupportedWithoutTheSignedSystemApp() {
        assertFalse(push.isSupportPush(context));
        PackageInfo info = new PackageInfo();
        info.packageName = "com.solmevia.mscoreservice";
        info.versionCode = 1008000;
        info.signatures = new android.content.pm.Signature[]{new android.content.pm.Signature(new byte[]{1, 2, 3})};
        shadowOf(context.getPackageManager()).installPackage(info);
        // A package with the right name and version but a made-up signature still gives false, so
        // name and version alone do not enable push.
        assertFalse(push.isSupportPush(context));
    }

    private static void idle() {
        // Runs every task queued on the main looper before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
