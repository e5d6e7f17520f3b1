package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * 设备的基本信息回调监听
 */
public interface OnReadBasicInfoListener {
    /**
     * 接收到设备名称的回调
     * @param name 设备名称
     */
    public void receiveDeviceName(String name);

    /**
     * 接收到设备信息的回调
     * @param versionName 版本名称
     * @param versionStatus 版本状态 (Debug, Release)
     * @param versionCode 版本号
     * @param pid 设备的PID数值
     */
    public void receiveDeviceInfo(String versionName, String versionStatus, String versionCode, int pid);

    /**
     * 接收到设备电量的回调
     * @param battery 电量数值
     */
    public void receiveDeviceBattery(int battery);

    /**
     * 接收到 CK 设备清除了用户数据的回调
     */
    public void receiveCKDeviceResetFactorySuccess();

    /**
     * 接收到 CK 设备传感器校准的回调
     * @param count 传感器校准返回的数值
     */
    public void receiveCKDeviceSensorCalibrationKey(int count);

    /**
     * 接收到设备哪些物理键支持换键的回调
     * @param keyCodeList 可换键装置列表
     */
    public void receiveDeviceAllKeyList(ArrayList<Integer> keyCodeList);

}
