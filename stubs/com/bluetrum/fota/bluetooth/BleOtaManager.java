// Stand-in for Bluetrum's BLE FOTA manager (com.bluetrum.fota): see OtaManager. init() opens a GATT link to the
// device and is ready once the device offers the firmware service (SERVICE_UUID); each block is written to its
// characteristic DATA_UUID, and the device answers on it with [status, bytes taken so far (4 bytes, big-endian)],
// status 0 when it took the block, else its error code.
package com.bluetrum.fota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import java.nio.ByteBuffer;
import java.util.UUID;

public class BleOtaManager extends OtaManager {

    public static final UUID SERVICE_UUID = UUID.fromString("0000fe70-0000-1000-8000-00805f9b34fb");
    public static final UUID DATA_UUID = UUID.fromString("0000fe71-0000-1000-8000-00805f9b34fb");

    private final Context context;
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic data;

    public BleOtaManager(Context context, BluetoothDevice device, OtaManager.EventListener listener) {
        super(listener);
        this.context = context;
        this.device = device;
    }

    @Override
    public void init() {
        if (device != null) {
            gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        g.discoverServices();
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt g, int status) {
                    BluetoothGattService service = g.getService(SERVICE_UUID);
                    data = service == null ? null : service.getCharacteristic(DATA_UUID);
                    if (data != null) {
                        g.setCharacteristicNotification(data, true);
                        ready();
                    }
                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
                    ByteBuffer answer = ByteBuffer.wrap(value);
                    byte status = answer.get();
                    int count = answer.getInt();
                    handler.post(() -> {
                        if (status == 0) {
                            taken(count);
                        } else {
                            refused(status);
                        }
                    });
                }
            });
        }
    }

    @Override
    protected void send(byte[] block) {
        gatt.writeCharacteristic(data, block, BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
    }

    @Override
    public void release() {
        super.release();
        if (gatt != null) {
            gatt.close();
        }
    }
}
