package com.nordevia.ota.sdk.ble;

import android.bluetooth.BluetoothDevice;

/**
 * What the scanner and the GATT callback hand on to OTAUtils.
 */
public interface OTAUtilsCallBack {

    void onDeviceSearch(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

    void onConnectChange(boolean isConnect);

    void onReviceData(byte[] data);

    void onError(int code);
}
