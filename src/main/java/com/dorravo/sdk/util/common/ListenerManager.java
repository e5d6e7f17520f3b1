/*
 * Passes the app's listeners to the singletons that hold them: the connection listener goes on
 * BleManager, and the other six go on fields of DeviceResponseHandler. Each setter assigns a
 * single field, so a new listener replaces the previous one of its kind, and passing null stores
 * null. Apart from its lazily created singleton, the class keeps no state of its own.
 */
package com.dorravo.sdk.util.common;

import app.ble.connect.BleManager;
import app.ble.connect.DeviceResponseHandler;

import com.dorravo.sdk.interf.OnBleConnectListener;
import com.dorravo.sdk.interf.OnButtonStatusListener;
import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.interf.OnReadDataListener;
import com.dorravo.sdk.interf.OnReadFeatureListener;
import com.dorravo.sdk.interf.OnReadOtaGuidListener;
import com.dorravo.sdk.interf.OnWriteDataListener;

/**
 * 监听管理类
 */
public class ListenerManager {
    // 单例对象
    public static volatile ListenerManager instance;

    /**
     * 蓝牙公共方法对外暴露 -----------------------------------------------------------------------------------------
     */
    // 设置连接结果的监听器
    public void setOnBleConnectListener(OnBleConnectListener listener) {
        // This is the only setter here that targets BleManager rather than DeviceResponseHandler.
        BleManager.getInstance().listener = listener;
    }

    // 设置监听按钮点击的监听器
    public void setOnButtonStatusListener(OnButtonStatusListener listener) {
        DeviceResponseHandler.getInstance().buttonStatusListener = listener;
    }

    // 读取数据的监听器
    public void setOnChangeKeyReadDataListener(OnReadDataListener listener) {
        DeviceResponseHandler.getInstance().dataListener = listener;
    }

    // 读取设备功能的监听器
    public void setOnChangeKeyReadFeatureListener(OnReadFeatureListener listener) {
        DeviceResponseHandler.getInstance().featureListener = listener;
    }

    // 读取设备 Ota Guid 的监听器
    public void setOnChangeKeyReadOtaGuidListener(OnReadOtaGuidListener listener) {
        DeviceResponseHandler.getInstance().otaGuidListener = listener;
    }

    // 写入数据后返回的监听器
    public void setOnChangeKeyWriteDataListener(OnWriteDataListener listener) {
        DeviceResponseHandler.getInstance().writeListener = listener;
    }

    // 读取设备基本信息的监听器
    public void setOnReadBasicInfoListener(OnReadBasicInfoListener listener) {
        DeviceResponseHandler.getInstance().basicInfoListener = listener;
    }

    // 获取单例
    public static ListenerManager getInstance() {
        // Double-checked locking on the volatile field: after creation, callers skip the lock, and
        // the second check under the lock stops two threads from each creating an instance.
        if (instance == null) {
            synchronized (ListenerManager.class) {
                if (instance == null) {
                    instance = new ListenerManager();
                }
            }
        }
        return instance;
    }
}
