package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * 换键相关的数据回调监听
 */
public interface OnReadDataListener {
    /**
     * 接收到换键列表
     * @param mixKeyCodeList 换键后的键码列表
     */
    public void receiveDeviceAfterKeyChangeList(ArrayList<Integer> mixKeyCodeList);

    /**
     * 接收到被更换键码的列表
     * @param keyList 被更换键码列表
     */
    public void receiveDeviceBeforeKeyChangeList(ArrayList<Integer> keyList);

    /** 接收到马达的数据回调
     * @param motorDataString 马达数据
     */
    public void receiveDeviceMotorData(String motorDataString);

    /** 接收到灯光的数据回调
     * @param lightDataString 灯光数据
     */
    public void receiveDeviceLamplightData(String lightDataString);

    /** 接收到摇杆数据回调
     * @param rockerDataString 摇杆数据
     */
    public void receiveDeviceRockerData(String rockerDataString);

    /** 接收到扳机数据回调
     * @param triggerDataString 扳机数据
     */
    public void receiveDeviceTriggerData(String triggerDataString);

    /** 接收到连发数据的回调
     * @param turboList1 连发键码列表1
     * @param turboList2 连发键码列表2
     * @param turboGear 连发档位
     */
    public void receiveDeviceTurboData(ArrayList<Integer> turboList1, ArrayList<Integer> turboList2, int turboGear);

    /** 接收到支持连发的列表
     * @param KeyCodeList1 支持连发的键码列表1
     * @param KeyCodeList2 支持连发的键码列表2
     */
    public void receiveDeviceSupportTurboList(ArrayList<Integer> KeyCodeList1, ArrayList<Integer> KeyCodeList2);

    /** 接收到支持宏的列表
     * @param keyCodeList 支持宏的键码列表
     */
    public void receiveDeviceSupportMacroList(ArrayList<Integer> keyCodeList);

    /** 接收到宏数据
     * @param macroDataString 宏数据
     */
    public void receiveDeviceMacroData(String macroDataString);
}
