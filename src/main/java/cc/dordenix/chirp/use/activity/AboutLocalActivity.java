/*
 * Fills the "about this device" screen. It styles the card and bar backgrounds with code-built
 * rounded rectangles, then writes the phone brand and model, the Android release, an empty product
 * type, the gamepad firmware version and the app version into their text views. The firmware value
 * depends on App.bleName: that name chooses between the two gamepad BLE singletons, or shows a
 * not-connected message when it is empty. Everything runs once in initData, so the values are not
 * refreshed while the screen stays open.
 */
package cc.dordenix.chirp.use.activity;

import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.ble.GamepadBleL735;

public class AboutLocalActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.act_about_local;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(view -> finish());//返回键

        //关于本机设备
       {
            // A stroke width of 0 draws no border. Only the fill colour and the corner radii set
            // below are visible.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setStroke(0, 0);
            float corner = getResources().getDimension(R.dimen._30dp);
            // The array holds x and y radius pairs in the order top-left, top-right, bottom-right,
            // bottom-left. The first four values round only the two top corners, and the four
            // zeros leave the bottom corners square.
            bg.setCornerRadii(new float[]{
                    corner, corner, corner, corner,
                    0f, 0f, 0f, 0f
            });
            bg.setColor(ContextCompat.getColor(this, R.color.color_292A3F));
            findViewById(R.id.local_layout).setBackground(bg);
        }

       //手柄竖  手柄横
       {
           // One drawable with uniform 4dp corners is built here and set on both bars below, so
           // both share the same drawable state.
           GradientDrawable vBg = new GradientDrawable();
           vBg.setShape(GradientDrawable.RECTANGLE);
           vBg.setStroke(0, 0);
           float corner = getResources().getDimension(R.dimen._4dp);
           vBg.setCornerRadius(corner);
           vBg.setColor(ContextCompat.getColor(this, R.color.color_555bff));
           findViewById(R.id.vertical_bar).setBackground(vBg);
           findViewById(R.id.handle_bar).setBackground(vBg);
       }

       //手机品牌型号
       {
           // Brand and model are joined with two spaces, so a phone reporting brand X and model Y
           // shows "X  Y".
           String brand = Build.BRAND;//手机品牌
           String model = Build.MODEL;//手机型号
           ((TextView)findViewById(R.id.mobile_phone_model)).setText(brand + "  " + model);
       }

       //系统版本
       {
           // Build.VERSION.RELEASE is the user-visible version string, shown after "Android" with
           // two spaces.
           String release = Build.VERSION.RELEASE;
           ((TextView)findViewById(R.id.system_version)).setText( "Android" + "  " + release);
       }

       //产品型号
       {
           ((TextView)findViewById(R.id.product_type)).setText("");
       }

       //固件版本
       {
           // The branches run in order. If no device name is stored, the not-connected text
           // appears. A name containing "L735" or "M735", such as "Pad-M735", reads the version
           // from GamepadBleL735, and every other name reads it from GamepadBle.
           if ( TextUtils.isEmpty(App.bleName) ) {
           ((TextView)findViewById(R.id.gu_jian_version)).setText(getResources().getString(R.string.no_connect_ble));
             } else if (App.bleName.contains("L735") || App.bleName.contains("M735")) {
                ((TextView)findViewById(R.id.gu_jian_version)).setText(GamepadBleL735.get().getInfo().getVersion());
            }else {
               ((TextView)findViewById(R.id.gu_jian_version)).setText(GamepadBle.get().getInfo().getVersion());
                }//固件版本
       }

       //app版本
       {
           // Looking up this app's own package should always succeed. If the lookup throws anyway,
           // the stack trace is printed and the text view keeps its layout text.
           try {
               String appVersion = this.getPackageManager()
                       .getPackageInfo(getPackageName(), 0).versionName;
               ((TextView)findViewById(R.id.app_version)).setText("v" + appVersion);
           } catch (
                   PackageManager.NameNotFoundException e
           ) {
               e.printStackTrace();
           }
       }


    }
}
