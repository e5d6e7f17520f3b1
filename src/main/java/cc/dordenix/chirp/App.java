/*
 * Sets up process-wide state when the app starts: it stores the application context, reads a
 * build-flavour flag from preferences, picks a supported UI language, and listens for system
 * locale changes. It then initializes JPush push and collection settings. On the flag's true
 * branch this happens at once; otherwise it happens only after stored consent and request markers
 * are set. Other code reads the public static fields, which are filled here before any activity
 * runs.
 */
package cc.dordenix.chirp;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.LocaleList;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import cc.dordenix.chirp.chat.ChatView;
import cc.dordenix.chirp.receiver.LanguageChangeReceiver;
import cc.dordenix.chirp.util.ActivityUtils;
import cc.dordenix.chirp.util.SpUtil;

import cn.jiguang.api.utils.JCollectionAuth;
import cn.jpush.android.api.JPushInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class App extends Application
{
    /**
     * Assigned in onCreate, so it is null until the Application instance has been created.
     */
    public static Context context;
    /**
     * Lowercase language code; always one of the eleven entries in the supported list after
     * onCreate.
     */
    public static String country;
    public static ChatView chatView;

    public static int bId;
    public static String pId;
    //bleName 蓝牙设备的名字
    public static String bleName;
    //bleMac 蓝牙设备的Mac地址
    public static String bleMac;

    // isGooglePlay: true = Google Play 版本, false = 国内版本
    public static boolean isGooglePlay;

    @Override
    public void onCreate()
    {
        super.onCreate();
        MultiDex.install(this);
        context = this;
        // Defaults to false when the key was never written, which selects the consent-gated branch
        // below.
        isGooglePlay = SpUtil.getInstance().getBoolean("isGooglePlay", false);
        ActivityUtils.register(this);
        // Java reports Indonesian as the legacy code "in", which is why "in" is listed. A device
        // in "de" keeps "de", while "ru" falls back to "en".
        List<String> lang_list = new ArrayList<>(Arrays.asList("ja", "pt", "vi", "it", "in", "fr", "es", "de", "ko", "zh", "en"));
        country = LocaleList.getDefault().get( 0 ).getLanguage().toLowerCase();
        // 不支持的语言回退到英文
        if (!lang_list.contains(country)) {
            country = "en";
        }
        // Registered against the application, so it receives locale broadcasts for as long as the
        // process lives.
        LanguageChangeReceiver languageChangeReceiver = new LanguageChangeReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);
        registerReceiver(languageChangeReceiver, filter);

        if(isGooglePlay){
            //里面为谷歌版本初始化极光推送
            //初始化极光推送
            JPushInterface.setDebugMode(false);    // 关闭调试日志
            JPushInterface.init(this);     		// 初始化 JPush
            JPushInterface.setBadgeNumber(this, 0);
            //添加上报权限
            JCollectionAuth.setAuth(this,true);
            //设置开启智能推送
            JPushInterface.setSmartPushEnable(this, true);
            JCollectionAuth.enableAutoWakeup(this, true);
            // Only for a stored user id. A saved positive number is passed as the deleteAlias
            // sequence, and the default 0 skips the call.
            if (!TextUtils.isEmpty(SpUtil.getInstance().getString("userId", ""))) {
                int randomNumByAlias = SpUtil.getInstance().getInt("randomNumByAlias",0);
                if (randomNumByAlias > 0) {
                    JPushInterface.deleteAlias(App.context, randomNumByAlias);
                }
            }
        }else {
            if (SpUtil.getInstance().getBoolean("isShowAgreePrivacy", false)) {
                // Both the privacy flag and the exact value 111 are required; any other stored
                // number leaves push uninitialized.
                if (SpUtil.getInstance().getInt("isRequest111", 0) == 111) {
                    //里面为国内版本初始化极光推送
                    //初始化极光推送
                    JPushInterface.setDebugMode(false);    // 关闭调试日志
                    JPushInterface.init(this);     		// 初始化 JPush
                    JPushInterface.setBadgeNumber(this, 0);
                    //添加上报权限
                    JCollectionAuth.setAuth(this,true);
                    //设置开启智能推送
                    JPushInterface.setSmartPushEnable(this, true);
                    JCollectionAuth.enableAutoWakeup(this, true);
                    if (!TextUtils.isEmpty(SpUtil.getInstance().getString("userId", ""))) {
                        int randomNumByAlias = SpUtil.getInstance().getInt("randomNumByAlias",0);
                        if (randomNumByAlias > 0) {
                            JPushInterface.deleteAlias(App.context, randomNumByAlias);
                        }
                    }
                }
            }
        }


    }

}
