/*
 * Runs a firmware upgrade for the connected gamepad. It asks a view model for upgrade details, and
 * if the reported version differs from the one passed in the intent, it downloads the firmware
 * into a cache file on a background thread. Once the download succeeds, the file bytes go to a
 * BleOtaManager on the UI thread, and the manager's event listener then drives the loading
 * dialog's tip through each phase. A subscription to the Across event flow closes the screen on a
 * BLE status event, and onDestroy releases both the manager and that subscription.
 */
package cc.dordenix.chirp.p735.activity;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.model.HandUpgradeViewModel;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.ThreadPool;

import com.bluetrum.fota.bluetooth.BleOtaManager;
import com.bluetrum.fota.bluetooth.OtaError;
import com.bluetrum.fota.bluetooth.OtaManager;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class HandUpgradeActivity extends BaseActivity {

    /**
     * Created and initialised in initData. After a download it gets the firmware bytes, and back
     * presses check it to see whether flashing is in progress.
     */
    BleOtaManager otaManager;
    /**
     * Disposed in onDestroy so the BLE status subscription does not outlive the screen.
     */
    Disposable connectStatusDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.act_hand_upgrade;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        // deviceId falls back to 0 when the extra is absent. deviceId and pid are sent with every
        // upgrade request, and oldVersion is compared against the server's answer.
        final int deviceId = getIntent().getIntExtra("deviceId", 0);
        final String pid = getIntent().getStringExtra("pid");
        final String oldVersion = getIntent().getStringExtra("oldVersion");

        // Both backgrounds are built in code as rounded rectangles with a 12dp corner radius and a
        // zero-width transparent stroke, so only the fill colour shows.
        GradientDrawable versionDrawable = new GradientDrawable();
        versionDrawable.setShape(GradientDrawable.RECTANGLE);
        versionDrawable.setStroke(0, Color.TRANSPARENT);
        versionDrawable.setCornerRadius(getResources().getDimension(R.dimen._12dp));
        versionDrawable.setColor(getResources().getColor(R.color.color_292A3F));
        findViewById(R.id.version_number_layout).setBackground(versionDrawable);

        GradientDrawable buttonDrawable = new GradientDrawable();
        buttonDrawable.setShape(GradientDrawable.RECTANGLE);
        buttonDrawable.setStroke(0, Color.TRANSPARENT);
        buttonDrawable.setCornerRadius(getResources().getDimension(R.dimen._12dp));
        buttonDrawable.setColor(getResources().getColor(R.color.color_555bff));
        findViewById(R.id.update_hand).setBackground(buttonDrawable);
        ((TextView) findViewById(R.id.old_version_view)).setText(oldVersion);
        final TextView newVersionView = findViewById(R.id.new_version_view);

        HandUpgradeViewModel viewModel = new ViewModelProvider(this).get(HandUpgradeViewModel.class);
        viewModel.getLiveData().observe(this, data -> {
            try {
                // An empty response gets the same toast as the up-to-date case below, and no
                // download starts.
                if (TextUtils.isEmpty(data)) {
                    showToast(R.string.this_upgrade2);
                    return;
                }
                JSONObject jsonObject = new JSONObject(data);
                final String version = jsonObject.optString("version");
                final String otaUrl = jsonObject.optString("otaUrl");

                newVersionView.setText(version);
                // The server version has no prefix and the local one does: an oldVersion of "v1.2"
                // and a version of "1.2" match, so nothing is downloaded.
                if (oldVersion.equals("v" + version)) {
                    showToast(R.string.this_upgrade2);
                } else {
                    try {
                        // Uses a fixed name in the external cache directory. Any existing file is
                        // deleted first, so the download always writes into a freshly created
                        // empty file.
                        File otaFile = new File(App.context.getExternalCacheDir(), "otaFile.fot");
                        if (otaFile.isFile()) {
                            otaFile.delete();
                        }
                        otaFile.createNewFile();
                        // The loading view must exist before the download starts, because the
                        // download step and the OTA callbacks set its tip.
                        showLoading();
                        loading.setTip(R.string.this_upgrade3);
                        down(otaFile, otaUrl);
                    } catch (Exception exception) {
                        exception.printStackTrace();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        });

        // Fetches the upgrade details as soon as the screen opens. The button below repeats the
        // same request, so each new response runs through the observer again.
        viewModel.getDeviceUpgradeData(deviceId, pid);
        final TextView updateHandButton = findViewById(R.id.update_hand);
        updateHandButton.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                viewModel.getDeviceUpgradeData(deviceId, pid);
            }
        });

        // Binds the manager to whichever device GamepadBle holds at this moment. The callbacks
        // mainly relabel the loading view, and only the finish and error callbacks hide it.
        otaManager = new BleOtaManager(this, GamepadBle.get().getBluetoothDevice(), new OtaManager.EventListener() {
            @Override
            public void onOtaReady() {
                loading.setTip(R.string.this_upgrade4);
            }

            @Override
            public void onOtaStart() {
                loading.setTip(R.string.this_upgrade5);
            }

            @Override
            public void onOtaProgress(int percent) {
                // For a percent of 42, the tip becomes the progress string followed by "42%" and
                // the trailing marks.
                String consoleText = getString(R.string.this_upgrade5);
                loading.setTip(consoleText + percent + "%。。。");
            }

            @Override
            public void onOtaStop() {
                showToast(R.string.bluetooth_connection_dropped);
                loading.setTip(R.string.bluetooth_connection_dropped);
            }

            @Override
            public void onOtaOneFinish() {
                loading.setTip(R.string.this_upgrade7);
            }

            // When every stage has finished, the loading view is hidden and the BLE connection is
            // closed.
            @Override
            public void onOtaAllFinish() {
                showToast(R.string.this_upgrade8);
                loading.setTip(R.string.this_upgrade8);
                hideLoading();
                GamepadBle.get().disConnect();
            }

            @Override
            public void onOtaPause() {
                showToast(R.string.this_upgrade9);
                loading.setTip(R.string.this_upgrade9);
            }

            @Override
            public void onOtaContinue() {
                showToast(R.string.this_upgrade5);
                loading.setTip(R.string.this_upgrade5);
            }

            @Override
            public void onOtaError(OtaError error) {
                String msg = String.format(Locale.getDefault(), "升级出错: %s", error.getDescription());
                // Only errors reported by the device itself have the device's error code appended
                // to the logged message.
                if (error == OtaError.REPORT_FROM_DEVICE) {
                    msg += OtaError.REPORT_FROM_DEVICE.getDeviceErrorCode();
                }
                Logger.print(msg);
                showToast(R.string.this_upgrade10);
                loading.setTip(R.string.this_upgrade10);
                hideLoading();
            }

            @Override
            public void onReceiveVersion(int version) {
                // Each field is one 4-bit nibble, most significant first. For example, 0x1234 is
                // logged as 1.2.3.4.
                String msg = String.format(Locale.getDefault(), "版本号：%d.%d.%d.%d",
                        version >> 12 & 0x0f,
                        version >> 8 & 0x0f,
                        version >> 4 & 0x0f,
                        version & 0x0f);
                msg = "获取到固件版本号：" + msg;
                Logger.print(msg);
            }

            @Override
            public void onTWSDisconnected() {

            }

            @Override
            public void onReceiveChannel(boolean isLeft) {

            }

            @Override
            public void onReceiveIsTWS(boolean isTWS) {

            }

            @Override
            public void onReceiveTWSConnected(boolean isTWSConnected) {

            }
        });
        otaManager.init();
        // Listens only for events tagged with the BLE connection-status separator. An event of
        // type 1 shows a dropped-connection toast and closes the screen.
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
                    if (carry.getEvent().getType() == 1) {
                        showToast(R.string.bluetooth_connection_dropped);
                        finish();
                    }
                });
    }

    @Override
    protected void onDestroy() {
        // Releases the OTA manager and stops the BLE status subscription after the base teardown.
        super.onDestroy();
        otaManager.release();
        connectStatusDisposable.dispose();
    }

    @Override
    public void onBackPressed() {
        // While the manager reports an update in progress, back only shows a toast, so flashing is
        // not abandoned midway.
        if (otaManager.isUpdating()) {
            showToast(R.string.this_upgrade12);
        } else {
            super.onBackPressed();
        }
    }

    private void down(File otaFile, String otaUrl) {
        // The download runs on the shared single pool, off the main thread.
        ThreadPool.getSingleInstance().execute(() -> {
            try {
                final int code = Request.downFile(otaUrl, otaFile);
                // Only a return of -1 counts as success here. Any other code, or any exception,
                // hides the loading view and shows the failure toast.
                if (code == -1) {
                    // Reading the file and starting OTA happen on the UI thread, after the
                    // download has finished writing the file.
                    runOnUiThread(() -> {
                        loading.setTip(R.string.this_upgrade13);
                        readOtaFile(otaFile);
                        // OTA starts only if the manager says it is ready. Otherwise the loading
                        // view stays up showing the last tip.
                        if (otaManager.isReadyToUpdate()) {
                            otaManager.startOTA();
                        }
                    });
                } else {
                    hideLoading();
                    showToast(R.string.this_upgrade10);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                hideLoading();
                showToast(R.string.this_upgrade10);
            }
        });
    }

    /**
     * If reading fails, a toast is shown and no data is passed to the manager, but the firmware
     * version below is still set.
     */
    private void readOtaFile(File otaFile) {
        try {
            byte[] data = readFile(otaFile);
            otaManager.setOtaData(data);
        } catch (IOException e) {
            showToast(R.string.this_upgrade14);
        }
        otaManager.setOtaFirmwareVersion(0xffff);
    }

    private byte[] readFile(File file) throws IOException {
        // Reads the whole file in one go into a buffer sized from the stream's available byte
        // count.
        FileInputStream is = new FileInputStream(file);
        byte[] buffer = new byte[is.available()];
        is.read(buffer);
        is.close();
        return buffer;
    }
}
