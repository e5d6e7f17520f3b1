/*
 * Runs a gamepad firmware upgrade. The view model fetches the latest version and download URL, and
 * the activity compares that version with the "oldVersion" intent extra. When they differ, it
 * writes the file to a fixed name in the external cache dir on a worker thread, then asks the
 * gamepad for versions and sends CRC data. Later steps are driven by events from the Across bus:
 * the device's enter-upgrade-mode event starts OTA from the cached path, progress events update
 * the loading tip, and the finish event closes the loading dialog. isUpdating blocks back
 * navigation from OTA start until the result event arrives.
 */
package cc.dordenix.chirp.l735.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.model.HandUpgradeViewModel;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.ThreadPool;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 手柄升级
 */
public class HandUpgradeActivity extends BaseActivity {

    /**
     * All four subscriptions are created in initData and disposed in onDestroy, which calls
     * dispose on each without a null check, so initData must have run first.
     */
    Disposable connectStatusDisposable;// 蓝牙连接状态
    Disposable enterActionDisposable;// 进入升级模式
    Disposable progressActionDisposable;// 升级进度
    Disposable resultActionDisposable;// 升级结果

    /**
     * Set to true only when the device reports entering upgrade mode with type 0, and cleared on
     * every finish event; while it is true, back presses are swallowed.
     */
    boolean isUpdating;
    /**
     * Download target, deleted and recreated empty before each download. startOTA rebuilds the
     * same cache path by name, so the "l735otaFile.bin" name must stay the same in both places.
     */
    File otaFile;

    @Override
    public int getLayoutId() {
        return R.layout.act_hand_upgrade;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());

        // deviceId defaults to 0 when the extra is missing. oldVersion is compared later against
        // "v" + server version, so with an oldVersion of "v1.2" a server version of "1.2" counts
        // as up to date.
        int deviceId = getIntent().getIntExtra("deviceId", 0);
        String pid = getIntent().getStringExtra("pid");
        String oldVersion =  getIntent().getStringExtra("oldVersion");

        // 版本
        GradientDrawable versionDrawable = new GradientDrawable();
        // A zero-width transparent stroke leaves only the 12dp rounded fill, with no visible
        // border.
        versionDrawable.setShape(GradientDrawable.RECTANGLE);
        versionDrawable.setStroke(0, Color.TRANSPARENT);
        versionDrawable.setCornerRadius(getResources().getDimension(R.dimen._12dp));
        versionDrawable.setColor(getResources().getColor(R.color.color_292A3F));
        findViewById(R.id.version_number_layout).setBackground(versionDrawable);

        // 按钮
        GradientDrawable buttonDrawable = new GradientDrawable();
        buttonDrawable.setShape(GradientDrawable.RECTANGLE);
        buttonDrawable.setStroke(0, Color.TRANSPARENT);
        buttonDrawable.setCornerRadius(getResources().getDimension(R.dimen._12dp));
        buttonDrawable.setColor(getResources().getColor(R.color.color_555bff));
        TextView updateBtn = findViewById(R.id.update_hand);
        updateBtn.setBackground(buttonDrawable);

        TextView oldVersionView = findViewById(R.id.old_version_view);
        oldVersionView.setText(oldVersion);
        TextView newVersionView = findViewById(R.id.new_version_view);

        // viewModel
        HandUpgradeViewModel viewModel = new ViewModelProvider(this).get(HandUpgradeViewModel.class);
        // Runs on the main thread for every value the view model posts, which includes the first
        // request below and each button press. An empty string gets the same toast as the
        // already-latest case.
        viewModel.getLiveData().observe(this, json -> {
            try {
                if(TextUtils.isEmpty(json)){
                    showToast(R.string.this_upgrade2);
                    return;
                }
                // Malformed JSON lands in the outer catch and is only printed, so the screen keeps
                // its previous state.
                JSONObject jsonObject = new JSONObject(json);
                // optString returns an empty string for a missing key rather than throwing.
                String version = jsonObject.optString("version");
                String otaUrl = jsonObject.optString("otaUrl");

                newVersionView.setText(version);

                if(!oldVersion.equals("v" + version)){
                    try {
                        // download
                        otaFile = new File(App.context.getExternalCacheDir(), "l735otaFile.bin");
                        if (otaFile.isFile()) {
                            otaFile.delete();
                        }
                        otaFile.createNewFile();

                        // The loading dialog stays up through download, CRC send and OTA; later
                        // steps only change its tip until a finish event or a download failure
                        // hides it.
                        showLoading();
                        this.loading.setTip(R.string.this_upgrade3);
                        // Returns at once; the download and its follow-up steps run on the thread
                        // pool inside down().
                        down(otaUrl);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                } else {
                    // 已是最新版本
                    showToast(R.string.this_upgrade2);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });
        // get version data
        viewModel.getDeviceUpgradeData(deviceId, pid);

        updateBtn.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Re-running the request repeats the whole compare, recreate-file and download
                // path in the observer.
                viewModel.getDeviceUpgradeData(deviceId, pid);
            }
        });
        // 蓝牙连接状态
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    Event event = carry.getEvent();
                    // Type 1 on the connection-status event closes the screen; other types are
                    // ignored here.
                    if (event.getType() == 1) {
                        showToast(R.string.bluetooth_connection_dropped);
                        finish();
                    }
                });

        // 收到进入升级模式
        enterActionDisposable = Across.get().toFlow().filter(carry -> "receive_device_enter_upgrade_mode_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    Event event = carry.getEvent();
                    // Type 1 is treated as a failure and closes the screen, type 0 starts OTA, and
                    // any other type is ignored.
                    if(event.getType() == 1){
                        showToast(R.string.this_upgrade10);
                        finish();
                    } else if(event.getType() == 0){
                        loading.setTip(R.string.this_upgrade4);
                        isUpdating = true;
                        // The path is built from the same cache dir and file name as the download,
                        // so OTA reads the file that down() wrote.
                        GamepadBleL735.get().startOTA(new File(App.context.getExternalCacheDir(), "l735otaFile.bin").getPath());
                    }
                });
        // 收到进度
        progressActionDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_upgrade_progress_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    Event event = carry.getEvent();
                    // The percentage travels in the event's type field, so a type of 42 shows the
                    // progress tip followed by "42%".
                    int progress = event.getType();
                    loading.setTip(getString(R.string.this_upgrade5) + progress + "%。。。");
                });

        // 收到升级结果
        resultActionDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_upgrade_finish_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    Event event = carry.getEvent();
                    // Cleared before the outcome is checked, so back navigation works again
                    // whichever result arrives.
                    isUpdating = false;
                    if (event.getType() == 1) {
                        showToast(R.string.this_upgrade10);
                        loading.setTip(R.string.this_upgrade10);
                        hideLoading();
                    } else if(event.getType() == 0) {
                        showToast(R.string.this_upgrade8);
                        loading.setTip(R.string.this_upgrade8);
                        hideLoading();
                        // On success, the BLE link is dropped after the dialog is hidden.
                        GamepadBleL735.get().disConnectDevice();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // These fields are only assigned in initData.
        connectStatusDisposable.dispose();
        enterActionDisposable.dispose();
        progressActionDisposable.dispose();
        resultActionDisposable.dispose();
    }

    @Override
    public void onBackPressed() {
        // While OTA runs, back shows a toast and returns without leaving the screen.
        if(isUpdating){
            showToast(R.string.this_upgrade12);
            return;
        }

        if(isUpdating){
            GamepadBleL735.get().stopUpload();
        }
        super.onBackPressed();
    }

    private void down(String url){
        // The work goes to the shared single thread pool; only the -1 branch switches back to the
        // UI thread before touching views and BLE.
        ThreadPool.getSingleInstance().execute(() -> {
            try {
                int code = Request.downFile(url, otaFile);
                // -1 is the only return code that continues the upgrade. OTA itself is not started
                // here but by the enter-upgrade-mode subscription in initData.
                if(code == -1){
                    runOnUiThread(() -> {
                        this.loading.setTip(R.string.this_upgrade13);
                        GamepadBleL735.get().getVersions();
                        GamepadBleL735.get().sendCrcData(otaFile.getPath()); // 先获取power

                    });
                } else {
                    // Any return code other than -1 ends the attempt with the same message used
                    // for upgrade failure.
                    hideLoading();
                    showToast(R.string.this_upgrade10);
                }
            } catch (Exception e) {
                // An exception during download is handled the same way as a non -1 return code.
                e.printStackTrace();
                hideLoading();
                showToast(R.string.this_upgrade10);
            }
        });
    }
}
