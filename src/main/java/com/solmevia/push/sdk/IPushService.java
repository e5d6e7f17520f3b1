/*
 * Public push API that apps obtain through SkyPushAgent; PushService implements it with calls to a
 * push content provider and a launcher badge provider.
 */
package com.solmevia.push.sdk;

import android.content.Context;

public interface IPushService {

    boolean isSupportPush(Context context);

    void register(Context context);

    void unregister(Context context);

    void setPushCallback(IPushCallback callback);

    IPushCallback getPushCallBack();

    String getRid(Context context);

    void resumePush(Context context);

    void pausePush(Context context);

    boolean isPushResume(Context context);

    /**
     * Returns true when the launcher call does not throw; className is sent only if non-empty.
     */
    boolean setAppBadgeCount(Context context, int badgeCount, String className);

    boolean setAppDiffBadgeCount(Context context, int diffCount, String className);
}
