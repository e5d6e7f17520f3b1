/*
 * Runs one keep-alive step for a PollState. When the owner is active and BleManager reports a
 * connection, it queues one command frame. It then reschedules through the owner whatever
 * happened.
 */
package app.ble.connect;

import app.ble.common.FeatureFlags;

public class PollTask implements Runnable {
    public final PollState owner;

    public PollTask(PollState sender) {
        owner = sender;
    }

    @Override
    public void run() {
        if (owner.active && BleManager.getInstance().isConnected()) {
            // Product type 2 gets a config command built from priorityLevel; other types get a
            // mode command.
            if (BleManager.getInstance().deviceBean.productType == 2) {
                BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildConfigCommand(owner.priorityLevel));
            } else {
                if (FeatureFlags.instance == null) {
                    FeatureFlags.createInstance();
                }
                if (FeatureFlags.instance.isEnabled()) {
                    BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildModeCommand(owner.keepAliveMode));
                } else {
                    // With the flag off, keepAliveMode is reset, so later runs also send mode 0.
                    owner.keepAliveMode = 0;
                    BleManager.getInstance().enqueueWrite(PacketBuilder.getInstance().buildModeCommand(0));
                }
            }
        }
        owner.scheduleKeepAlive();
    }
}
