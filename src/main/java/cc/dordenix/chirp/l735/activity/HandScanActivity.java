/*
 * Scans for gamepads and connects to one. On entry it drops any current connection and starts a
 * scan through GamepadBleL735. Devices arriving as "ble_scan_device_result_action" events on the
 * Across flow are listed once per address, and tapping a row connects to that device. A
 * "ble_connect_status_action" event of type 0 sets RESULT_OK and closes the screen; types 1 and 2
 * only show a toast.
 */
package cc.dordenix.chirp.l735.activity;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.adapter.HandleBleScanAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class HandScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    private Disposable scanDisposable;
    /**
     * The adapter is built on this list, and onItemClick indexes into it by row position. Entries
     * are only appended, never removed, so positions stay stable.
     */
    private final List<BluetoothDevice> scanDeviceList = new ArrayList<>();
    private Disposable connectStatusDisposable;
    @Override
    public int getLayoutId() {
        return R.layout.act_handle_san;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(view -> finish());
        // Rescan starts another scan without clearing the list. Devices already shown stay, and
        // new ones are still de-duplicated by address.
        findViewById(R.id.rescan).setOnClickListener(view -> GamepadBleL735.get().starScan());
        ListView listView = findViewById(R.id.bl_list_view);
        HandleBleScanAdapter scanAdapter = new HandleBleScanAdapter(HandScanActivity.this,scanDeviceList);
        listView.setAdapter(scanAdapter);
        listView.setOnItemClickListener(this);
        // 监听扫描到的蓝牙设备
        scanDisposable = Across.get().toFlow().filter(carry -> "ble_scan_device_result_action".equals(carry.getSeparate())).subscribe(carry -> {
            BluetoothDevice device = carry.getEvent().getBluetoothDevice();
                // 已经存在 不添加了
                int count = 0;
                List<BluetoothDevice> lists = scanAdapter.getData();
                for(int i= 0 ;i<lists.size();i++){
                    if(device.getAddress().equals(lists.get(i).getAddress())){
                        count ++;
                    }
                }
                if(count == 0){
                    scanDeviceList.add(device);
                    scanAdapter.setData(scanDeviceList);
                    scanAdapter.notifyDataSetChanged();
                }
        });
        // 进入页面的时候断开蓝牙连接
        GamepadBleL735.get().disConnectDevice();
        // 开始扫描
        GamepadBleL735.get().starScan();
        // Handled on the main thread because toasts, hideLoading and finish touch the UI.
        connectStatusDisposable = Across.get().toFlow().filter(carry -> {
            String separate = carry.getSeparate();
            return "ble_connect_status_action".equals(separate);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            Event event = carry.getEvent();
            // Ends the loading state started in onItemClick for every status type, including types
            // with no case below.
            hideLoading();
            switch (event.getType()) {
                case 0:
                    showToast(R.string.bluetooth_connection_successful);
                    // RESULT_OK makes DeviceDetailActivity refresh through its launcher callback
                    // once this screen finishes.
                    HandScanActivity.this.setResult(Activity.RESULT_OK, new Intent());
                    finish();
                    break;
                case 1:
                    showToast(R.string.bluetooth_connection_failed);
                    break;
                case 2:
                    showToast(R.string.bluetooth_connection_timeout);
                    break;
            }
        });
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The loading indicator stays until a connect-status event arrives.
        showLoading();
        GamepadBleL735.get().connectDevice(scanDeviceList.get(position).getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposes both subscriptions so no further scan or status events reach this finished
        // screen.
        connectStatusDisposable.dispose();
        scanDisposable.dispose();
    }
}
