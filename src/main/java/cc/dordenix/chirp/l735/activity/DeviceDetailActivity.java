/*
 * Shows the detail screen for a gamepad, built from the NewDeviceInfo passed in the "params" extra
 * and from the live Bluetooth state in GamepadBleL735. The connected or disconnected part of the
 * screen is rebuilt by update(). update() runs once at setup, again on every
 * "ble_connect_status_action" event from the Across flow, and again when the scan screen returns
 * RESULT_OK. When a device is connected, update() reads EssentialInfo for the version and feature
 * JSON, shows the upgrade entry only when isHasOta is 1, and asks the view model for the
 * user-manual URL, which is kept in userManualUrl. The rescan button first shows a consent dialog,
 * unless this is a Google Play build or consent was already saved. It then requests runtime
 * permissions through Dexter and checks GPS before launching HandScanActivity through
 * rescanLauncher.
 */
package cc.dordenix.chirp.l735.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.l735.model.DeviceDetailViewModel;
import cc.dordenix.chirp.use.activity.WebActivity;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.SpUtil;

import com.bumptech.glide.Glide;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.CompositeMultiplePermissionsListener;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.multi.SnackbarOnAnyDeniedMultiplePermissionsListener;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.List;

import org.json.JSONObject;

public class DeviceDetailActivity extends BaseActivity {
    /**
     * Obtained from ViewModelProvider in initData. It supplies the manual-URL data that update()
     * observes and requests.
     */
    DeviceDetailViewModel deviceDetailViewModel;
    /**
     * Rounded 20dp dark card background. The same instance is set on instructions_layout at setup
     * and on ability_layout in every update().
     */
    GradientDrawable drawable;
    /**
     * Rounded 4dp accent bar background, shared by vertical_bar2 at setup and vertical_bar in
     * every update().
     */
    GradientDrawable drawableBar;
    /**
     * Opens HandScanActivity. Its result callback refreshes the screen only on RESULT_OK.
     */
    ActivityResultLauncher<Intent> rescanLauncher;
    /**
     * Read from the "params" extra. It is null when the extra is absent, and update() then leaves
     * the name and image untouched.
     */
    NewDeviceInfo deviceInfo;
    /**
     * The Across subscription that calls update() on each status event. It is released in
     * onDestroy.
     */
    Disposable connectStatusDisposable;
    /**
     * Assigned only in the connected branch of update(). The key-settings and upgrade click
     * handlers read it later.
     */
    EssentialInfo baseInfo;
    /**
     * Found only in the connected branch. Its displayed text, including the "v" prefix, is sent to
     * the upgrade screen as oldVersion.
     */
    TextView versionTxt;
    /**
     * Written by the view-model observer and reset to null on disconnect. Null or empty makes the
     * manual item show a toast instead of opening a page.
     */
    String userManualUrl;
    /**
     * Kept as a field, but its click handler reads userManualUrl at click time, so later URL
     * updates take effect without rebinding.
     */
    RelativeLayout itemUserManual;



    @Override
    public int getLayoutId() {
        return R.layout.act_device_detail;
    }

    /**
     * Sets up the parts that never change with connection state. It registers the result launcher
     * and status subscription, then renders once through update().
     */
    @Override
    public void initData() {
        deviceInfo = (NewDeviceInfo) getIntent().getSerializableExtra("params");
        // 返回按钮点击
        findViewById(R.id.back).setOnClickListener(view -> finish());
        // 创建GradientDrawable对象
        drawable = new GradientDrawable();
        // 设置shape形状,可以是rectangle,oval,line,ring等
        drawable.setShape(GradientDrawable.RECTANGLE);
        // 设置边框的颜色和宽度
        drawable.setStroke(0, Color.TRANSPARENT);
        // 设置角的弧度
        drawable.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        // 设置背景颜色
        drawable.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_292A3F));
        // 将背景设置到View上
        findViewById(R.id.instructions_layout).setBackground(drawable);

        drawableBar = new GradientDrawable();
        // 设置shape形状,可以是rectangle,oval,line,ring等
        drawableBar.setShape(GradientDrawable.RECTANGLE);
        // 设置角的弧度
        drawableBar.setCornerRadius(getResources().getDimension(R.dimen._4dp));
        // 设置背景颜色
        drawableBar.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_555bff));
        // 将背景设置到View上
        findViewById(R.id.vertical_bar2).setBackground(drawableBar);

        // 创建GradientDrawable对象
        GradientDrawable drawableItem = new GradientDrawable();
        // One drawable instance is shared by all five help items below, so changing its color or
        // radius restyles all of them together.
        drawableItem.setShape(GradientDrawable.RECTANGLE);
        drawableItem.setStroke(0, Color.TRANSPARENT);
        drawableItem.setCornerRadius(getResources().getDimension(R.dimen._7dp));
        drawableItem.setColor(ContextCompat.getColor(DeviceDetailActivity.this,R.color.color_484A74));
        RelativeLayout itemStartVideo = findViewById(R.id.item_start_video);
        RelativeLayout itemAdaptiveTriggerUsageTutorial = findViewById(R.id.item_adaptive_trigger_usage_tutorial);
        RelativeLayout itemDescriptionOfApplicableplatformsForEachMode = findViewById(R.id.item_description_of_applicable_platforms_for_each_mode);
        itemUserManual = findViewById(R.id.item_user_manual);
        RelativeLayout itemWhatShouldIDoIfTheUpgradeFail = findViewById(R.id.item_what_should_I_do_if_the_upgrade_fails_IS);
        itemStartVideo.setBackground(drawableItem);
        itemAdaptiveTriggerUsageTutorial.setBackground(drawableItem);
        itemDescriptionOfApplicableplatformsForEachMode.setBackground(drawableItem);
        itemUserManual.setBackground(drawableItem);
        itemWhatShouldIDoIfTheUpgradeFail.setBackground(drawableItem);
        // The URL is looked up when the item is clicked, not when the listener is set. The manual
        // only opens after the view model has delivered a non-empty URL while connected.
        itemUserManual.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                if(!TextUtils.isEmpty(userManualUrl)){
                    Intent intent = new Intent(DeviceDetailActivity.this, WebActivity.class);
                    intent.putExtra("url",userManualUrl);
                    intent.putExtra("title",getResources().getString(R.string.user_manual));
                    startActivity(intent);
                }else{
                    showToast("暂未提供");
                }
            }
        });
        // Scoped to this activity, so the same view model instance survives configuration changes
        // and repeated update() calls.
        deviceDetailViewModel = new ViewModelProvider(this).get(DeviceDetailViewModel.class);
        // AndroidX requires this registration before the activity is started. It must stay in
        // setup code and must not move into a click or permission callback.
        rescanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),

                result -> {
                    // 处理返回结果
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        // HandScanActivity sets RESULT_OK only after a successful connection
                        // event. A cancelled or back-pressed scan leaves the screen as it was.
                        update();
                    }
                });
        // 监听蓝牙链接状态
                        connectStatusDisposable = Across.get().toFlow().filter(carry -> {
                            String separate = carry.getSeparate();
                            return "ble_connect_status_action".equals(separate);
                        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
                     if(carry.getEvent().getType() == 1){
                         showToast(R.string.bluetooth_connection_dropped);
                     }
            update();
                });

        // Initial render. The status subscription only reacts to later events, so the first state
        // must be drawn here.
        update();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops status events from calling update() on views of a destroyed activity.
        connectStatusDisposable.dispose();
    }

    /**
     * Redraws the connection-dependent screen and is safe to call repeatedly. Each call swaps the
     * sub-layout, rebuilds backgrounds and replaces click listeners, so nothing depends on earlier
     * calls.
     */
    private void update(){
        boolean isConnected = GamepadBleL735.get().isConnected();
        RelativeLayout empty = findViewById(R.id.empty);
        // Clearing first keeps repeated calls from stacking both sub-layouts. For example, a
        // disconnect followed by a reconnect still leaves exactly one child.
        empty.removeAllViews();
        if(isConnected){
            // Every findViewById below runs after this swap, so the lookups resolve against the
            // sub-layout that was just inflated.
            empty.addView(getLayoutInflater().inflate(R.layout.sub_device_detail_already_connect,null));
        }else{
            empty.addView(getLayoutInflater().inflate(R.layout.sub_device_detail_no_connect,null));
        }
        // Reuses the card and bar drawables created in initData instead of allocating new ones on
        // each refresh.
        findViewById(R.id.ability_layout).setBackground(drawable);
        findViewById(R.id.vertical_bar).setBackground(drawableBar);

        // 创建GradientDrawable对象
        GradientDrawable drawableBg = new GradientDrawable();
        // 设置shape形状,可以是rectangle,oval,line,ring等
        drawableBg.setShape(GradientDrawable.RECTANGLE);
        // 设置边框的颜色和宽度
        drawableBg.setStroke(0, Color.TRANSPARENT);
        // 设置角的弧度
        drawableBg.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        // 设置背景颜色
        drawableBg.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_484A74));
        // 将背景设置到View上
        findViewById(R.id.connect_status_layout).setBackground(drawableBg);

        // The status pill gets a fresh drawable on every call. Only its text color differs by
        // state, and that is set further down.
        TextView deviceConnectStatus = findViewById(R.id.device_connect_status);
        // 创建GradientDrawable对象
        GradientDrawable statusBg = new GradientDrawable();
        // 设置shape形状,可以是rectangle,oval,line,ring等
        statusBg.setShape(GradientDrawable.RECTANGLE);
        // 设置边框的颜色和宽度
        statusBg.setStroke(0, Color.TRANSPARENT);
        // 设置角的弧度
        statusBg.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        // 设置背景颜色
        statusBg.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_292A3F));
        // 将背景设置到TextView上
        deviceConnectStatus.setBackground(statusBg);



        // 创建GradientDrawable对象
        GradientDrawable rescanBg = new GradientDrawable();
        // 设置shape形状,可以是rectangle,oval,line,ring等
        rescanBg.setShape(GradientDrawable.RECTANGLE);
        // 设置边框的颜色和宽度
        rescanBg.setStroke(0, Color.TRANSPARENT);
        // 设置角的弧度
        rescanBg.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        // 设置背景颜色
        rescanBg.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_FF5B37));
        // 将背景设置到TextView上
        TextView rescan = findViewById(R.id.rescan);
        // The rescan button looks the same in both states. Any rescan starts from the permission
        // flow.
        rescan.setBackground(rescanBg);
        // Setting the listener again on each refresh replaces the previous one rather than adding
        // another.
        rescan.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Permissions and GPS must be in place before scanning can start, so the scan
                // screen is reached only through this check.
                methodRequiresTwoPermission();
            }
        });

        TextView deviceName = findViewById(R.id.device_name);
        TextView deviceTips = findViewById(R.id.device_tips);
        ImageView deviceImageView = findViewById(R.id.device_image_view);
        // Name and image come from the server-provided device info, not from the Bluetooth device.
        // Glide loads the image URL asynchronously into the view.
        if(deviceInfo!=null){
            deviceName.setText(deviceInfo.getImgName());
            // Tips are always blanked, whatever text the layout defines.
            deviceTips.setText("");
            Glide.with(this).load(deviceInfo.getImgurl()).into(deviceImageView);
        }
        // Connected branch. It styles the version tag, wires the test, key and upgrade entries,
        // and starts the manual-URL request.
        if(isConnected){
            deviceConnectStatus.setTextColor(ContextCompat.getColor(DeviceDetailActivity.this,R.color.color_37FF4B));
            // 创建GradientDrawable对象
            GradientDrawable drawableTxtBg = new GradientDrawable();
            // 设置shape形状,可以是rectangle,oval,line,ring等
            drawableTxtBg.setShape(GradientDrawable.RECTANGLE);
            // 设置边框的颜色和宽度
            drawableTxtBg.setStroke(0, Color.TRANSPARENT);
            // 设置角的弧度
            drawableTxtBg.setCornerRadius(getResources().getDimension(R.dimen._10dp));
            // 设置背景颜色
            drawableTxtBg.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_1D2267));
            // 将背景设置到TextView上
            versionTxt = findViewById(R.id.version_text);
            // versionTxt is refreshed here on every connected update, so it always points at the
            // view in the current sub-layout.
            versionTxt.setBackground(drawableTxtBg);

            // Opens the button test screen. It is reachable only while connected because this
            // listener is set only in this branch.
            findViewById(R.id.handle_test_layout).setOnClickListener(new FastClick() {
                @Override
                public void onSingleClick(View view) {
                    startActivity(new Intent(DeviceDetailActivity.this, HandVerifyActivity.class));
                }
            });
            // 按键定制
            findViewById(R.id.keys_settings_layout).setOnClickListener(new FastClick() {
                @Override
                public void onSingleClick(View view) {
                    // baseInfo is assigned a few lines below in this same pass, so it is set
                    // before any click can reach this handler. Its feature JSON is passed on
                    // unchanged.
                    Intent intent = new Intent(DeviceDetailActivity.this, KeyOwnActivity.class);
                    intent.putExtra("featureJson",baseInfo.getFeatureJson());
                    startActivity(intent);
                }
            });

            // 版本号
            baseInfo = GamepadBleL735.get().getInfo();
            // The version string comes from the info cached by GamepadBleL735. If it is empty, the
            // version view keeps its layout text.
            String version = baseInfo.getVersion();
            if(!TextUtils.isEmpty(version)){
                versionTxt.setText("v"+version);
            }
            deviceDetailViewModel.getDeviceDocument().removeObservers(this); // update() runs again on each status event
            // Observed with this activity as lifecycle owner. The observer only stores the URL;
            // the manual click handler uses it on demand.
            deviceDetailViewModel.getDeviceDocument().observe(this, url -> userManualUrl = url);
            // The URL request needs both the server device id and the Bluetooth-reported pid. With
            // an empty pid no request is sent, and the result arrives only through the observer
            // above.
            if(!TextUtils.isEmpty(baseInfo.getPid())){
                deviceDetailViewModel.getDeviceDocument(deviceInfo.getId(),baseInfo.getPid());
            }
            // Parsing failures, including a null or malformed feature string, are caught here. In
            // that case the upgrade entry keeps whatever visibility it had.
            try {
                //featureJson
                JSONObject jsonObject = new JSONObject(baseInfo.getFeatureJson());
                //获取数据
                int isHasOta = jsonObject.optInt("isHasOta",0);
                View layout = findViewById(R.id.handle_upgrade_layout);
                // For example, {"isHasOta":1} shows the entry, while a missing key defaults to 0
                // and hides it with GONE so it takes no space.
                if(isHasOta == 1){
                    layout.setVisibility(View.VISIBLE);
                    layout.setOnClickListener(new FastClick() {
                        @Override
                        public void onSingleClick(View view) {
                            // A Bluetooth name containing that model string blocks the upgrade and
                            // shows a not-supported toast, even when the feature JSON allows OTA.
                            if(App.bleName.contains("M735")){
                                showToast(R.string.not_supporting_OTA_upgrade);
                            }else{
                                // Sends the device id, the displayed version text and the pid. The
                                // upgrade screen therefore gets the "v"-prefixed version when one
                                // was shown.
                                final Intent intent = new Intent(DeviceDetailActivity.this, HandUpgradeActivity.class);
                                intent.putExtra("deviceId",deviceInfo.getId());
                                intent.putExtra("oldVersion",versionTxt.getText().toString());
                                intent.putExtra("pid",baseInfo.getPid());
                                startActivity(intent);
                            }
                        }
                    });
                }else{
                    layout.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }else{
            // Disconnected branch. The status text turns to the warning color and the warning icon
            // gets a round background.
            deviceConnectStatus.setTextColor(ContextCompat.getColor(DeviceDetailActivity.this,R.color.color_FF5B37));
            // 创建GradientDrawable对象
            GradientDrawable drawableWaring = new GradientDrawable();
            // 设置shape形状为椭圆
            drawableWaring.setShape(GradientDrawable.OVAL);
            // 设置背景颜色
            drawableWaring.setColor(ContextCompat.getColor(DeviceDetailActivity.this, R.color.color_2F315B));
            // 将背景设置到View上
            findViewById(R.id.warn_icon).setBackground(drawableWaring);
            // Clearing the URL makes the manual item show a toast after a disconnect instead of
            // opening a stale page.
            userManualUrl = null;
        }

    }


    /**
     * Decides whether the in-app consent dialog is shown before the system permission prompt.
     * Every path that reaches the scan goes through checkPermission.
     */
    private void methodRequiresTwoPermission() {
        String[]perms = getPermissions();
      if(App.isGooglePlay){
          checkPermission(perms);
      }else{
          // The value 114 marks saved consent. Any other value, including the default 0, shows the
          // dialog. Refusing only dismisses it, so the dialog appears again on the next tap.
          int isRequest114 = SpUtil.getInstance().getInt("isRequest114",0);
          if(isRequest114 == 114){
              checkPermission(perms);
          }else{
              new MaterialAlertDialogBuilder(this)
                      .setTitle("申请")
                      .setMessage("1,为了让手柄和手机能够连接,\n" +
                              "2, 为了调整手柄的控制器和按键宏, \n" +
                              "3，飞羽App应用特向你申请读取你的位置和蓝牙权限，\n" +
                              "5，你可以选择同意或者拒绝")
                      .setNegativeButton("拒绝", (dialogInterface, i) -> dialogInterface.dismiss())
                      .setPositiveButton("同意", (dialogInterface, i) ->{
                          dialogInterface.dismiss();
                          // Consent is saved before the permission request, so later taps skip the
                          // dialog even if the system prompt is then denied.
                          SpUtil.getInstance().setInt("isRequest114",114);
                          checkPermission(perms);
                      })
                      .setOnDismissListener(dialogInterface -> dialogInterface.dismiss())
                      .create()
                      .show();
          }
      }
    }

    /**
     * From Android 12 (API 31, VERSION_CODES.S), Bluetooth scan, connect and advertise are runtime
     * permissions and are requested along with location. Older versions request location only.
     */
    private static String[] getPermissions() {
        String[]perms;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
            perms = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE
            };
        }else{
            perms = new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };
        }
        return perms;
    }

    /**
     * Two listeners run together. The snackbar listener reacts to any denial with a settings
     * button. The inner listener continues to scanning only when nothing was denied.
     */
    private void checkPermission(String...perms){
        MultiplePermissionsListener dialogMultiplePermissionsListener =
                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                        .with(findViewById(android.R.id.content),R.string.perm_tips4)
                                .withOpenSettingsButton(R.string.go_settings)
                                    .build();
        Dexter.withContext(DeviceDetailActivity.this)
                .withPermissions(perms)
                .withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(MultiplePermissionsReport report) {
                        // With any denial nothing else happens here; the snackbar listener handles
                        // the message.
                        if (report.getDeniedPermissionResponses().isEmpty()) {
                            // 所有权限都被授予
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                // 检查GPS状态
                                LocationManager lm = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
                                // On API 28 (VERSION_CODES.P) and up, scanning stops if the GPS
                                // provider is off. The location settings screen opens, and the
                                // user must tap rescan again after enabling it.
                                boolean isGpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
                                if (!isGpsProviderEnabled) {
                                    // GPS未开启
                                    // 提醒用户开启GPS
                                    Intent enableGpsIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(enableGpsIntent);
                                    showToast("请打开GPS");
                                    return;
                                }
                            }
                            // The launcher is registered during setup. This check only guards
                            // against a call before that registration.
                            if (rescanLauncher != null) {
                                rescanLauncher.launch(
                                        new Intent(DeviceDetailActivity.this, HandScanActivity.class)
                                );
                            }
                        }
                    }

                    // Dexter reports that a rationale is needed. The token is handed to a dialog
                    // that lets the user continue or cancel the request.
                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                        // 提示用户开启权限
                        showPermissionDialog(token);
                    }
                },dialogMultiplePermissionsListener))
                .withErrorListener(error -> Log.e("permission request", "There was an error: " + error.toString()))
                .check();
    }

    /**
     * OK continues the pending Dexter request and Cancel cancels it. Closing the dialog any other
     * way, such as with back or an outside tap, also cancels it, so the request is never left
     * pending.
     */
    private void showPermissionDialog(PermissionToken token) {
        // 创建一个Dialog
        new MaterialAlertDialogBuilder(DeviceDetailActivity.this)
                .setMessage(R.string.perm_tips2) // 提示文字
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    // 取消权限请求
                    token.cancelPermissionRequest();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // 继续权限请求
                    dialog.dismiss();
                    token.continuePermissionRequest();
                })
                .setOnDismissListener(
                        dialog -> token.cancelPermissionRequest()
                )
                .create()
                .show();
    }



}
