/*
 * Posted by handleConnectFailure; it reconnects the stored device with autoRetry false.
 */
package app.ble.connect;

/**
 * 连接重试类
 */
public class ConnectRetryTask implements Runnable {
    public final BleManager manager;

    public ConnectRetryTask(BleManager manager) {

        this.manager = manager;
    }

    @Override
    public void run() {
        manager.connect(manager.context, manager.device, false);
    }
}
