/*
 * Sends the head of BleManager's write queue through the write characteristic, one command per
 * run, and then reposts itself after 20 ms.
 */
package app.ble.connect;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.dorravo.sdk.util.common.BleUtils;

import java.util.UUID;

/**
 * 写数据类
 */
public class WriteTask implements Runnable {
    public final BleManager manager;

    public WriteTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        // With an empty queue or no connection nothing is sent, but the loop keeps running.
        if (manager.writeQueue.size() > 0) {
            if (manager.isConnected()) {
                byte[] data = manager.writeQueue.get(0);
                // 不足3字节的数据不发送
                if (data.length >= 3) {
                    // Recorded before the write, so the entry stays even when the write call
                    // returns false.
                    manager.responses.put(data[2], data);
                    if (manager.gatt != null) {
                        BluetoothGattService service = manager.gatt.getService(UUID.fromString(BleUtils.getInstance().getSERVER_UUID_COMMUNICATION()));
                        if (service != null) {
                            BluetoothGattCharacteristic gattCharacteristic = service.getCharacteristic(UUID.fromString(BleUtils.getInstance().getCHARACTERISTIC_UUID_WRITE()));
                            if (gattCharacteristic != null) {
                                gattCharacteristic.setValue(PacketBuilder.getInstance().encodePacket(data));
                                // Only an accepted write leaves the queue; a rejected one is sent
                                // again on the next run.
                                if (manager.gatt.writeCharacteristic(gattCharacteristic)) {
                                    if (manager.writeQueue.size() >= 1) {
                                        manager.writeQueue.remove(0);
                                    }
                                }
                            }
                        }
                    }
                } else {
                    manager.writeQueue.remove(0);
                }
            }
        }
        // Reposted on every run, so the loop never stops once started.
        BleManager.scheduleWrite(manager);
    }
}
