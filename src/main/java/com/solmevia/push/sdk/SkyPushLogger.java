/*
 * Logcat wrapper under one tag that writes only after openDebug(true); the flag is static, so it
 * applies process-wide and starts off.
 */
package com.solmevia.push.sdk;

import android.util.Log;

public final class SkyPushLogger {

    public static final String TAG = "NioPushSdk";
    private static boolean debug = false;

    public static void openDebug(boolean debug) {
        SkyPushLogger.debug = debug;
    }

    public static void i(String msg) {
        if (debug) {
            Log.i(TAG, msg);
        }
    }

    public static void e(String msg, Exception e) {
        if (debug) {
            // The newline keeps the message on its own line above the stack trace.
            Log.e(TAG, msg + "\n", e);
        }
    }
}
