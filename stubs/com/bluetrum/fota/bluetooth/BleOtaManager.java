// Stand-in for Bluetrum's BLE FOTA manager (com.bluetrum.fota): see OtaManager. Ready after init() when it has a device.
package com.bluetrum.fota.bluetooth;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

public class BleOtaManager extends OtaManager {

    private final BluetoothDevice device;

    public BleOtaManager(Context context, BluetoothDevice device, OtaManager.EventListener listener) {
        super(listener);
        this.device = device;
    }

    @Override
    public void init() {
        if (device != null) {
            ready();
        }
    }
}
