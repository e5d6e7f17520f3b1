/*
 * Reacts to a change of the system language. It maps the first preferred locale to one of the
 * supported language codes, stores that code in App.country, and falls back to "en" for any other
 * language. If a screen other than the login screen is in front, it removes the saved token, user
 * info, user id and alias number. It then restarts the app at the login screen in a fresh task.
 */
package cc.dordenix.chirp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.LocaleList;
import android.text.TextUtils;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.util.ActivityUtils;
import cc.dordenix.chirp.util.SpUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LanguageChangeReceiver  extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // Every action other than ACTION_LOCALE_CHANGED is ignored.
        if (action.equals(Intent.ACTION_LOCALE_CHANGED)){
            LocaleList mLocalList = LocaleList.getDefault();
            // Only the top entry of the user's locale list is used. For example, a list starting
            // with pt-BR yields "pt".
            String language = mLocalList.get(0).getLanguage();
            List<String> storeCountry = new ArrayList<>(Arrays.asList(
                    "ja",
                    "pt",
                    "vi",
                    "it",
                    "in",
                    "fr",
                    "es",
                    "de",
                    "ko",
                    "zh",
                    "en"));
            // Worked cases: "fr" is in the list and stays as it is, while "ru" is not in the list
            // and becomes "en". Lower-casing is needed because contains compares strings exactly.
            App.country = language.toLowerCase();
            if (!storeCountry.contains(App.country)){
                App.country = "en";
            }
            // An empty or null activity name ends the handling, so the session is kept and nothing
            // is started.
            String activityName = ActivityUtils.getCurrentActivity(context);
            if (TextUtils.isEmpty(activityName)){
                return;
            }else {
                // The name is compared with the fully qualified class name, so getCurrentActivity
                // must return that form; otherwise even the login screen would count as another
                // screen and trigger a logout.
                if (!"cc.dordenix.chirp.use.activity.LoginActivity".equals(activityName)){
                    //退出登录
                    //清除预先保存的用户信息
                    SpUtil.getInstance().remove("token");
                    SpUtil.getInstance().remove("userInfo");
                    SpUtil.getInstance().remove("userId");
                    SpUtil.getInstance().remove("randomNumByAlias");
                    Intent loginIt = new Intent(context, LoginActivity.class);
                    // NEW_TASK is needed to start an activity from a receiver's context.
                    // CLEAR_TASK drops the existing back stack, so the user cannot go back to
                    // screens that were open before the logout.
                    loginIt.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK| Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    context.startActivity(loginIt);
                }
            }
        }
    }
}
