/*
 * Turns Android GATT events into BleManager's connection life cycle. A connected state starts
 * service discovery and the connect timeout. A disconnect or failed status goes to
 * BleManager.handleConnectFailure. A successful discovery stores the gatt in gattMap, reports
 * success, enables notifications and starts the write loop. Each incoming notification is decoded
 * by PacketBuilder and passed to DeviceResponseHandler, and its third byte clears the matching
 * request that WriteTask left in manager.responses.
 */
package app.ble.connect;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.dorravo.sdk.util.common.BleUtils;

import java.util.UUID;

/**
 * BLE回调类
 */
public class BleGattCallback extends BluetoothGattCallback {
    /**
     * Shared manager whose maps, queues and handler these callbacks read and change.
     */
    public final BleManager manager;

    public BleGattCallback(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicRead(gatt, characteristic, status);
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        byte[] value = characteristic.getValue();
        byte[] decodePacket = PacketBuilder.getInstance().decodePacket(value);
        DeviceResponseHandler.getInstance().onPacketReceived(decodePacket);
        // The third decoded byte is the same key WriteTask used (data[2]), so the answered request
        // leaves the pending map.
        manager.responses.remove(decodePacket[2]);
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        // Connected and disconnected states are checked before status, so a failing status
        // reported with one of those states never reaches the last branch.
        if (gatt != null && newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
            manager.scheduleConnectTimeout();
        } else if (gatt != null && newState == BluetoothProfile.STATE_DISCONNECTED) {
            // A disconnect from a gatt of another address is only closed, so it cannot start a
            // retry for the current device.
            if (!gatt.getDevice().getAddress().equals(manager.device.getAddress())) {
                //不是当前设备的gatt，直接关闭
                manager.closeDevice(gatt, gatt.getDevice());
                return;
            }
            BleManager.handleConnectFailure(manager, gatt);
        } else if (status != BluetoothGatt.GATT_SUCCESS) {
            BleManager.handleConnectFailure(manager, gatt);
        }
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        if (status != BluetoothGatt.GATT_SUCCESS) {
            BleManager.handleConnectFailure(manager, gatt);
            return;
        }
        // The timeout and retry are cancelled before success is reported, so ConnectTimeoutTask
        // cannot fire on a working link.
        manager.cancelTimeouts();
        // Entering gattMap is what makes isConnected and isAddressConnected return true for this
        // address.
        manager.gattMap.put(manager.deviceBean.address, gatt);
        if (null != manager.listener) {
            manager.listener.connectionSucceeded(manager.device);
        }
        // Walks manager.gatt rather than the gatt argument, so this relies on both being the same
        // object.
        for (BluetoothGattService gattService : manager.gatt.getServices()) {
            for (BluetoothGattCharacteristic gattCharacteristic : gattService.getCharacteristics()) {
                if (BleUtils.getInstance().getSERVER_UUID_COMMUNICATION().equalsIgnoreCase(gattService.getUuid().toString()) //服务
                        && BleUtils.getInstance().getCHARACTERISTIC_UUID_READ().equalsIgnoreCase(gattCharacteristic.getUuid().toString())) {//特征
                    // setCharacteristicNotification only enables delivery locally, and the
                    // descriptor write is what asks the device to send notifications.
                    if (manager.gatt != null && manager.gatt.setCharacteristicNotification(gattCharacteristic, true)) {
                        BluetoothGattDescriptor descriptor = gattCharacteristic.getDescriptor(UUID.fromString(BleUtils.getInstance().getCLIENT_CHARACTERISTIC_CONFIG()));
                        if (descriptor != null) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            manager.gatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }
        PollState.getInstance().resetAll();
        // After 50 ms on a separate thread, this starts the write loop and queues the name and
        // info queries; from then on WriteTask keeps reposting itself.
        new Thread(() -> {
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            BleManager.scheduleWrite(manager);
            BleUtils.getInstance().readDeviceName();  //查询设备名称
            BleUtils.getInstance().readDeviceInfo();  //读取设备信息
        }).start();
    }
}
