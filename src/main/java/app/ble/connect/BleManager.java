/*
 * Manages one BLE device connection at a time through a process-wide instance. connect() records
 * the target, starts the timeout and posts connectGatt on the handler, and BleGattCallback then
 * moves the gatt into gattMap after services are found. ConnectTimeoutTask, ConnectRetryTask and
 * WriteTask all run on the same handler and share the fields here. Outgoing commands wait in
 * writeQueue, and each one sent is remembered in responses until its reply arrives.
 */
package app.ble.connect;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.content.Context;
import android.os.Handler;
import android.util.ArrayMap;

import app.ble.util.BitStringUtil;
import app.device.DeviceBean;

import com.dorravo.sdk.interf.OnBleConnectListener;
import com.dorravo.sdk.util.common.BleUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

/**
 * BLE连接管理
 */
@SuppressLint("MissingPermission")
public class BleManager {
    public final String tag = "e";
    public static BleManager instance = null;
    public BluetoothAdapter adapter;
    public final Handler handler = new Handler();
    /**
     * Commands wait here in FIFO order, and WriteTask sends only index 0; the list is replaced,
     * not cleared, by resetQueues.
     */
    public ArrayList<byte[]> writeQueue;
    /**
     * Sent commands keyed by their third byte, so two pending commands with the same third byte
     * overwrite each other.
     */
    public HashMap<Byte, byte[]> responses;
    /**
     * Holds a gatt only once services are discovered, so presence here means connected.
     */
    public final ArrayMap<String, BluetoothGatt> gattMap = new ArrayMap<>();
    public String lastAddress = "";
    public Context context;
    public DeviceBean deviceBean; // 连接的设备

    public BluetoothDevice device;// 连接的设备
    /**
     * Gatts whose connect is started but not finished; the timeout and an address switch close the
     * last one added.
     */
    public final ArrayList<BluetoothGatt> connectingGatts = new ArrayList<>();
    public Runnable connectTimeoutTask = new ConnectTimeoutTask(this);
    public Runnable retryTask = new ConnectRetryTask(this);
    public final BluetoothGattCallback gattCallback = new BleGattCallback(this);
    public final Runnable writeTask = new WriteTask(this);
    public OnBleConnectListener listener;
    /**
     * Gatt from the latest connectGatt call, or the cached one when connect reuses gattMap.
     */
    public BluetoothGatt gatt;

    //连接失败
    public static void handleConnectFailure(BleManager manager, BluetoothGatt gatt) {
        manager.removeGatt(gatt);
        if (manager.isAddressConnected(manager.device.getAddress())) {
            if (manager.isAddressConnected(manager.device.getAddress())) {
                manager.deviceBean = new DeviceBean();
            }
            manager.closeDevice(gatt, manager.device);
        } else {
            if (gatt != null) {
                gatt.close();
            }
            manager.cancelRetry();
            manager.handler.postDelayed(manager.retryTask, 100);
        }
    }

    public final void cancelTimeouts() {
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
    }

    public BleManager() {
        resetQueues();
        deviceBean = new DeviceBean();
    }

    /**
     * Only creation is synchronized, and getInstance reads the field without a lock before calling
     * it.
     */
    public static synchronized void createInstance() {
        if (instance == null) {
            instance = new BleManager();
        }
    }

    public static BleManager getInstance() {
        if (instance == null) {
            createInstance();
        }
        return instance;
    }

    /**
     * Posts without removing earlier posts, so each call adds one more pending WriteTask run.
     */
    public static void scheduleWrite(BleManager manager) {
        manager.handler.postDelayed(manager.writeTask, 20);
    }

    public void enqueueWrite(byte[] data) {
        // Removing and reposting means a burst of enqueues pushes the next send 20 ms past the
        // last one; null data is dropped.
        handler.removeCallbacks(writeTask);
        handler.postDelayed(writeTask, 20);
        if (writeQueue != null && data != null) {
            writeQueue.add(data);
        }
    }

    /**
     * 移除指定指令
     *
     * @param cmd 指令首字节
     */
    public void removeQueuedWrites(int cmd) {
        if (writeQueue.size() > 0) {
            // Runs from the end so that a removal does not shift entries not yet checked. The
            // first byte is read unsigned, so a byte 0xA1 matches cmd 161.
            for (int i = writeQueue.size() - 1; i >= 0; i--) {
                if (cmd == (writeQueue.get(i)[0] & 0xFF)) {
                    writeQueue.remove(i);
                }
            }
        }
    }

    /**
     * 连接
     *
     * @param context   上下文
     * @param device    远程设备
     * @param autoRetry 是否重试
     */
    public synchronized int connect(Context context, BluetoothDevice device, boolean autoRetry) {
        if (autoRetry) {
            this.context = context;
            cancelTimeouts();
            // When the address changes and the old one never connected, its newest pending gatt is
            // closed so two attempts do not overlap.
            if (!(lastAddress.equals(device.getAddress())) && !BitStringUtil.isEmpty(lastAddress)) {
                if (!isAddressConnected(lastAddress)) {
                    if ((connectingGatts.size() > 0)) {
                        closeGatt(connectingGatts.get((connectingGatts.size() - 1)));
                    }
                }
            }
        }
        if (adapter == null)
            adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null)
            return -1;
        if (device == null)
            return -2;
        if (device.getAddress() == null)
            return -3;
        // Pending writes and responses of the previous device are dropped before any new attempt.
        resetQueues();
        if (deviceBean == null) {
            return -4;
        }
        this.device = adapter.getRemoteDevice(device.getAddress()); //连接的设备
        this.deviceBean = new DeviceBean();//连接设备的基础信息
        deviceBean.deviceName = device.getName();
        deviceBean.address = device.getAddress();

        //开始连接超时计时
        if (autoRetry)
            scheduleConnectTimeout();

        // A cached gatt is not reconnected, and rediscovering its services runs
        // onServicesDiscovered again, which reports success.
        if (gattMap.get(device.getAddress()) != null) {
            //保存的gatt对象
            gatt = gattMap.get(device.getAddress());
            Objects.requireNonNull(gattMap.get(device.getAddress())).discoverServices();
            return -5;
        }
        if (!BitStringUtil.isEmpty(lastAddress) && lastAddress.equals(device.getAddress())) {
            if (connectingGatts.size() > 0) {
                for (BluetoothGatt gatt : connectingGatts) {
                    if (gatt.getDevice().getAddress().equals(device.getAddress())) {
                        return -6;
                    }
                }
            }
        }
        int interval = 0;
        // Addresses starting with the switch prefix wait 50 ms before connectGatt, and others are
        // posted with no delay.
        if (device.getAddress().startsWith(BleUtils.getInstance().getSwitchAddress()))
            interval = 50;
        handler.postDelayed(() -> {
            final BluetoothGatt connectedGatt;
            // Runs later on the handler, so 0 is returned before the gatt exists; autoConnect
            // false makes this a direct, one-shot LE connect.
            connectedGatt = this.gatt = this.device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
            if (gattMap.get(this.device.getAddress()) == null)
                connectingGatts.add(connectedGatt);
        }, interval);
        // Set before the gatt exists, so a repeat call can match it while connectGatt is still
        // pending.
        lastAddress = device.getAddress();
        return 0;
    }

    public void disconnect(BluetoothDevice device) {
        if (device != null) {
            // Only disconnects; closing and retry happen when the callback sees the disconnected
            // state.
            if (gattMap.get(device.getAddress()) != null) {
                gattMap.get(device.getAddress()).disconnect();
            }
        }
    }

    /**
     * 关闭 连接设备
     */
    public final void closeDevice(BluetoothGatt gatt, BluetoothDevice device) {
        // The listener hears connectionFailed only when the device was in gattMap, and PollState
        // is deactivated only then.
        if (gattMap.get(device.getAddress()) != null) {
            gattMap.remove(gatt.getDevice().getAddress());
            if (listener != null) {
                PollState.getInstance().active = false;
                listener.connectionFailed(device);
            }
        }
        if (gatt != null) {
            try {
                // 通过反射调用隐藏的 refresh 方法刷新缓存
                Method refresh = BluetoothGatt.class.getMethod("refresh");
                if (refresh != null) {
                    refresh.setAccessible(true);
                    refresh.invoke(gatt);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                gatt.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            removeGatt(gatt);
        }
    }

    public final void closeGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        gatt.disconnect();
        gatt.close();
        removeGatt(gatt);
    }

    /**
     * 判断当前连接设备的地址是否正在连接
     *
     * @param address 设备的硬件地址
     * @return true connected false disconnected
     */
    public boolean isAddressConnected(String address) {
        // An empty address never counts as connected.
        if (BitStringUtil.isEmpty(address)) {
            return false;
        }
        return gattMap.get(address) != null;
    }

    public final void removeGatt(BluetoothGatt gatt) {
        if (gatt == null) {
            return;
        }
        connectingGatts.remove(gatt);
    }

    public boolean isConnected() {
        if (device == null) {
            return false;
        }
        return gattMap.get(device.getAddress()) != null;
    }

    public void resetQueues() {
        // New lists replace the old ones, so a reference taken earlier through getResponses keeps
        // the old map.
        writeQueue = new ArrayList<>();
        responses = new HashMap<>();
    }

    public HashMap<Byte, byte[]> getResponses() {
        return responses;
    }

    public DeviceBean getDeviceBean() {
        return deviceBean;
    }

    public final void cancelRetry() {
        if (retryTask != null) {
            handler.removeCallbacks(retryTask);
        }
    }

    public final void scheduleConnectTimeout() {
        // Removes any pending timeout first, so only one timeout is ever queued.
        if (connectTimeoutTask != null) {
            handler.removeCallbacks(connectTimeoutTask);
        }
        handler.postDelayed(connectTimeoutTask, BleUtils.getInstance().getConnectTimeOut_time());
    }

}
