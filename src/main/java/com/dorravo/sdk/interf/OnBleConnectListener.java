package com.dorravo.sdk.interf;

import android.bluetooth.BluetoothDevice;

/**
 * 蓝牙连接的回调监听
 */
public interface OnBleConnectListener {
    /**
     * 连接成功的回调
     * @param device 已连接的设备
     */
    public void connectionSucceeded(BluetoothDevice device);

    /**
     * 连接失败的回调
     * @param device 未连接的设备
     */
    public void connectionFailed(BluetoothDevice device);

    /**
     * 连接超时的回调
     * @param device 超时的设备
     */
    public void connectionTimeOut(BluetoothDevice device);
}
