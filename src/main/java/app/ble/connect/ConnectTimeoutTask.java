/*
 * Fires when a connect outlasts the scheduled timeout: it tells the listener, closes the newest
 * pending gatt, and clears any queued timeout or retry.
 */
package app.ble.connect;

public class ConnectTimeoutTask implements Runnable {
    public final BleManager manager;

    public ConnectTimeoutTask(BleManager manager) {
        this.manager = manager;
    }

    @Override
    public void run() {
        if (manager.listener != null)
            manager.listener.connectionTimeOut(manager.device);
        if (manager.connectingGatts.size() > 0)
            manager.closeGatt(manager.connectingGatts.get(manager.connectingGatts.size() - 1));
        // Also cancels retryTask, so a timeout ends the attempt instead of retrying again.
        manager.cancelTimeouts();
    }
}
