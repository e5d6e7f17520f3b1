/*
 * Builds the about-us screen. It shows the app version and, depending on whether App.country is
 * "zh", fills either the domestic or the overseas contact layout and attaches a click handler to
 * each contact row. getLayoutId and initData branch on the same country test, so the views looked
 * up in each branch exist in the layout that was inflated. Domestic handlers mostly copy an
 * account name to the clipboard and then open the matching app if it is present. Overseas handlers
 * copy nothing and open the app through a deep link. An app counts as present either by
 * isInstalled or by a non-null getLaunchIntentForPackage result.
 */
package cc.dordenix.chirp.use.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.util.FastClick;

import java.util.List;

public class AboutUsActivity extends BaseActivity {

    /**
     * Walks the whole installed-package list and returns true on the first exact package-name
     * match, or false once the list is exhausted. On recent Android versions the list holds only
     * packages visible to this app, so the result follows those visibility rules.
     */
    private  boolean isInstalled(Context context, String packageName) {//判断是否安装app
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        for (PackageInfo packageInfo : packageInfoList) {
            if (packageInfo.packageName.equals(packageName)) {
                return true;
            }
        }
        return false;
    }
    @Override
    public int getLayoutId() {
        // App.country must be set before the layout is chosen. Only the exact value "zh" selects
        // the domestic layout, and any other code, such as "en" or "ja", selects the overseas one.
        if (App.country.equals("zh")){
            return R.layout.act_about_us;
        }else {
            return R.layout.act_about_us_overseas;
        }
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(view -> finish());//返回键

        //版本号
        {
            // The version text is "v" followed by versionName. For a versionName of 2.1.0 the view
            // shows "v2.1.0".
            try {
                String appVersion = this.getPackageManager()
                        .getPackageInfo(getPackageName(), 0).versionName;
                ((TextView)findViewById(R.id.version)).setText("v" + appVersion);
            } catch (
                    PackageManager.NameNotFoundException e
            ) {
                e.printStackTrace();
            }
        }
        //关于我们
        {
            // One rounded drawable is shared by both highlighted views. Its radius comes from the
            // 23dp dimension, and a zero-width stroke means no border is drawn.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setStroke(0, 0);
            bg.setCornerRadius(getResources().getDimension(R.dimen._23dp));
            bg.setColor(ContextCompat.getColor(this,R.color.color_292A3F));
            findViewById(R.id.test).setBackground(bg);
            findViewById(R.id.test2).setBackground(bg);
        }

        // The clipboard service is taken from the application context and is captured by every
        // domestic click handler below.
        ClipboardManager cm = (ClipboardManager)App.context.getSystemService(Context.CLIPBOARD_SERVICE);

        // This test must stay identical to the one in getLayoutId. Each branch looks up view ids
        // that exist only in its own layout, and a mismatch would make findViewById return null.
        if (App.country.equals("zh")){//国内版本
            {
                ((TextView)findViewById(R.id.product)).setText(getResources().getText(R.string.dbings));
            }
            //复制微信号
            {
                ((TextView)findViewById(R.id.weixin_value)).setText("example_service");
                // Each row uses a FastClick subclass, so the work goes in onSingleClick rather
                // than onClick.
                findViewById(R.id.weixin_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        // The account name is copied before the install check, so it lands on the
                        // clipboard even when WeChat is missing.
                        ClipData clip = ClipData.newPlainText(null,("example_service"));
                        cm.setPrimaryClip(clip);
                        if (isInstalled(AboutUsActivity.this, "com.tencent.mm")){
                            showToast("已复制,请打开微信后去添加好友");
                            Intent i = new Intent();
                            // The explicit component opens WeChat's launcher screen directly.
                            // NEW_TASK starts it in its own task, separate from this app's back
                            // stack.
                            i.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                            i.setAction("android.intent.action.VIEW");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }else {
                            showToast("请先安装微信");
                        }
                    }
                });
            }
            //复制QQ号
            {
                ((TextView)findViewById(R.id.qq_value)).setText("10000001");
                findViewById(R.id.qq_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {

                        // The number shown in the view and the number copied here are the same
                        // literal, so both must be changed together.
                        ClipData clip = ClipData.newPlainText(null,("10000001"));
                        cm.setPrimaryClip(clip);

                        if (isInstalled(AboutUsActivity.this, "com.tencent.mobileqq")){
                            showToast("已复制");
                            String url = "mqqwpa://im/chat?chat_type=wpa&uin=" + "10000001";
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }else {
                            showToast("请先安装QQ");
                        }
                    }
                });
            }
            //拨打座机号码
            {
                ((TextView)findViewById(R.id.take_phone_value)).setText("000-00000000");
                findViewById(R.id.take_phone_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        // ACTION_DIAL only opens the dialer with the number filled in. The user
                        // still has to press call, and no call permission is needed.
                        Intent intent = new Intent(Intent.ACTION_DIAL);
                        Uri data = Uri.parse("tel:" + "000-00000000");
                        intent.setData(data);
                        startActivity(intent);
                    }
                });
            }
            //抖音号
            {
                ((TextView)findViewById(R.id.douyin_value)).setText("示例电玩旗舰店");
                findViewById(R.id.touyin_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        ClipData clip = ClipData.newPlainText(null,("示例电玩旗舰店"));
                        cm.setPrimaryClip(clip);
                        // Here the check asks for a launch intent instead of calling isInstalled.
                        // A package with no launcher activity therefore counts as not installed.
                        if (getPackageManager().getLaunchIntentForPackage("com.ss.android.ugc.aweme") != null){
                            showToast("已复制");
                            // The deep link opens a fixed profile page in the app.
                            String url = "snssdk1128://user/profile/0000000000000000";//主页地址
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }else {
                            showToast("请先安装抖音");
                        }
                    }
                });
            }

            //视频号
            {
                ((TextView)findViewById(R.id.shipinhao_value)).setText("示例-游戏外设");
                findViewById(R.id.shipinhao_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        ClipData clip = ClipData.newPlainText(null,("示例-游戏外设"));
                        cm.setPrimaryClip(clip);
                        // Same flow as the WeChat ID row. The channel name is copied, then
                        // WeChat's launcher screen opens, and the user searches for the name
                        // there.
                        if (isInstalled(AboutUsActivity.this, "com.tencent.mm")){
                            showToast("已复制,请打开微信后去视频号搜索");
                            Intent i = new Intent();
                            i.setComponent(new ComponentName("com.tencent.mm", "com.tencent.mm.ui.LauncherUI"));
                            i.setAction("android.intent.action.VIEW");
                            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(i);
                        }else {
                            showToast("请先安装微信");
                        }
                    }
                });
            }
            //小红书
            {
                ((TextView)findViewById(R.id.xiaohongshu_value)).setText("示例旗舰店");
                findViewById(R.id.xhiao_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        ClipData clip = ClipData.newPlainText(null,("示例旗舰店"));
                        cm.setPrimaryClip(clip);
                        // The app is treated as present only if it has a launch intent. The copied
                        // name is kept on the clipboard in both cases.
                        if (getPackageManager().getLaunchIntentForPackage("com.xingin.xhs") != null){
                            showToast("已复制");
                            String url = "xhsdiscover://user/000000000000000000000000";//主页地址
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                        }else {
                            showToast("请先安装小红书");
                        }
                    }
                });
            }


        }else {//海外版本
            //产品
            {
                ((TextView)findViewById(R.id.product)).setText(getResources().getText(R.string.dbings2));
            }

            //gmail邮箱
            {
                ((TextView)findViewById(R.id.email_value)).setText("service@chirp.example");
                findViewById(R.id.email_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        // Gmail must be present, but the mailto intent built below can be handled
                        // by any mail app that accepts ACTION_SENDTO.
                        if (getPackageManager().getLaunchIntentForPackage("com.google.android.gm") != null){
                            showToast("Replicated");

                            Intent intent = new Intent(Intent.ACTION_SENDTO);
                            intent.setData(Uri.parse("mailto:service@chirp.example")); // 收件人
                            intent.putExtra(Intent.EXTRA_SUBJECT, "Subject"); // 邮件主题
                            intent.putExtra(Intent.EXTRA_TEXT, "This is the body of the email"); // 邮件正文
                            // The resolveActivity guard stops startActivity from throwing
                            // ActivityNotFoundException when no app can handle the mailto URI. In
                            // that case the click does nothing after the toast.
                            if (intent.resolveActivity(getPackageManager()) != null) {
                                startActivity(intent);
                            }

                        }else {
                            showToast("There is no Gmail client installed.");
                        }
                    }
                });
            }
            //whatsapp
            {
                ((TextView)findViewById(R.id.whatsapp_value)).setText("10000000000");
                findViewById(R.id.whatapp_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        if (getPackageManager().getLaunchIntentForPackage("com.whatsapp") != null){
                            showToast("Replicated");
                            // The number in the link is the displayed one with "86" added in
                            // front.
                            Uri uri = Uri.parse("whatsapp://send?phone=" + "8610000000000");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }else {
                            showToast("There is no Whatsapp client installed.");
                        }
                    }
                });
            }
            //facebook
            {
                ((TextView)findViewById(R.id.facebook_value)).setText("Example Contact");
                findViewById(R.id.facebook_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {


                        if (getPackageManager().getLaunchIntentForPackage("com.facebook.katana") != null){
                            showToast("Replicated");
                            String url = "fb://profile?id=" + "100000000000000";
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }else {
                            showToast("There is no Facebook client installed.");
                        }
                    }
                });
            }
            //tiktok
            {
                ((TextView)findViewById(R.id.tiktok_value)).setText("example_game");
                findViewById(R.id.tiktok_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        if (getPackageManager().getLaunchIntentForPackage("com.ss.android.ugc.trill") != null){
                            showToast("Replicated");
                            // The long literal is concatenated as its decimal digits, so the URI
                            // ends with the nineteen-digit profile id.
                            Uri uri = Uri.parse("snssdk1233://user/profile/" + 1000000000000000000L);//主页地址
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }else {
                            showToast("There is no Tiktok client installed.");
                        }
                    }
                });
            }
            //youtube
            {
                ((TextView)findViewById(R.id.utobe_value)).setText("Example Channel-Find video Creators");
                findViewById(R.id.youtobe_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        if (getPackageManager().getLaunchIntentForPackage("com.google.android.youtube") != null){
                            showToast("Replicated");
                            // The channel id is appended to a vnd.youtube URI, which opens the
                            // channel in the YouTube app instead of a browser.
                            Uri uri = Uri.parse("vnd.youtube://www.youtube.com/channel/" + "UC0000000000000000000000");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }else {
                            showToast("There is no Youtube client installed.");
                        }
                    }
                });
            }
            //twitter
            {
                ((TextView)findViewById(R.id.twitter_value)).setText("Example");
                findViewById(R.id.twitter_layout).setOnClickListener(new FastClick() {
                    @Override
                    public void onSingleClick(View v) {
                        if (getPackageManager().getLaunchIntentForPackage("com.twitter.android") != null){
                            showToast("Replicated");
                            // The screen name in the link differs from the text shown in the view.
                            // Only the value in the URI decides which profile opens.
                            Uri uri = Uri.parse("twitter://user?screen_name=" + "ExampleStore");
                            Intent i = new Intent(Intent.ACTION_VIEW, uri);
                            startActivity(i);
                        }else {
                            showToast("There is no Twitter client installed.");
                        }
                    }
                });

            }
        }
    }
}
