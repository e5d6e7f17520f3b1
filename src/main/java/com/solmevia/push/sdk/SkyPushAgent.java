/*
 * Public entry point for apps: exposes the push service singleton, the intent extra keys and the
 * debug-logging switch.
 */
package com.solmevia.push.sdk;

public final class SkyPushAgent {

    public static final String KEY_MESSAGE_ID = PushReceiver.KEY_MESSAGE_ID;
    public static final String KEY_APP_DATA = PushReceiver.KEY_APP_DATA;

    public static IPushService getPushService() {
        return PushService.INSTANCE;
    }

    public static void openDebug(boolean debug) {
        SkyPushLogger.openDebug(debug);
    }
}
