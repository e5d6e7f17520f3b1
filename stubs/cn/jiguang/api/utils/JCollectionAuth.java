// Stand-in for JCore's cn.jiguang.api.utils.JCollectionAuth (not served by any registry): the calls the app makes, which change nothing here.
package cn.jiguang.api.utils;

import android.content.Context;

public class JCollectionAuth {

    public static void setAuth(Context context, boolean enable) {
    }

    public static void enableAutoWakeup(Context context, boolean enable) {
    }
}
