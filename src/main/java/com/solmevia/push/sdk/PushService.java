/*
 * Singleton IPushService that drives two external content providers through ContentResolver.call.
 * Push control methods send a method name with an empty Bundle to the push provider URI. Badge
 * methods send the launcher provider a Bundle with the package name, an optional class name and a
 * count. Every provider call catches and logs exceptions, returning a default ("" or false)
 * instead of throwing. The callback field only stores the listener that PushReceiver reads when
 * broadcasts arrive.
 */
package com.solmevia.push.sdk;

import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import java.security.MessageDigest;
import java.util.Arrays;

final class PushService implements IPushService {

    /**
     * Package that isSupportPush verifies and that register names as notification delegate.
     */
    private static final String MSCORE_PACKAGE_NAME = "com.solmevia.mscoreservice";
    /**
     * Minimum versionCode; an installed core package below this is reported as unsupported.
     */
    private static final int MSCORE_VERSION = 1008000;
    /**
     * Expected SHA-256 digest of the core package's first signing certificate, 32 bytes like the
     * digest it is compared against.
     */
    private static final byte[] MSCORE_SIGN = new byte[]{
            -99, -113, -73, -95, -93, 126, -34, 16, 54, -4, 57, 70, -31, -46, -9, -88,
            -66, 34, 121, 120, 85, -37, -10, -64, -10, -126, -15, -116, 38, -128, -64,
            -87
    };

    private static final String PARAM_RESUME = "resume";
    private static final String PARAM_RID = "rid";

    /**
     * Method names sent to the push provider, which must recognise these exact strings.
     */
    private static final String REGISTER = "register";
    private static final String UNREGISTER = "unregister";
    private static final String GET_RID = "get_rid";
    private static final String RESUME_PUSH = "resumePush";
    private static final String PAUSE_PUSH = "pausePush";
    private static final String IS_PUSH_RESUME = "isPushResume";

    /**
     * Bundle keys read by the launcher badge provider.
     */
    private static final String PACKAGE_NAME = "package_name";
    private static final String CLASS_NAME = "class_name";
    private static final String BADGE_COUNT = "badge_count";
    private static final String DIFF_BADGE_COUNT = "diff_badge_count";

    private static final String LAUNCHER_METHOD_UPDATE_BADGE = "update_badge_count";
    private static final String LAUNCHER_METHOD_DIFF_UPDATE_BADGE = "diff_update_badge_count";

    /**
     * The only instance, since the constructor is private; SkyPushAgent and PushReceiver both use
     * it.
     */
    static final IPushService INSTANCE = new PushService();
    /**
     * Null until setPushCallback runs; while null, PushReceiver drops every broadcast.
     */
    private IPushCallback callback;

    private PushService() {
    }

    private Uri getPushUri() {
        return Uri.parse("content://com.solmevia.push.provider");
    }

    private Uri getLauncherUri() {
        return Uri.parse("content://com.solmevia.launcher.badge/badge");
    }

    @Override
    public boolean isSupportPush(Context context) {
        SkyPushLogger.i("isSupportPush");
        try {
            // A missing package throws NameNotFoundException, caught below, so the result is
            // false.
            final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(MSCORE_PACKAGE_NAME, PackageManager.GET_SIGNATURES);
            if (packageInfo.versionCode < MSCORE_VERSION) {
                SkyPushLogger.i("isSupportPush: nio push version is " + packageInfo.versionCode);
                return false;
            }
            // Only the first signature is hashed; a missing signature or a failing digest lookup
            // throws and also yields false.
            final MessageDigest messageDigest = MessageDigest.getInstance("SHA256");
            messageDigest.update(packageInfo.signatures[0].toByteArray());
            final boolean success = Arrays.equals(messageDigest.digest(), MSCORE_SIGN);
            SkyPushLogger.i("isSupportPush: " + success);
            return success;
        } catch (Exception e) {
            SkyPushLogger.e("isSupportPush error.", e);
        }
        return false;
    }

    @Override
    public void register(Context context) {
        // From Android 10 (Q), the core package becomes this app's notification delegate before
        // the provider is asked to register.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.setNotificationDelegate(MSCORE_PACKAGE_NAME);
        }
        callProvider(context, REGISTER);
    }

    @Override
    public void unregister(Context context) {
        callProvider(context, UNREGISTER);
    }

    @Override
    public String getRid(Context context) {
        SkyPushLogger.i("getRid");
        try {
            // A null result or an absent rid key both give "".
            final Bundle bundle = context.getContentResolver().call(getPushUri(), GET_RID, null, new Bundle());
            if (bundle != null) {
                return bundle.getString(PARAM_RID, "");
            }
        } catch (Exception e) {
            SkyPushLogger.e("getRid", e);
        }
        return "";
    }

    @Override
    public void resumePush(Context context) {
        callProvider(context, RESUME_PUSH);
    }

    @Override
    public void pausePush(Context context) {
        callProvider(context, PAUSE_PUSH);
    }

    @Override
    public boolean isPushResume(Context context) {
        SkyPushLogger.i("isPushResume");
        try {
            final Bundle bundle = context.getContentResolver().call(getPushUri(), IS_PUSH_RESUME, null, new Bundle());
            if (bundle != null) {
                // Resume state comes back as an int; only 1 means resumed, and a missing key or
                // null bundle means false.
                return bundle.getInt(PARAM_RESUME, 0) == 1;
            }
        } catch (Exception e) {
            SkyPushLogger.e("isPushResume", e);
        }
        return false;
    }

    private void callProvider(Context context, String method) {
        SkyPushLogger.i("callProvider: " + method);
        try {
            // The result Bundle is ignored and failures are only logged; register and unregister
            // outcomes come back through PushReceiver's MSG_REGISTER and MSG_UNREGISTER handling.
            context.getContentResolver().call(getPushUri(), method, null, new Bundle());
        } catch (Exception e) {
            SkyPushLogger.e("callProvider", e);
        }
    }

    @Override
    public void setPushCallback(IPushCallback callback) {
        this.callback = callback;
    }

    @Override
    public IPushCallback getPushCallBack() {
        return callback;
    }

    @Override
    public boolean setAppBadgeCount(Context context, int badgeCount, String className) {
        SkyPushLogger.i("setAppBadgeCount: " + badgeCount + ", " + className);
        final Bundle bundle = new Bundle();
        bundle.putString(PACKAGE_NAME, context.getPackageName());
        // A null or empty className leaves CLASS_NAME out of the bundle entirely.
        if(!TextUtils.isEmpty(className)) {
            bundle.putString(CLASS_NAME, className);
        }
        bundle.putInt(BADGE_COUNT, badgeCount);
        return callLauncher(context, LAUNCHER_METHOD_UPDATE_BADGE, bundle);
    }

    @Override
    public boolean setAppDiffBadgeCount(Context context, int diffBadgeCount, String className) {
        SkyPushLogger.i("setAppDiffBadgeCount: " + diffBadgeCount + ", " + className);
        final Bundle bundle = new Bundle();
        bundle.putString(PACKAGE_NAME, context.getPackageName());
        if(!TextUtils.isEmpty(className)) {
            bundle.putString(CLASS_NAME, className);
        }
        // Same bundle layout as setAppBadgeCount except that the count goes under DIFF_BADGE_COUNT
        // and a different launcher method is called.
        bundle.putInt(DIFF_BADGE_COUNT, diffBadgeCount);
        return callLauncher(context, LAUNCHER_METHOD_DIFF_UPDATE_BADGE, bundle);
    }

    private boolean callLauncher(Context context, String method, Bundle bundle) {
        SkyPushLogger.i("callLauncher: " + method);
        try {
            context.getContentResolver().call(getLauncherUri(), method, null, bundle);
            // True only means the call did not throw; the launcher's returned Bundle is not
            // examined.
            return true;
        } catch (Exception e) {
            SkyPushLogger.e("callLauncher", e);
        }
        return false;
    }
}
