// Stand-in for JCore's cn.jiguang.api.utils.JCollectionAuth (not served by any registry): keeps the flags the app sets.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    private static boolean auth;
    private static boolean autoWakeup;

    public static void setAuth(Context context, boolean enable) {
        auth = enable;
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
        autoWakeup = enable;
    }
}
