/*
 * Writes debug-level log lines under one fixed tag; a null message is logged as the text "null".
 */
package cc.dordenix.chirp.util;

import android.util.Log;

/**
 * 调试日志
 */
public class Logger {

    private static final String TAG = "chirp";

    public static void print(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }
}
