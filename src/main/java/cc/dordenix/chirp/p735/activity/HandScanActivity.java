/*
 * Lists nearby gamepads found by a Bluetooth scan and connects to the one the user taps. Scan
 * results and connection status both arrive as events on the Across bus. On opening, the screen
 * drops any current connection and starts a new scan. A successful connection sets RESULT_OK and
 * closes the screen so the caller can refresh, while failure and timeout only show a toast so the
 * user can pick again.
 */
package cc.dordenix.chirp.p735.activity;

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
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.adapter.HandleBleScanAdapter;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class HandScanActivity extends BaseActivity implements AdapterView.OnItemClickListener {
    /**
     * Backing list shared with the adapter; the positions clicked in the list view index into it.
     */
    private final List<BluetoothDevice> scanDeviceList = new ArrayList<>();
    private Disposable connectStatusDisposable;
    private Disposable scanDisposable;


    @Override
    public int getLayoutId() {
        return R.layout.act_handle_san;
    }

    @Override
    public void initData() {

        findViewById(R.id.back).setOnClickListener(v -> finish());
        findViewById(R.id.rescan).setOnClickListener(v -> {
            GamepadBle.get().startScan();
        });

        ListView listView = findViewById(R.id.bl_list_view);
        HandleBleScanAdapter handleBleScanAdapter = new HandleBleScanAdapter(this, scanDeviceList);
        listView.setAdapter(handleBleScanAdapter);
        listView.setOnItemClickListener(this);

        // Scan results are checked by address, so repeated advertisements, or a second scan
        // started by the rescan button, add each device only once. For example, two results with
        // the same address leave a single row.
        scanDisposable = Across.get().toFlow()
                .filter(carry -> "ble_scan_device_result_action".equals(carry.getSeparate()))
                .subscribe(carry -> {
                    BluetoothDevice device = carry.getEvent().getBluetoothDevice();

                    // skip devices whose address is already listed
                    List<BluetoothDevice> list = handleBleScanAdapter.getData();
                    int count = 0;
                    for(int i = 0; i < list.size(); i++) {
                        if(device.getAddress().equals(list.get(i).getAddress())) {
                            count ++;
                        }
                    }
                    if(count != 0) return;

                    scanDeviceList.add(device);
                    handleBleScanAdapter.setData(scanDeviceList);
                    handleBleScanAdapter.notifyDataSetChanged();
        });

        GamepadBle.get().disConnect();
        // Both subscriptions on the bus are set up around the scan start: scan results are
        // subscribed above, so no early results are lost.
        GamepadBle.get().startScan();

        // Every status event hides the loading indicator shown by onItemClick. Type 0 means
        // success, 1 failure and 2 timeout; any other type only hides the indicator.
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
            Event event = carry.getEvent();
            hideLoading();
            switch (event.getType()) {
                case 0:
                    showToast(R.string.bluetooth_connection_successful);
                    // RESULT_OK is the code the caller's launcher checks before it rebuilds its
                    // screen.
                    setResult(Activity.RESULT_OK, new Intent());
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
        // The loading indicator stays up until a connection status event arrives.
        showLoading();
        GamepadBle.get().connect(scanDeviceList.get(position).getAddress());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both bus subscriptions are ended here, so events no longer reach the views of a closed
        // screen.
        connectStatusDisposable.dispose();
        scanDisposable.dispose();
    }
}
