/*
 * Lists every event an app using this SDK must handle for a pad: connection state and scan
 * results, error codes and raw data, the steps of a firmware update with its device info,
 * progress, CRC check and result, and replies to reads of settings such as keys, triggers, lights,
 * motors, sticks, turbo and macros. Settings arrive either as parsed ints and lists or as strings,
 * depending on the method.
 */
package com.nordevia.ota.sdk.ble;

import android.bluetooth.BluetoothDevice;

import java.util.List;

/**
 * Events of the L735/M735 pads, as OTAUtils reports them to the app.
 */
public interface OTACallBack {

    void onConnected(boolean isConnected);

    /**
     * Same arguments as OTAUtilsCallBack.onDeviceSearch, which BleScanner feeds.
     */
    void onDeviceSearch(BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord);

    void onError(int code);

    void onReceive(byte[] data);

    /**
     * The date comes as three separate strings; receiveErrType is a boxed Boolean, so an
     * implementation must allow for null here and in the other methods that take it.
     */
    void onReceiveDeviceInfO(String yearDate, String monthDate, String dayDate, String version, String customerCode, Boolean receiveErrType);

    void onOTASuccess(boolean isSuccess, Boolean receiveErrType);

    void OTAProgress(float progress, Boolean receiveErrType);

    void onCRCSuccess(boolean isSuccess, Boolean receiveErrType);

    void receiveDevInfo(String vid, String pid, String version, int model);

    void receiveDevName(String devName);

    void onReceiveDevicePower(int devPower, Boolean receiveErrType);

    void receiveDevBattery(int battery);

    void receiveDevFertureJson(String json);

    void receiveDevRestoreFactory(int status);

    void receiveEnterSensorCalibration(List<Integer> keyList);

    void receiveDevAllKeyList(List<Integer> keyList);

    void receiveDevTiggerData(String tiggerData);

    void receiveDevLamplightData(String lamplightData);

    void receiveDevMotorData(String motorData);

    void receiveDevBeforeKeyChangeList(List<Integer> beforeList);

    void receiveDevAfterKeyChangeList(List<Integer> afterList);

    void receiveEnterDevTestLevelModelType(int model);

    /**
     * Thirteen ints matched only by position, so both sides must keep the parameter order.
     */
    void receiveTestModelValue(int keyValue, int key2Value, int key3Value, int LXValue, int LYValue,
                               int RXValue, int RYValue, int LTValue, int RTValue, int Raw_LXValue,
                               int Raw_LYValue, int Raw_RXValue, int Raw_RYValue);

    void receiveDevSupportTurboList(List<Integer> manualList, List<Integer> autoList);

    /**
     * Unlike receiveDevSupportTurboList, which takes only the two lists, this also carries a speed
     * in ms.
     */
    void receiveReadDevTurboData(List<Integer> manualList, List<Integer> autoList, int turboSpeedMs);

    void receiveReadDevRockerData(int leftRockerMidpointDeadZone, int leftRockerEdgeDeadZone, int leftRockerXReverse,
                                  int leftRockerYReverse, int leftRockerExchange, int rightRockerMidpointDeadZone,
                                  int rightRockerEdgeDeadZone, int rightRockerXReverse, int rightRockerYReverse,
                                  int leftRockerXS1, int leftRockerYS1, int leftRockerXS2, int leftRockerYS2,
                                  int rightRockerXS1, int rightRockerYS1, int rightRockerXS2, int rightRockerYS2);

    void receiveDevSupportMacroList(List<Integer> macroList);

    void receivereadDevSupportStepList(List<Integer> stepList);

    void receiveReadDevMacroData(String macroData);

    void receiveWriteDevDataType(int menuType);
}
