/*
 * Shows the detail screen for one gamepad: the picture and name passed in with the launching
 * intent, its Bluetooth connection state, and, when connected, entries for testing, key settings,
 * firmware upgrade and the user manual. update() rebuilds the connection-dependent part of the
 * screen. It runs at start, on every connection status event from the Across bus, and when the
 * scan screen returns RESULT_OK. The rescan button leads through an explanation dialog (skipped on
 * Google Play builds), a Dexter permission request and a GPS check before HandScanActivity is
 * launched through rescanLauncher. The view model supplies the manual URL that the manual entry
 * opens.
 */
package cc.dordenix.chirp.p735.activity;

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
import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.p735.model.DeviceDetailViewModel;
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

    DeviceDetailViewModel deviceDetailViewModel;
    /**
     * Shared backgrounds built in initData and reused by update() for the ability panel and its
     * vertical bar, so initData has to create them before the first update() call.
     */
    GradientDrawable drawable, drawableBar;
    TextView versionTxt;
    /**
     * Device passed by the caller under the "params" extra; when it is null, the name and image
     * keep their layout defaults.
     */
    NewDeviceInfo deviceInfo;
    /**
     * Refreshed from GamepadBle each time update() sees a connection; the key-settings and upgrade
     * click handlers read it only when clicked, so they get the value from the latest refresh.
     */
    EssentialInfo baseInfo;
    /**
     * Subscription to connection status events, disposed in onDestroy.
     */
    Disposable connectStatusDisposable;
    RelativeLayout itemUserManual;
    /**
     * Manual URL delivered by the view model while connected and cleared on disconnect; while it
     * is null or empty, the manual entry shows a toast instead of opening WebActivity.
     */
    String userManualUrl;

    @Override
    public int getLayoutId() {
        return R.layout.act_device_detail;
    }

    @Override
    public void initData() {
        deviceInfo = (NewDeviceInfo) getIntent().getSerializableExtra("params");

        findViewById(R.id.back).setOnClickListener(v -> finish());

        drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(0, Color.TRANSPARENT);
        drawable.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        drawable.setColor(ContextCompat.getColor(this, R.color.color_292A3F));
        findViewById(R.id.instructions_layout).setBackground(drawable);

        drawableBar = new GradientDrawable();
        drawableBar.setShape(GradientDrawable.RECTANGLE);
        drawableBar.setCornerRadius(getResources().getDimension(R.dimen._4dp));
        drawableBar.setColor(ContextCompat.getColor(this, R.color.color_555bff));
        findViewById(R.id.vertical_bar2).setBackground(drawableBar);

        // A single drawable instance serves as the background of all five help entries.
        GradientDrawable drawableItem = new GradientDrawable();
        drawableItem.setShape(GradientDrawable.RECTANGLE);
        drawableItem.setStroke(0, Color.TRANSPARENT);
        drawableItem.setCornerRadius(getResources().getDimension(R.dimen._7dp));
        drawableItem.setColor(ContextCompat.getColor(this, R.color.color_484A74));
        RelativeLayout itemStartVideo = findViewById(R.id.item_start_video);
        RelativeLayout itemAdaptivetriggerUsageTutorial = findViewById(R.id.item_adaptive_trigger_usage_tutorial);
        RelativeLayout itemDescriptionOfApplicablePlatformsForEachMode = findViewById(R.id.item_description_of_applicable_platforms_for_each_mode);
        itemUserManual = findViewById(R.id.item_user_manual);
        RelativeLayout itemWhatShouldIDoIfTheUpgradeFailsIS = findViewById(R.id.item_what_should_I_do_if_the_upgrade_fails_IS);
        itemStartVideo.setBackground(drawableItem);
        itemAdaptivetriggerUsageTutorial.setBackground(drawableItem);
        itemDescriptionOfApplicablePlatformsForEachMode.setBackground(drawableItem);
        itemUserManual.setBackground(drawableItem);
        itemWhatShouldIDoIfTheUpgradeFailsIS.setBackground(drawableItem);
        itemUserManual.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                if(!TextUtils.isEmpty(userManualUrl)) {
                    Intent intent = new Intent(DeviceDetailActivity.this, WebActivity.class);
                    intent.putExtra("url", userManualUrl);
                    intent.putExtra("title", getResources().getString(R.string.user_manual));
                    startActivity(intent);
                }else {
                    showToast("暂未提供");
                }
            }
        });
        // The view model is scoped to this activity, so the same instance is observed by every
        // later update() call.
        deviceDetailViewModel = new ViewModelProvider(this).get(DeviceDetailViewModel.class);

        // Registered during initialisation; when HandScanActivity finishes with RESULT_OK after a
        // successful connection, the screen is rebuilt with the new state.
        rescanLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        update();
                    }
                });

        // Status events are moved to the main thread because update() touches views. Type 1 gets a
        // dropped-connection toast, and every status event, whatever its type, rebuilds the
        // screen.
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
            if(carry.getEvent().getType() == 1) {
                showToast(R.string.bluetooth_connection_dropped);
            }
            update();
        });
        // First render, using the connection state at the time the screen opens.
        update();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        connectStatusDisposable.dispose();
    }

    /**
     * The "empty" container is cleared and refilled with either the connected or the disconnected
     * sub-layout. Views looked up by id afterwards come from whichever layout was just inflated,
     * so their backgrounds and click listeners are set again on every call.
     */
    private void update() {
        boolean isConnect = GamepadBle.get().isConnect();
        RelativeLayout empty = findViewById(R.id.empty);
        empty.removeAllViews();
        if(isConnect) {
            View viewAlreadyConnect = getLayoutInflater().inflate(R.layout.sub_device_detail_already_connect, null);
            empty.addView(viewAlreadyConnect);
        }else {
            View viewNoConnect = getLayoutInflater().inflate(R.layout.sub_device_detail_no_connect, null);
            empty.addView(viewNoConnect);
        }

        View layout = findViewById(R.id.ability_layout);
        layout.setBackground(drawable);

        View verticalBar = findViewById(R.id.vertical_bar);
        verticalBar.setBackground(drawableBar);

        GradientDrawable drawableBg = new GradientDrawable();
        drawableBg.setShape(GradientDrawable.RECTANGLE);
        drawableBg.setStroke(0, Color.TRANSPARENT);
        drawableBg.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        drawableBg.setColor(ContextCompat.getColor(this, R.color.color_484A74));
        View connectStatusLayout = findViewById(R.id.connect_status_layout);
        connectStatusLayout.setBackground(drawableBg);

        TextView deviceConnectStatus = findViewById(R.id.device_connect_status);
        GradientDrawable statusBg = new GradientDrawable();
        statusBg.setShape(GradientDrawable.RECTANGLE);
        statusBg.setStroke(0, Color.TRANSPARENT);
        statusBg.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        statusBg.setColor(ContextCompat.getColor(this, R.color.color_292A3F));
        deviceConnectStatus.setBackground(statusBg);

        GradientDrawable rescanBg = new GradientDrawable();
        rescanBg.setShape(GradientDrawable.RECTANGLE);
        rescanBg.setStroke(0, Color.TRANSPARENT);
        rescanBg.setCornerRadius(getResources().getDimension(R.dimen._20dp));
        rescanBg.setColor(ContextCompat.getColor(this, R.color.color_FF5B37));
        TextView rescan = findViewById(R.id.rescan);
        rescan.setBackground(rescanBg);
        // Rescan is wired in both states and only reaches the scan screen after the permission and
        // GPS checks in methodRequiresTwoPermission.
        rescan.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                methodRequiresTwoPermission();
            }
        });

        TextView deviceName = findViewById(R.id.device_name);
        TextView deviceTips = findViewById(R.id.device_tips);
        ImageView deviceImageView = findViewById(R.id.device_image_view);
        // Without device info, the name, tips and image are left untouched.
        if(deviceInfo != null) {
            deviceName.setText(deviceInfo.getImgName());
            deviceTips.setText("");
            Glide.with(this).load(deviceInfo.getImgurl()).into(deviceImageView);
        }
        if(isConnect) {
            deviceConnectStatus.setTextColor(ContextCompat.getColor(this, R.color.color_37FF4B));
            GradientDrawable drawableTxtBg = new GradientDrawable();
            drawableTxtBg.setShape(GradientDrawable.RECTANGLE);
            drawableTxtBg.setStroke(0, Color.TRANSPARENT);
            drawableTxtBg.setCornerRadius(getResources().getDimension(R.dimen._10dp));
            drawableTxtBg.setColor(ContextCompat.getColor(this, R.color.color_1D2267));
            versionTxt = findViewById(R.id.version_text);
            versionTxt.setBackground(drawableTxtBg);

            View viewHandleTestLayout = findViewById(R.id.handle_test_layout);
            viewHandleTestLayout.setOnClickListener(new FastClick() {
                @Override
                public void onSingleClick(View v) {
                    startActivity(new Intent(DeviceDetailActivity.this, HandVerifyActivity.class));
                }
            });

            View keysSettingsLayout = findViewById(R.id.keys_settings_layout);
            keysSettingsLayout.setOnClickListener(new FastClick() {
                @Override
                public void onSingleClick(View v) {
                    Intent intent = new Intent(DeviceDetailActivity.this, KeyOwnActivity.class);
                    // Reads baseInfo at click time; it was assigned further down in this same
                    // branch, before any click can happen.
                    intent.putExtra("featureJson", baseInfo.getFeatureJson());
                    startActivity(intent);
                }
            });

            // Connection info is fetched fresh on each call; its version, pid and feature JSON
            // drive the rest of this branch.
            baseInfo = GamepadBle.get().getInfo();
            String version = baseInfo.getVersion();

            // An empty version leaves the label's previous text, which the upgrade entry then
            // passes on as oldVersion. For example, version "1.2" is shown as "v1.2".
            if(!TextUtils.isEmpty(version)) {
                versionTxt.setText("v" + version);
            }

            deviceDetailViewModel.getDeviceDocument().removeObservers(this); // update() runs again on each status event
            deviceDetailViewModel.getDeviceDocument().observe(this, document -> {
                userManualUrl = document;
            });

            // The manual document is requested only when the pad reports a pid; the URL arrives
            // later through the observer registered above.
            if(!TextUtils.isEmpty(baseInfo.getPid())) {
                deviceDetailViewModel.getDeviceDocument(deviceInfo.getId(), baseInfo.getPid());
            }

            // The feature JSON decides whether the upgrade entry is shown. isHasOta equal to 1
            // shows it, while any other value or a missing key (read as 0) hides it. If parsing
            // throws, the entry keeps whatever visibility it already had.
            try {
                JSONObject jsonObject = new JSONObject(baseInfo.getFeatureJson());
                int isHasOta = jsonObject.optInt("isHasOta", 0);
                View view = findViewById(R.id.handle_upgrade_layout);
                if(isHasOta == 1) {
                    view.setVisibility(View.VISIBLE);
                    view.setOnClickListener(new FastClick() {
                        @Override
                        public void onSingleClick(View v) {
                            Intent intent = new Intent(DeviceDetailActivity.this, HandUpgradeActivity.class);
                            intent.putExtra("deviceId", deviceInfo.getId());
                            // The shown text is passed with its "v" prefix, for example "v1.2".
                            intent.putExtra("oldVersion", versionTxt.getText().toString());
                            intent.putExtra("pid", baseInfo.getPid());
                            startActivity(intent);
                        }
                    });
                }else {
                    view.setVisibility(View.GONE);
                }
            }catch (Exception e) {
                e.printStackTrace();
            }

        }else {
            deviceConnectStatus.setTextColor(ContextCompat.getColor(this, R.color.color_FF5B37));
            GradientDrawable drawableIcon = new GradientDrawable();
            drawableIcon.setShape(GradientDrawable.OVAL);
            drawableIcon.setColor(ContextCompat.getColor(this, R.color.color_2F315B));
            View warnIcon = findViewById(R.id.warn_icon);
            warnIcon.setBackground(drawableIcon);

            // Cleared so that tapping the manual entry while disconnected reports that nothing is
            // available.
            userManualUrl = null;
        }
    }

    ActivityResultLauncher<Intent> rescanLauncher;

    /**
     * Entry point for the rescan button. It chooses whether the explanation dialog comes before
     * the system permission request.
     */
    private void methodRequiresTwoPermission() {
        String[] strings = getPermissions();
        if(App.isGooglePlay) {
            checkPermission(strings);
        }else {
            // 114 marks that the user has already agreed to the permission explanation
            if(SpUtil.getInstance().getInt("isRequest114", 0) == 114) {
                checkPermission(strings);
            }else {
                // Refusing only closes the dialog, so it appears again on the next rescan tap.
                // Agreeing stores the marker, so later taps go straight to the permission check.
                new MaterialAlertDialogBuilder(this)
                        .setTitle("申请")
                        .setMessage("1,为了让手柄和手机能够连接,\n2, 为了调整手柄的控制器和按键宏, \n3，星河App应用特向你申请读取你的位置和蓝牙权限，\n5，你可以选择同意或者拒绝")
                        .setNegativeButton("拒绝", ((dialog, which) -> dialog.dismiss()))
                        .setPositiveButton("同意", ((dialog, which) -> {
                            dialog.dismiss();
                            SpUtil.getInstance().setInt("isRequest114", 114);
                            checkPermission(strings);
                        }))
                        .setOnDismissListener(dialogInterface -> dialogInterface.dismiss())
                        .create()
                        .show();
            }
        }
    }

    @NonNull
    private static String[] getPermissions() {
        String[] permissions;
        // Android 12 (S) and later require the runtime Bluetooth scan, connect and advertise
        // permissions in addition to location; older versions request location only.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissions = new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION",
                    "android.permission.BLUETOOTH_SCAN",
                    "android.permission.BLUETOOTH_CONNECT",
                    "android.permission.BLUETOOTH_ADVERTISE",
            };
        }else{
            permissions = new String[]{
                    "android.permission.ACCESS_COARSE_LOCATION",
                    "android.permission.ACCESS_FINE_LOCATION"
            };
        }
        return permissions;
    }

    /**
     * Both listeners in the composite receive the report: the first continues the flow, and the
     * snackbar one offers a settings button whenever any permission is denied.
     */
    private void checkPermission(String... permissions) {
        Dexter.withContext(DeviceDetailActivity.this)
                .withPermissions(permissions)
                .withListener(new CompositeMultiplePermissionsListener(new MultiplePermissionsListener() {
                    @Override
                    public void onPermissionsChecked(@NonNull MultiplePermissionsReport report) {
                        // The flow continues only when nothing was denied; denials are left to the
                        // snackbar listener.
                        if(report.getDeniedPermissionResponses().isEmpty()) {
                            // On Android 9 (P) and later, a disabled GPS provider sends the user
                            // to location settings and stops here; scanning then needs another tap
                            // on rescan.
                            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                LocationManager locationManager = (LocationManager) App.context.getSystemService(Context.LOCATION_SERVICE);
                                if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                    startActivity(intent);
                                    showToast("请打开GPS");
                                    return;
                                }
                            }
                            // Launched through the registered launcher so that a successful
                            // connection comes back as RESULT_OK and triggers update().
                            if(rescanLauncher != null) rescanLauncher.launch(new Intent(DeviceDetailActivity.this, HandScanActivity.class));
                        }
                    }

                    @Override
                    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                        // Dexter holds the request until the token is continued or cancelled from
                        // the dialog.
                        showPermissionDialog(token);
                    }
                }, SnackbarOnAnyDeniedMultiplePermissionsListener.Builder.with(findViewById(android.R.id.content), R.string.perm_tips4)
                        .withOpenSettingsButton(R.string.go_settings)
                        .build()))
                .withErrorListener(error -> Log.e("permission request", "There was an error: " + error.toString()))
                .check();
    }

    /**
     * Asks before re-requesting permissions that were denied earlier. OK continues the Dexter
     * request, Cancel cancels it, and closing the dialog any other way also cancels it.
     */
    private void showPermissionDialog(PermissionToken token) {
        new MaterialAlertDialogBuilder(this)
                .setMessage(R.string.perm_tips2)
                .setNegativeButton(android.R.string.cancel, ((dialog, which) -> {
                    dialog.dismiss();
                    token.cancelPermissionRequest();
                }))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    token.continuePermissionRequest();
                })
                .setOnDismissListener(dialog -> token.cancelPermissionRequest())
                .create()
                .show();
    }
}
