package com.dorravo.sdk.interf;

/**
 * 设备的功能写入回调的监听
 */
public interface OnWriteDataListener {
    /**
     * 接收到设备完成写入操作的回调
     * @param StateIndex 操作状态码 (0x00:成功)
     */
    public void writeDeviceFunctionDataSuccess(int StateIndex);
}
