/*
 * Sets up the link step by step: on connect it discovers services, then enables notifications on
 * the notify characteristic by writing its client config descriptor. It reports the link as
 * connected only after that write succeeds. A disconnect reports false, plus ERROR_CONNECT when
 * the status was not success. A failed discovery, a missing service, characteristic or descriptor,
 * or a failed descriptor write reports ERROR_SERVICE. setOtaUtilsCallBack must run before the
 * first GATT event, since every handler calls the callback directly.
 */
package com.nordevia.ota.sdk.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.nordevia.ota.sdk.util.BleUtils;

/**
 * GATT callback of the L735 link: discovers the services, enables the notifications of the L735 notify
 * characteristic, then reports the link ready; every notification goes on as onReviceData.
 */
public class BleCallBack extends BluetoothGattCallback {

    public static final int ERROR_CONNECT = 1001;
    public static final int ERROR_SERVICE = 1002;

    private OTAUtilsCallBack otaUtilsCallBack;

    public void setOtaUtilsCallBack(OTAUtilsCallBack otaUtilsCallBack) {
        this.otaUtilsCallBack = otaUtilsCallBack;
    }

    public void setRetryTimes(int retryTimes) {
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            if (status != BluetoothGatt.GATT_SUCCESS) {
                otaUtilsCallBack.onError(ERROR_CONNECT);
            }
            otaUtilsCallBack.onConnectChange(false);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        BluetoothGattService service = gatt.getService(BleUtils.SERVICE_UUID);
        // Each lookup is null-guarded, so any missing piece falls through to the single error
        // branch below.
        BluetoothGattCharacteristic notify = service == null ? null : service.getCharacteristic(BleUtils.NOTIFY_UUID);
        BluetoothGattDescriptor descriptor = notify == null ? null : notify.getDescriptor(BleUtils.CLIENT_CONFIG_UUID);
        if (status != BluetoothGatt.GATT_SUCCESS || descriptor == null) {
            otaUtilsCallBack.onError(ERROR_SERVICE);
            return;
        }
        // Both steps are needed: the local enable lets Android deliver the notifications, and the
        // descriptor write asks the remote device to send them.
        gatt.setCharacteristicNotification(notify, true);
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
            otaUtilsCallBack.onConnectChange(true);
        } else {
            otaUtilsCallBack.onError(ERROR_SERVICE);
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        otaUtilsCallBack.onReviceData(characteristic.getValue());
    }
}
