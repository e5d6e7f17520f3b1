/*
 * Runs an unfiltered LE scan and passes each result, with its device, RSSI and raw advertising
 * record, to the callback given at construction; stopScanDevice ends it with the same callback
 * object.
 */
package com.nordevia.ota.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

/**
 * LE scan; every result goes to OTAUtilsCallBack.onDeviceSearch.
 */
public class BleScanner {

    private final Context mContext;

    private final OTAUtilsCallBack mCallBack;

    private BluetoothLeScanner mScanner;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            // The record is null when the result carries none, so the callback must accept a null
            // array.
            byte[] scanRecord = result.getScanRecord() == null ? null : result.getScanRecord().getBytes();
            mCallBack.onDeviceSearch(result.getDevice(), result.getRssi(), scanRecord);
        }
    };

    public BleScanner(Context context, OTAUtilsCallBack callBack) {
        this.mContext = context;
        this.mCallBack = callBack;
    }

    public void scanDevice() {
        BluetoothAdapter adapter = ((BluetoothManager) mContext.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE))
                .getAdapter();
        // No adapter, or an adapter that gives no LE scanner as when Bluetooth is off, means no
        // scan and no error.
        mScanner = adapter == null ? null : adapter.getBluetoothLeScanner();
        if (mScanner != null) {
            mScanner.startScan(mScanCallback);
        }
    }

    public void stopScanDevice() {
        // A stop before any scan, or after a start that found no scanner, does nothing.
        if (mScanner != null) {
            mScanner.stopScan(mScanCallback);
        }
    }
}
