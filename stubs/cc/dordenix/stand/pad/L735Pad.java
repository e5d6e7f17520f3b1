// Stand-in for the L735 gamepad (and, by its name, the M735): the device that com.nordevia.ota.sdk.OTAUtils talks to.
// It plays the pad under Robolectric's Bluetooth: found by LE scans under its name, it offers the L735 GATT service,
// answers each 0x50 request with its 0xd0 reply and takes firmware in the 0x21 frames (the new scheme: it answers
// getVersions with 0x84). It keeps the settings, macros and firmware it is sent; restore factory resets them.
package cc.dordenix.stand.pad;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;

import com.nordevia.ota.sdk.util.BleUtils;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

public class L735Pad {

    /** vendor and product id (027e: GamepadBleL735 shows it as 2003, an M735's 027f as 2004) */
    private static final int[] IDS = {0x04, 0x5e, 0x02, 0x7e};
    /** battery level in the pad's scale: 1-4 quarters, 5-8 the same while charging */
    private static final int BATTERY = 3;
    /** firmware build date: 20 25, month, day */
    private static final int[] BUILT = {20, 25, 6, 1};
    /** key layout mode */
    private static final int MODE = 2;
    /** keys it has (d0 2f), turbo keys manual/auto (d0 3c), macro keys (d0 3f), macro step counts (d0 44) */
    private static final int[] ALL_KEYS = {0xff, 0xff, 0x3f};
    private static final int[] TURBO_KEYS = {0xff, 0xff, 0, 0, 0xff, 0xff, 0, 0};
    private static final int[] MACRO_KEYS = {0xff, 0xff, 0, 0xff, 0};
    private static final int[] MACRO_STEPS = {16, 32, 0, 0};
    /** write command, the setting (its read command) it writes, the type of its acknowledgement d0 33 01 t */
    private static final int[][] WRITES = {{0x32, 0x31, 1}, {0x35, 0x34, 7}, {0x39, 0x38, 4}, {0x3b, 0x3a, 6},
        {0x3e, 0x3d, 5}};

    private final String name;
    private final String address;
    private final boolean m735;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Set<ShadowBluetoothLeScanner.ScanParams> seen = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Map<Integer, byte[]> settings = new HashMap<>();
    private final Map<Integer, byte[]> macroInfo = new HashMap<>();
    private final Map<Integer, byte[]> macroPages = new HashMap<>();
    private final int[] sticks = {0x80, 0x80, 0x80, 0x80};
    private final int[] centre = {0x80, 0x80, 0x80, 0x80};
    private boolean testMode;
    private int major = 1, minor = 2;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notify;

    private int crc;
    private byte[] upload = new byte[0];
    private int uploaded;
    private int windowStart;
    private int nextId;
    private byte[] firmware = new byte[0];

    /** a pad advertising this name; a name with "M735" plays the M735, which has no lamps */
    public L735Pad(String name, String address) {
        this.name = name;
        this.address = address;
        this.m735 = name.contains("M735");
        restoreFactory();
    }

    public String getAddress() {
        return address;
    }

    /** the firmware of the last upload whose CRC matched */
    public synchronized byte[] getFirmware() {
        return firmware.clone();
    }

    /** the firmware version it reports (the app shows it as "v" + major + ":" + minor) */
    public synchronized void setVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    /** whether the app has the pad in test mode (it then reports the keys and sticks) */
    public synchronized boolean inTestMode() {
        return testMode;
    }

    /** what the pad keeps under a read command: 0x31 key map, 0x34 sticks, 0x36 triggers, 0x38 motors, 0x3a lamp, 0x3d turbo */
    public synchronized byte[] setting(int readCommand) {
        return settings.get(readCommand).clone();
    }

    /** switches Bluetooth on and advertises: scans running now and scans started later find the pad, and it accepts a connection */
    public void putInRange() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        ScanResult result = new ScanResult(device, null, -50, System.nanoTime());
        ShadowBluetoothLeScanner shadowScanner = shadowOf(scanner);
        shadowScanner.addScanResult(result);
        for (ScanCallback callback : shadowScanner.getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        seen.addAll(shadowScanner.getActiveScans());
        main.post(new Runnable() {   // Robolectric hands a later scan with an empty filter list nothing: the pad does
            @Override
            public void run() {
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowScanner.getActiveScans()) {
                    if (seen.add(scan) && scan.scanFilters() != null && scan.scanFilters().isEmpty()) {
                        scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
                main.postDelayed(this, 100);
            }
        });
    }

    /**
     * The player holds keys k1 (b0 up, b1 right, b2 down, b3 left, b4 A, b5 B, b6 X, b7 Y), k2 (b0 L, b1 R, b2 -,
     * b3 +, b4 L3, b5 R3, b6 L2, b7 R2), k3 (b0 home, b1 capture, b2 turbo, b4 M1, b5 M2), the sticks at lx ly rx ry
     * (0..255, 128 at rest, the raw sensor values) and the triggers at lt rt; in test mode the pad reports it.
     */
    public synchronized void press(int k1, int k2, int k3, int lx, int ly, int rx, int ry, int lt, int rt) {
        sticks[0] = lx;
        sticks[1] = ly;
        sticks[2] = rx;
        sticks[3] = ry;
        if (testMode) {
            send(0xd4, 0x03, k1, k2, k3, stick(0), stick(1), stick(2), stick(3), lt, rt, lx, ly, rx, ry);
        }
    }

    private int stick(int i) {
        return Math.max(0, Math.min(255, sticks[i] - centre[i] + 0x80));
    }

    /** factory settings; in the key map each of the 16 places holds its own key */
    private synchronized void restoreFactory() {
        settings.put(0x31, bytes(0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 0, 0));
        settings.put(0x34, bytes(0, 0, 25, 25, 75, 75, 0, 0, 0, 0, 0, 25, 25, 75, 75, 0, 0));
        settings.put(0x36, bytes(0, 0, 25, 25, 75, 75, 0, 0, 0, 25, 25, 75, 75));
        settings.put(0x38, bytes(100, 100, 100, 100, 0, 0));
        settings.put(0x3a, bytes(0, 0, 0, 100, 255, 255, 255));
        settings.put(0x3d, bytes(0, 0, 0, 0, 0, 0, 0, 0, 100, 0));
        macroInfo.clear();
        macroPages.clear();
        Arrays.fill(centre, 0x80);
    }

    /** the app's connectGatt reached the pad: offer the service, then connect as a radio does, a moment later */
    private void connected(BluetoothGatt newGatt) {
        BluetoothGattService service = new BluetoothGattService(BleUtils.SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUtils.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic newNotify = new BluetoothGattCharacteristic(BleUtils.NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        newNotify.addDescriptor(new BluetoothGattDescriptor(BleUtils.CLIENT_CONFIG_UUID,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(newNotify);
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new Link(appCallback));
        synchronized (this) {
            gatt = newGatt;
            app = appCallback;
            notify = newNotify;
            testMode = false;
        }
        main.post(() -> shadow.notifyConnection(address));
    }

    /** the app's GATT callback, with the pad listening to the writes on the way */
    private class Link extends BluetoothGattCallback {
        private final BluetoothGattCallback to;

        Link(BluetoothGattCallback to) {
            this.to = to;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                synchronized (L735Pad.this) {
                    if (g == gatt) {
                        gatt = null;
                        testMode = false;
                    }
                }
            }
            to.onConnectionStateChange(g, status, newState);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            to.onServicesDiscovered(g, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            to.onDescriptorWrite(g, descriptor, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            if (BleUtils.WRITE_UUID.equals(characteristic.getUuid())) {
                received(characteristic.getValue());
            }
            to.onCharacteristicWrite(g, characteristic, status);
        }
    }

    private synchronized void received(byte[] b) {
        if (b.length >= 3 && (b[0] & 0xff) == 0x50) {
            request(b);
        } else if (b.length >= 4 && b[0] == 0x21) {
            firmwareFrame(b);
        }
    }

    /** a 0x50 request [0x50, cmd, len, payload] */
    private void request(byte[] b) {
        int cmd = b[1] & 0xff;
        for (int[] w : WRITES) {
            if (cmd == w[0]) {
                int from = cmd == 0x39 ? 2 : 3;   // the motor write has no length byte
                settings.put(w[1], Arrays.copyOfRange(b, from, from + settings.get(w[1]).length));
                send(0xd0, 0x33, 1, w[2]);
                return;
            }
        }
        int arg = b.length > 3 ? b[3] & 0xff : 0;
        switch (cmd) {
            case 0x22:
                send(0xd0, 0x22, 7, IDS[0], IDS[1], IDS[2], m735 ? 0x7f : IDS[3], minor, major, MODE);
                break;
            case 0x23:
                byte[] n = name.getBytes();
                byte[] reply = new byte[3 + n.length];
                reply[0] = (byte) 0xd0;
                reply[1] = 0x23;
                reply[2] = (byte) n.length;
                System.arraycopy(n, 0, reply, 3, n.length);
                send(reply);
                break;
            case 0x24:
                send(0xd0, 0x24, 1, BATTERY);
                break;
            case 0x25:
                send(0xd0, 0x25, 11, m735 ? 0 : 0xff, 0xff, 0xff, 0xff, 0xff, 1, 1, 1, 0xff, 1, 1);
                break;
            case 0x27:
                restoreFactory();
                send(0xd0, 0x27, 1, 1);
                break;
            case 0x29:   // the sticks where they rest now become their centre
                System.arraycopy(sticks, 0, centre, 0, 4);
                send(0xd0, 0x29, 2, 1, 1);
                break;
            case 0x2b:
                testMode = arg == 1 || (testMode && arg != 2);
                send(0xd0, 0x2b, 1, arg == 1 || arg == 2 ? 1 : 0);
                break;
            case 0x2f:
                send(concat(new int[]{0xd0, 0x2f, 3}, ALL_KEYS));
                break;
            case 0x3c:
                send(concat(new int[]{0xd0, 0x3c, 8}, TURBO_KEYS));
                break;
            case 0x3f:
                send(concat(new int[]{0xd0, 0x3f, 5}, MACRO_KEYS));
                break;
            case 0x44:
                send(concat(new int[]{0xd0, 0x44, 4}, MACRO_STEPS));
                break;
            case 0x31: case 0x34: case 0x36: case 0x38: case 0x3a: case 0x3d:
                byte[] s = settings.get(cmd);
                // the motor reply counts its values: four levels and one 16-bit time
                send(concat(bytes(0xd0, cmd, cmd == 0x38 ? 5 : s.length), s));
                break;
            case 0x43:   // macro info: slot, steps, cycle time (10 ms, LE), burst mode
                macroInfo.put(arg, Arrays.copyOfRange(b, 3, 8));
                macroPages.keySet().removeIf(k -> k >> 8 == arg);
                send(0xd0, 0x43, 1, 0);
                break;
            case 0x42: {   // a page of two steps: slot, steps, page, 2 x (3 key bytes with a gap, time)
                byte[] info = macroInfo.get(arg);
                boolean ok = info != null && info[1] == b[4];
                if (ok) {
                    macroPages.put(arg << 8 | (b[5] & 0xff), Arrays.copyOfRange(b, 3, 18));
                }
                send(0xd0, 0x42, 2, ok ? 0 : 1, b[5] & 0xff);
                break;
            }
            case 0x40: {
                byte[] info = macroInfo.get(arg);
                send(concat(bytes(0xd0, 0x40, 5), info != null ? info : bytes(arg, 0, 0, 0, 0)));
                break;
            }
            case 0x41: {
                byte[] page = macroPages.get(arg << 8 | (b[5] & 0xff));
                byte[] empty = Arrays.copyOf(Arrays.copyOfRange(b, 3, 6), 15);
                send(concat(bytes(0xd0, 0x41, 15), page != null ? page : empty));
                break;
            }
            default:
        }
    }

    /** a firmware frame [0x21, id, type, len, data...] */
    private void firmwareFrame(byte[] b) {
        int id = b[1] & 0xff;
        switch (b[2]) {
            case 0x03: {   // versions: build date, version digits, name
                byte[] n = Arrays.copyOf(name.getBytes(), Math.min(name.length(), 10));
                send(concat(bytes(0x21, id, 0x84, 6 + n.length, BUILT[0], BUILT[1], BUILT[2], BUILT[3],
                        '0' + major, '0' + minor), n));
                break;
            }
            case 0x0a:
                send(0x21, id, 0x0a, 2, BATTERY, 0);
                break;
            case 0x02:   // CRC-16/XMODEM of the firmware to come, LE: a new upload starts
                crc = (b[4] & 0xff) | (b[5] & 0xff) << 8;
                uploaded = 0;
                windowStart = 0;
                nextId = 0;
                send(0x21, id, 0x02, 1, 0);
                break;
            case 0x05: {   // data: id 0..15 in a window (+0x80 on the last frame), len, data, sum8
                int n = b[3] & 0xff;
                int frame = id & 0x7f;
                if (frame == 0) {
                    uploaded = nextId != 0 ? windowStart : uploaded;   // the app goes back to the window's start
                    windowStart = uploaded;
                    nextId = 0;
                }
                int sum = 0;
                for (int i = 0; i < n && 4 + i < b.length; i++) {
                    sum += b[4 + i];
                }
                if (frame != nextId || b.length < 5 + n || (byte) sum != b[4 + n]) {
                    return;   // lost or spoilt: no ack, the app sends the window again
                }
                if (uploaded + n > upload.length) {
                    upload = Arrays.copyOf(upload, 2 * (uploaded + n));
                }
                System.arraycopy(b, 4, upload, uploaded, n);
                uploaded += n;
                nextId = (frame + 1) & 0x0f;
                send(0x21, id, 0x06, 1, 0);
                break;
            }
            case 0x08: {   // finish: the firmware is taken if its CRC is the one announced
                byte[] got = Arrays.copyOf(upload, uploaded);
                boolean ok = uploaded > 0 && crc16(got) == crc;
                if (ok) {
                    firmware = got;
                }
                send(0x21, id, 0x08, 2, ok ? 0 : 1, 0);
                break;
            }
            default:
        }
    }

    private static int crc16(byte[] data) {
        int c = 0;
        for (byte d : data) {
            c ^= (d & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                c = (c & 0x8000) != 0 ? (c << 1) ^ 0x1021 : c << 1;
            }
        }
        return c & 0xffff;
    }

    /** notifies the app, as the radio delivers it: on the main thread, after the write that asked for it */
    private void send(int... frame) {
        send(bytes(frame));
    }

    private void send(byte[] frame) {
        final BluetoothGatt g = gatt;
        final BluetoothGattCallback to = app;
        final BluetoothGattCharacteristic ch = notify;
        if (g == null) {
            return;
        }
        main.post(() -> {
            ch.setValue(frame);
            to.onCharacteristicChanged(g, ch, frame);
        });
    }

    private static byte[] bytes(int... values) {
        byte[] b = new byte[values.length];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) values[i];
        }
        return b;
    }

    private static byte[] concat(int[] head, int[] tail) {
        return concat(bytes(head), bytes(tail));
    }

    private static byte[] concat(byte[] head, byte[] tail) {
        byte[] b = Arrays.copyOf(head, head.length + tail.length);
        System.arraycopy(tail, 0, b, head.length, tail.length);
        return b;
    }
}
