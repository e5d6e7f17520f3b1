/*
 * Lets the user find a nearby Bluetooth LE gamepad, pick it from a list, connect to it, and then
 * open the matching detail screen. On start it checks that Bluetooth is supported and asks for
 * location and Bluetooth permissions, after a consent dialog unless that step is skipped. Only
 * when those are granted, Bluetooth is on and, on Android 9 and later, GPS is on, does it begin a
 * ten-second low-latency scan. Each named device found is added once, keyed by address, to the
 * list the adapter shows. A tap stops the scan and hands the address to one of two BLE helpers
 * chosen by the device name. The outcome comes back as an event on a shared flow; on success the
 * device info is forwarded to the next screen and this one closes.
 */
package cc.dordenix.chirp.use.activity;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.p735.activity.DeviceDetailActivity;
import cc.dordenix.chirp.p735.adapter.HandleBleScanAdapter;
import cc.dordenix.chirp.util.SpUtil;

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

import java.util.ArrayList;
import java.util.List;

public class HandScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {

    /**
     * Device info received under the "params" extra; it is not read here, only passed on to
     * whichever detail screen opens after a successful connection.
     */
    private NewDeviceInfo   deviceInfo;
    /**
     * True from a successful start of the platform LE scan until stopScanBle runs; it stops a
     * second scan from starting and skips stopping a scan that is not running.
     */
    private boolean         isScanning;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Backing list shared with the adapter; it grows by one entry per newly seen address and is
     * never cleared here, so a rescan keeps earlier entries.
     */
    private final List<BluetoothDevice> scanDeviceList = new ArrayList<>();
    private HandleBleScanAdapter        scanAdapter;
    private Disposable connectStatusDisposable;
    /**
     * Name of the device last tapped. The connection subscriber reads it to choose the detail
     * screen; while it is empty or null, a success event opens nothing.
     */
    private String bleName;

    @Override
    public int getLayoutId() {
        return R.layout.act_handle_san;
    }

    @Override
    public void initData() {

        deviceInfo = (NewDeviceInfo) getIntent().getSerializableExtra("params");
        View back = findViewById(R.id.back);
        back.setOnClickListener(v -> finish());
        View reScan = findViewById(R.id.rescan);
        reScan.setOnClickListener(v -> {
            startScan();
        });

        ListView bleListView = findViewById(R.id.bl_list_view);
        scanAdapter = new HandleBleScanAdapter(this, scanDeviceList);
        bleListView.setAdapter(scanAdapter);
        bleListView.setOnItemClickListener(this);

        BluetoothManager bluetoothManager = (BluetoothManager) App.context.getSystemService(App.context.BLUETOOTH_SERVICE);
        mBluetoothAdapter = bluetoothManager.getAdapter();
        // With no adapter the method returns before permissions or the event subscription are set
        // up, which is why onDestroy null-checks the disposable.
        if (mBluetoothAdapter == null) {
            Toast.makeText(App.context, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }
        requestBlePermissions();

        // Listens for connection outcomes published on the shared flow under this key. Types 0, 1
        // and 2 show success, failure and timeout toasts, and every event hides the loading
        // indicator that onItemClick shows.
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    Event event = carry.getEvent();
                    hideLoading();
                    switch (event.getType()) {
                        case 0:
                            showToast(R.string.bluetooth_connection_successful);
                            if (!TextUtils.isEmpty(bleName)) {
                                Intent intent;
                                // A name containing L735 or M735 opens the detail screen from the
                                // l735 package; any other name opens the one imported from p735.
                                if (bleName.contains("L735") || bleName.contains("M735")) {
                                    intent = new Intent(this, cc.dordenix.chirp.l735.activity.DeviceDetailActivity.class);
                                    GamepadBle.get().stopScanBle();
                                } else {
                                    intent = new Intent(this, DeviceDetailActivity.class);
                                    GamepadBleL735.get().stopScan();
                                }
                                intent.putExtra("params", deviceInfo);
                                startActivity(intent);
                                // Finishing here removes the scan screen, so pressing back on the
                                // detail screen does not return to it.
                                finish();
                            }
                            break;
                        case 1:
                            showToast(R.string.bluetooth_connection_failed);
                            break;
                        case 2:
                            showToast(R.string.bluetooth_connection_timeout);
                            break;
                        default:
                            break;
                    }
                });
    }

    /**
     * Stops the scan before connecting and records the tapped device's name for the event
     * subscriber. It then routes the address: names containing neither L735 nor M735 go to
     * GamepadBle, the rest to GamepadBleL735. The loading indicator stays up until a connection
     * event arrives.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        showLoading();
        stopScanBle();
        String address = this.scanDeviceList.get(position).getAddress();
        bleName = this.scanDeviceList.get(position).getName();
        if (!bleName.contains("L735") && !bleName.contains("M735")) {
            GamepadBle.get().connect(address);
        } else {
            GamepadBleL735.get().connectDevice(address);
        }
    }

    /**
     * Caps each scan at 10 seconds: onFinish stops the platform scan, and the 1-second ticks do
     * nothing.
     */
    private CountDownTimer timer = new CountDownTimer(10000, 1000) {
        @Override
        public void onTick(long l) {

        }

        @Override
        public void onFinish() {
            stopScanBle();
        }
    };

    /**
     * Starts the scans of both BLE helpers before the adapter checks, so those run even when the
     * platform scan below does not start.
     */
    public void startScan() {
        if (isScanning) return;
        GamepadBle.get().startScan();
        GamepadBleL735.get().starScan();
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .build();

        // An empty filter list means no filtering, so every advertising device reaches the
        // callback and is filtered there by name.
        ArrayList<ScanFilter> filters = new ArrayList<>();
        if (mBluetoothAdapter == null) {
            Toast.makeText(App.context, "该设备不支持蓝牙", Toast.LENGTH_SHORT).show();
            return;
        }

        // isScanning and the timer are set only when the scan really starts, so with Bluetooth off
        // a later call can try again.
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(filters, settings, mScanCallback);
            isScanning = true;
            timer.start();
        } else {
            Toast.makeText(App.context, "请打开蓝牙", Toast.LENGTH_SHORT).show();
        }
    }

    private void stopScanBle() {
        if (isScanning) {
            // getBluetoothLeScanner returns null while Bluetooth is off, so the stop call is
            // skipped then; the flag is still cleared.
            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mScanCallback);
            }
            isScanning = false;
        }
    }


    /**
     * Adds each device with a non-null name only once. The loop counts list entries with the same
     * address, and only a count of 0 appends the device and refreshes the list. For example, two
     * adverts from one address give one row, and devices without a name never appear.
     */
    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            BluetoothDevice device = result.getDevice();
            if (device != null && device.getName() != null) {
                List<BluetoothDevice> scanAdapterData = scanAdapter.getData();
                int count = 0;
                for (int i = 0; i < scanAdapterData.size(); i++) {
                    if (device.getAddress().equals(scanAdapterData.get(i).getAddress())) {
                        count++;
                    }
                }
                if (count == 0) {
                    scanDeviceList.add(device);
                    scanAdapter.setData(scanDeviceList);
                    scanAdapter.notifyDataSetChanged();
                }
            }
        }
    };

    /**
     * Disposing the subscription keeps connection events from reaching a destroyed screen; the
     * timer and scan are stopped for the same reason.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (connectStatusDisposable != null) {
            connectStatusDisposable.dispose();
        }
        timer.cancel();
        stopScanBle();
    }

    /**
     * 判断权限
     */
    private void requestBlePermissions() {
        // With the Google Play flag set, or once consent has been stored, the permission check
        // runs at once without the explanation dialog.
        String[] permissions = getBlePermissions();
        if (App.isGooglePlay) {
            checkPermission(permissions);
            return;
        }

        // The stored value 114 records that the user accepted the dialog earlier; any other value,
        // including the default 0, shows it again.
        int isRequest114 = SpUtil.getInstance().getInt("isRequest114", 0);
        if (isRequest114 == 114) {
            checkPermission(permissions);
            return;
        }
        new MaterialAlertDialogBuilder(HandScanActivity.this)
                .setTitle("申请")
                .setMessage("1,为了让手柄和手机能够连接,\n2, 为了调整手柄的控制器和按键宏, \n3，啾啾App应用特向你申请读取你的位置和蓝牙权限，\n5，你可以选择同意或者拒绝")
                .setNegativeButton("拒绝", (dialog, which) -> {
                    // Refusing only closes the dialog; no permission is requested and no scan
                    // starts.
                    dialog.dismiss();
                })
                .setPositiveButton("同意", (dialog, which) -> {
                    dialog.dismiss();
                    // Consent is stored before the request, so later visits skip this dialog even
                    // if the system request is then denied.
                    SpUtil.getInstance().setInt("isRequest114", 114);
                    checkPermission(permissions);
                })
                .setOnDismissListener(dialog -> dialog.dismiss())
                .create()
                .show();

    }


    /**
     * From Android 12 (API level S) the three runtime Bluetooth permissions are requested as well
     * as both location permissions; earlier versions ask for location only.
     */
    private static String[] getBlePermissions() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.BLUETOOTH_SCAN,
                    Manifest.permission.BLUETOOTH_CONNECT,
                    Manifest.permission.BLUETOOTH_ADVERTISE,
            };
        } else {
            return new String[]{
                    Manifest.permission.ACCESS_COARSE_LOCATION,
                    Manifest.permission.ACCESS_FINE_LOCATION
            };

        }
    }

    private void checkPermission(String... permission) {
        // Acts only when nothing was denied. With Bluetooth off it closes the screen. On Android 9
        // (P) and later with the GPS provider off, it opens location settings instead of scanning.
        // Otherwise it starts the scan. Denials are left to the snackbar listener.
        MultiplePermissionsListener deniedPermissionsListener = new MultiplePermissionsListener() {
            @Override
            public void onPermissionsChecked(MultiplePermissionsReport report) {
                if (report.getDeniedPermissionResponses().isEmpty()) {
                    if (!mBluetoothAdapter.isEnabled()) {
                        showToast("请打开蓝牙");
                        finish();
                    }else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            LocationManager locationManager = (LocationManager) App.context.getSystemService(LOCATION_SERVICE);
                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                                Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                startActivity(intent);
                                // No scan is started on this path.
                                showToast("请打开GPS");
                            } else {
                                startScan();
                            }
                        } else {
                            startScan();
                        }
                    }
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken permissionToken) {
                showPermissionDialog(permissionToken);
            }
        };

        // Shows a snackbar on the content view when any permission is denied, with a button that
        // opens the app's settings.
        MultiplePermissionsListener snackbarMultiplePermissionsListener =
                SnackbarOnAnyDeniedMultiplePermissionsListener.Builder
                        .with(this.findViewById(android.R.id.content), R.string.perm_tips4)
                        .withOpenSettingsButton(R.string.go_settings)
                        .build();

        // Both listeners receive the same report; errors from the permission library are only
        // logged.
        Dexter.withContext(this)
                .withPermissions(permission)
                .withListener(new CompositeMultiplePermissionsListener(
                        deniedPermissionsListener,
                        snackbarMultiplePermissionsListener
                )).withErrorListener(error ->
                Log.e("permission request", "There was an error: " + error.toString()))
                .check();
    }

    /**
     * Rationale dialog: OK lets the system request go ahead, Cancel abandons it, and dismissing
     * the dialog also cancels the request.
     */
    private void showPermissionDialog(PermissionToken token) {
        new MaterialAlertDialogBuilder(HandScanActivity.this)
                .setMessage(R.string.perm_tips2)
                .setNegativeButton(android.R.string.cancel, (dialog, which) -> {
                    dialog.dismiss();
                    token.cancelPermissionRequest();
                })
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    dialog.dismiss();
                    token.continuePermissionRequest();
                })
                .setOnDismissListener(dialog -> token.cancelPermissionRequest())
                .create()
                .show();
    }
}
