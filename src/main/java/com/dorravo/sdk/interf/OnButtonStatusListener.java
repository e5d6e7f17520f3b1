package com.dorravo.sdk.interf;

import java.util.ArrayList;

/**
 * 按钮被按下的回调监听
 */
public interface OnButtonStatusListener {
    /**
     * 监听到的键键码回调
     * @param keyCodeList 上报键码列表
     */
    public void receiveCKDeviceIssuedKey(ArrayList<Integer> keyCodeList);
}
