package com.nordevia.ota.sdk.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import java.util.UUID;

/**
 * The L735 GATT layout and the write of a command to it.
 */
public class BleUtils {

    /** L735 service: the settings protocol (0x50/0xd0) and the firmware frames (0x21) share it */
    public static final UUID SERVICE_UUID = UUID.fromString("a9cc0001-e495-4b85-8dd4-73298a6ba834");
    /** commands to the pad */
    public static final UUID WRITE_UUID = UUID.fromString("a9cc0002-e495-4b85-8dd4-73298a6ba834");
    /** replies of the pad, as notifications */
    public static final UUID NOTIFY_UUID = UUID.fromString("a9cc0003-e495-4b85-8dd4-73298a6ba834");
    /** Client Characteristic Configuration descriptor */
    public static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public static boolean sendOTACommand(BluetoothGatt gatt, String hex, boolean withResponse) {
        BluetoothGattCharacteristic characteristic = getWriteCharacteristic(gatt);
        if (characteristic == null) {
            return false;
        }
        characteristic.setWriteType(withResponse ? BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
                : BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        characteristic.setValue(HexString.parseHexString(hex));
        return gatt.writeCharacteristic(characteristic);
    }

    public static boolean checkIsOTA(BluetoothGatt gatt) {
        return getWriteCharacteristic(gatt) != null;
    }

    private static BluetoothGattCharacteristic getWriteCharacteristic(BluetoothGatt gatt) {
        BluetoothGattService service = gatt == null ? null : gatt.getService(SERVICE_UUID);
        return service == null ? null : service.getCharacteristic(WRITE_UUID);
    }
}
