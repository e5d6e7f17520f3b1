package com.dorravo.sdk.interf;

/**
 * 设备进行 Ota 操作时获取设备 GUID 时的回调监听
 */
public interface OnReadOtaGuidListener {
    /**
     * 接收到设备 GUID 的回调
     * @param GUID 设备的 GUID 的16进制字符串, 大端模式
     */
    public void receiveCKDeviceGuid(String GUID);
}
