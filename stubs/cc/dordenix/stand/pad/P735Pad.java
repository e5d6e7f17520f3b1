// Stand-in for the P735 gamepad (the Bluetooth LE device), played under Robolectric's Bluetooth shadows.
// putInRange() enables Bluetooth and makes LE scans find it as "Chirp P735"; a connectGatt to its address offers the
// config service of BleConstants. It answers each request the app writes (0x90-0x93, 0xB0-0xB7, 0x1D) with 0x19
// frames scrambled by PacketBuilder, acks the writes 0x31-0x37 and 0x16, keeps what is written (sticks, triggers,
// motors, turbo, macros per slot, key remap, lamps; factory reset restores the defaults) and, in test mode (after
// 0x1B), sends the key reports that press() is given. It reports the firmware `version` it is given; switchOff()
// takes it out of range. A second link while the config one is up reaches its firmware receiver (the Bluetrum FOTA
// service of BleOtaManager): it keeps the blocks of a P735 image ("P735FOT...") in `firmware`, answering each with
// the count taken, and refuses another image with code 1.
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
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import app.ble.connect.PacketBuilder;
import app.ble.constants.BleConstants;

import com.bluetrum.fota.bluetooth.BleOtaManager;

public class P735Pad {

    public static final String NAME = "Chirp P735";

    // key codes: A B X Y L1 R1 L2 R2, L3 R3, down up right left, home, sticks, - + capture
    static final int[] ALL_KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 93, 94, 95};
    static final int[] REMAP_KEYS = {1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 93, 94};
    static final int[] TURBO_KEYS = {1, 2, 3, 4, 5, 6, 7, 8};
    // sticks, D-pad, then the rest, 24 bits a step: the rows of the app's macro editor (MacroLayout, MacroBornAdapter)
    static final int[] MACRO_KEYS = {18, 19, 13, 14, 15, 16, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 93, 94};
    // sticks L+R, triggers L+R, 4 motors, turbo, 8 macro slots, remap, 4 lamps, -, OTA (bit 7), sensor
    static final int[] FEATURES = {3, 3, 0x0F, 1, 0xFF, 1, 0x0F, 0, 0x80, 1};

    public final String address;
    public final BluetoothDevice device;

    // the settings, each in the layout that the pad reads them back in (without the length prefix)
    public int[] rocker;
    public int[] trigger;
    public int[] motor;
    public int[] turbo;
    public int[] autoTurboKeys = TURBO_KEYS; // the turbo keys that can also repeat on their own
    public int[] lamp;
    public int[] remap;                  // target per REMAP_KEYS entry, 0 = not remapped
    public final int[][] macros = new int[8][];
    public int version = 0x123;          // firmware major and minor byte: the SDK shows 0x123 as "1.23"
    public int battery = 0x90;           // status bits of the keep-alive reply (bit 4 and bits 5-7)
    public int calibrations;
    public boolean testMode;
    public byte[] firmware = new byte[0];

    final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    final Handler main = new Handler(Looper.getMainLooper());
    final PacketBuilder codec = new PacketBuilder();
    final Random random = new Random();
    final Set<Object> scansSeen = Collections.newSetFromMap(new IdentityHashMap<>());
    List<Integer> incoming = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notifyChar;
    boolean notifying;
    int reports;

    public P735Pad(String address) {
        this.address = address;
        device = adapter.getRemoteDevice(address);
        factoryReset();
    }

    /** Bluetooth on, the pad advertising: every LE scan finds it, also one started later. */
    public void putInRange() {
        shadowOf(adapter).setEnabled(true);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        main.post(advertise);
    }

    /** Switched off: scans no longer find it, connections go unanswered, a link that is up drops. */
    public void switchOff() {
        main.removeCallbacks(advertise);
        shadowOf(device).setGattConnectionInterceptor(null);
        if (gatt != null && shadowOf(gatt).isConnected()) shadowOf(gatt).notifyDisconnection(address);
    }

    /**
     * In test mode, sends a key report with these values (at most 14, one notification): groups (state, code),
     * (state, 7|8, value, x) for the triggers, (state, 18|19, x, y, rawX, rawY) for the sticks.
     */
    public void press(int... values) {
        main.post(() -> {
            if (!testMode) return;
            int[] frame = new int[values.length + 5];
            frame[0] = 0x1F;
            frame[1] = values.length + 6;
            frame[2] = reports++ & 0xFF;
            frame[3] = random.nextInt(256);
            frame[4] = values.length;
            System.arraycopy(values, 0, frame, 5, values.length);
            send(codec.appendChecksum(frame));
        });
    }

    final Runnable advertise = new Runnable() {
        @Override
        public void run() {
            BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
            if (scanner != null && (gatt == null || !shadowOf(gatt).isConnected())) {
                ScanResult result = scanResult();
                for (ShadowBluetoothLeScanner.ScanParams scan : shadowOf(scanner).getActiveScans()) {
                    ScanCallback callback = scan.scanCallback();
                    // Each active scan is given the pad only once, however long it runs. This is
                    // unlike a real LE scan with CALLBACK_TYPE_ALL_MATCHES, which reports a
                    // matching advertisement again each time it is received.
                    if (callback != null && scansSeen.add(scan) && matches(scan.scanFilters(), result)) {
                        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                    }
                }
            }
            main.postDelayed(this, 100);
        }
    };

    static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) return true;
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) return true;
        }
        return false;
    }

    ScanResult scanResult() {
        byte[] name = NAME.getBytes(StandardCharsets.UTF_8);
        byte[] adv = new byte[5 + name.length];
        adv[0] = 2;                      // flags: LE general discoverable, no BR/EDR
        adv[1] = 0x01;
        adv[2] = 0x06;
        adv[3] = (byte) (name.length + 1);
        adv[4] = 0x09;                   // complete local name
        System.arraycopy(name, 0, adv, 5, name.length);
        return new ScanResult(device, ScanRecord.parseFromBytes(adv), -50, SystemClock.elapsedRealtimeNanos());
    }

    /** A connectGatt to the pad: offer the config service and hear what the app writes. */
    void accept(BluetoothGatt newGatt) {
        if (gatt != null && shadowOf(gatt).isConnected()) {
            acceptFirmware(newGatt);
            return;
        }
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleConstants.serviceUuid),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleConstants.writeCharUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(UUID.fromString(BleConstants.notifyCharUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleConstants.descriptorUuid),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        final BluetoothGattCallback appCallback = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) testMode = false;
                appCallback.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                // a real stack reports the discovery later, not inside discoverServices()
                main.post(() -> appCallback.onServicesDiscovered(g, status));
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                appCallback.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] value = c.getValue();
                appCallback.onCharacteristicWrite(g, c, status);
                main.post(() -> receive(value));
            }
        });
        gatt = newGatt;
        app = appCallback;
        notifyChar = notify;
        notifying = false;
        testMode = false;
        main.post(() -> shadow.notifyConnection(address));
    }

    /** The firmware link: a new upload each time; each block written is kept or refused, and answered. */
    void acceptFirmware(BluetoothGatt otaGatt) {
        ShadowBluetoothGatt shadow = shadowOf(otaGatt);
        BluetoothGattService service = new BluetoothGattService(BleOtaManager.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(BleOtaManager.DATA_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(data);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(data);
        final BluetoothGattCallback client = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                client.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                client.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                byte[] block = c.getValue();
                client.onCharacteristicWrite(g, c, status);
                main.post(() -> {
                    boolean p735 = firmware.length > 0 || new String(block, StandardCharsets.US_ASCII).startsWith("P735FOT");
                    if (p735) {
                        firmware = Arrays.copyOf(firmware, firmware.length + block.length);
                        System.arraycopy(block, 0, firmware, firmware.length - block.length, block.length);
                    }
                    byte[] answer = ByteBuffer.allocate(5).put((byte) (p735 ? 0 : 1)).putInt(firmware.length).array();
                    client.onCharacteristicChanged(g, c, answer);
                });
            }
        });
        firmware = new byte[0];
        shadow.notifyConnection(address); // at once: the app starts the upload only if the manager is ready by then
    }

    void receive(byte[] wire) {
        byte[] plain = codec.decodePacket(wire);
        int n = plain.length;
        int[] v = new int[n];
        for (int i = 0; i < n; i++) v[i] = plain[i] & 0xFF;
        if (n < 5 || codec.computeCrc(Arrays.copyOf(v, n - 1)) != v[n - 1]) return;
        int serial = v[2];
        int[] in = Arrays.copyOfRange(v, 4, n - 1);
        int at = in.length > 0 ? in[0] : 0;  // the chunk asked for (pos for 0xB0 and 0xB5)
        switch (v[0]) {
            case 0x91: // vid 1013, pid 2009, version, link byte: rssi 2, link type 1, channel 2
                answer(serial, at, new int[]{0x10, 0x13, 0x20, 0x09, version >> 8, version & 0xFF, 0x52});
                break;
            case 0x90:
                answer(serial, at, unsigned(NAME.getBytes(StandardCharsets.UTF_8)));
                break;
            case 0x93:
                UUID guid = UUID.nameUUIDFromBytes(address.getBytes(StandardCharsets.UTF_8));
                answer(serial, at, unsigned(ByteBuffer.allocate(16).putLong(guid.getMostSignificantBits())
                        .putLong(guid.getLeastSignificantBits()).array()));
                break;
            case 0xB0:
                answer(serial, at, baseData(in[1]));
                break;
            case 0xB1:
                answer(serial, at, rocker);
                break;
            case 0xB2:
                answer(serial, at, trigger);
                break;
            case 0xB3:
                answer(serial, at, motor);
                break;
            case 0xB4:
                answer(serial, at, turbo);
                break;
            case 0xB5:
                answer(serial, at, macros[in[1] & 7]);
                break;
            case 0xB6:
                answer(serial, at, remap);
                break;
            case 0xB7:
                answer(serial, at, lamp);
                break;
            case 0x31: case 0x32: case 0x33: case 0x34: case 0x35: case 0x36: case 0x37:
                if (((serial >> 3) & 0x0F) == 0) incoming = new ArrayList<>(); // page 0 starts a record
                for (int b : in) incoming.add(b);
                if (incoming.size() > incoming.get(0)) {
                    int[] record = new int[incoming.get(0)];
                    for (int i = 0; i < record.length; i++) record[i] = incoming.get(i + 1);
                    keep(v[0], v[1] >> 5, record);
                }
                reply(serial, 0);
                break;
            case 0x16:
                factoryReset();
                reply(serial, 0);
                break;
            case 0x1D: // keep-alive; the calibration request 03 DF AB 10 is answered with a calibration key
                boolean calibrate = in.length == 4 && in[3] == 0x10;
                if (calibrate) calibrations++;
                int[] status = {0xDF, 0xAA, 0, battery, 0, 0, 0, 0};
                answer(serial, 0, calibrate ? append(status, new int[]{calibrations}) : status);
                break;
            case 0x1B:
                testMode = true;
                break;
            case 0x1C:
                testMode = false;
                break;
        }
    }

    void keep(int opcode, int slot, int[] record) {
        switch (opcode) {
            case 0x31: rocker = record; break;
            case 0x32: trigger = record; break;
            case 0x33: motor = record; break;
            case 0x34: turbo = record; break;
            case 0x35: macros[slot] = record; break;
            case 0x36: remap = record.length == 0 ? new int[REMAP_KEYS.length] : record; break;
            case 0x37: lamp = record; break;
        }
    }

    int[] baseData(int kind) {
        switch (kind) {
            case 1: return FEATURES;
            case 2: return keyList(ALL_KEYS);
            case 3: return keyList(REMAP_KEYS);
            case 4: return append(keyList(TURBO_KEYS), keyList(autoTurboKeys)); // turbo keys, then auto-turbo keys
            default: return keyList(MACRO_KEYS);
        }
    }

    /** [count, codes...] where a byte v > 0x80 stands for v - 129 codes counting on from the one before. */
    static int[] keyList(int[] keys) {
        List<Integer> out = new ArrayList<>();
        out.add(keys.length);
        for (int i = 0; i < keys.length; ) {
            out.add(keys[i]);
            int run = 0;
            while (i + run + 1 < keys.length && keys[i + run + 1] == keys[i + run] + 1) run++;
            if (run > 0) out.add(129 + run);
            i += run + 1;
        }
        int[] r = new int[out.size()];
        for (int i = 0; i < r.length; i++) r[i] = out.get(i);
        return r;
    }

    /** Sends chunk `chunk` of the record [length, data...], 15 bytes a chunk, so no notification exceeds 20 bytes. */
    void answer(int serial, int chunk, int[] data) {
        int[] record = append(new int[]{data.length}, data);
        int from = Math.min(chunk * 15, record.length);
        reply(serial, Arrays.copyOfRange(record, from, Math.min(from + 15, record.length)));
    }

    void reply(int serial, int... payload) {
        int[] frame = new int[payload.length + 4];
        frame[0] = 0x19;
        frame[1] = payload.length + 5;
        frame[2] = serial;
        frame[3] = random.nextInt(256);
        System.arraycopy(payload, 0, frame, 4, payload.length);
        send(codec.appendChecksum(frame));
    }

    void send(int[] plain) {
        if (gatt == null || !shadowOf(gatt).isConnected() || !notifying) return;
        byte[] wire = codec.encodePacket(codec.toByteArray(plain));
        notifyChar.setValue(wire);
        app.onCharacteristicChanged(gatt, notifyChar, wire);
    }

    void factoryReset() {
        int[] stick = {0, 0, 25, 25, 75, 75, 0};
        rocker = append(stick, stick);
        trigger = append(stick, stick);
        int ticks = 10 * 60000 / 5;      // auto power-off after 10 minutes, in 5 ms ticks
        motor = new int[]{100, 100, 100, 100, ticks & 0xFF, (ticks >> 8) & 0xFF, (ticks >> 16) & 0xFF, ticks >>> 24};
        turbo = new int[]{5, 0, 0, 0, 0, 0, 0, 0, 0, 88, 2, 88, 2};
        lamp = new int[24];
        for (int i = 0; i < lamp.length; i += 6) {
            lamp[i] = lamp[i + 1] = lamp[i + 2] = 255;
            lamp[i + 5] = 100;
        }
        remap = new int[REMAP_KEYS.length];
        Arrays.fill(macros, new int[0]);
    }

    static int[] append(int[] a, int[] b) {
        int[] r = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, r, a.length, b.length);
        return r;
    }

    static int[] unsigned(byte[] bytes) {
        int[] r = new int[bytes.length];
        for (int i = 0; i < r.length; i++) r[i] = bytes[i] & 0xFF;
        return r;
    }
}
