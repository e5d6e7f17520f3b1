package com.dorravo.sdk.interf;

/**
 * 设备支持功能的回调监听
 */
public interface OnReadFeatureListener {
    /**
     * 接收到设备支持的哪些功能的回调
     * @param featureString 功能字符串
     */
    public void receiveCKDeviceFeature(String featureString);
}
