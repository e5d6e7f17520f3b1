/*
 * Drives the P735 SDK through a Robolectric Bluetooth stack. Setup connects to a fake pad, exposes
 * a service with write and notify characteristics, and wraps the GATT callback so each write is
 * decoded into sent while connection and discovery still reach the SDK. Tests call an SDK request,
 * find its packet with request(), answer it with reply(), which scrambles a 0x19 frame and feeds
 * it to the SDK's notify handler, and check the strings listeners leave in calls. Time moves only
 * when the main looper is idled, so timers such as the keep-alive run only when a test advances
 * it.
 */
package app.ble.connect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.util.common.BleUtils;
import com.dorravo.sdk.util.common.ListenerManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import app.ble.constants.BleConstants;

/** The P735 SDK layer: codec, BleManager's write path and DeviceResponseHandler's parsing. */
@RunWith(RobolectricTestRunner.class)
public class P735SdkTest {
    static final String MAC = "98:B6:E9:00:00:01";
    /**
     * Second address, used only by the reconnect test so its link differs from the one made in
     * setup.
     */
    static final String OTHER = "98:B6:E9:00:00:02";
    final PacketBuilder pb = PacketBuilder.getInstance();
    /**
     * Plaintext of each write, decoded from its wire form as the fake stack completes it.
     */
    final List<byte[]> sent = new ArrayList<>();
    /**
     * Log of listener calls as strings, compared whole so that both order and count matter.
     */
    final List<String> calls = new ArrayList<>();
    BluetoothGatt gatt;
    BluetoothGattCallback app;
    BluetoothGattCharacteristic notify;

    static int[] ints(String hex) {
        // Tokens are split on single spaces, so 9a 88 gives {0x9a, 0x88}; a double space would
        // fail to parse.
        String[] parts = hex.split(" ");
        int[] r = new int[parts.length];
        for (int i = 0; i < parts.length; i++) r[i] = Integer.parseInt(parts[i], 16);
        return r;
    }

    @Test
    public void codecMatchesKnownWireVectors() {
        // A 5-byte request must scramble to exactly these wire bytes.
        assertArrayEquals(pb.toByteArray(ints("9a 88 c2 7a 4b")), pb.encodePacket(pb.toByteArray(ints("91 05 01 43 be"))));
        byte[] plain = pb.decodePacket(pb.toByteArray(ints("26 8c b6 8e f7 4c 7e 10 bf c1 fd df 62")));
        // Its length byte 0x0d matches the 13 bytes of the frame, and its last byte is the CRC of
        // the 12 before it.
        int[] expected = ints("19 0d 01 37 07 10 13 20 09 01 23 52 88");
        assertArrayEquals(pb.toByteArray(expected), plain);
        assertEquals(expected[12], pb.computeCrc(java.util.Arrays.copyOf(expected, 12)));
    }

    @Before
    public void connect() throws Exception {
        BleManager.instance = null; // the SDK's singletons outlive a test
        PollState.instance = null;
        DeviceResponseHandler.instance = null;
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // Connects through the SDK's public entry so BleManager builds its own gatt, then idles so
        // that work runs.
        BleUtils.getInstance().connectDevice(RuntimeEnvironment.getApplication(), adapter.getRemoteDevice(MAC));
        idle(100);
        gatt = BleManager.getInstance().gatt;
        // Built from the BleConstants UUIDs, so discovery finds the service, both characteristics
        // and the descriptor the SDK looks up.
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(BleConstants.serviceUuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(UUID.fromString(BleConstants.writeCharUuid),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        notify = new BluetoothGattCharacteristic(UUID.fromString(BleConstants.notifyCharUuid),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(BleConstants.descriptorUuid), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(write);
        service.addCharacteristic(notify);
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        shadow.addDiscoverableService(service);
        // The SDK's own callback is kept so reply() can feed notifications straight to it.
        app = shadow.getGattCallback();
        // Only connection and discovery are forwarded; write completions are decoded into sent and
        // go no further.
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
                app.onConnectionStateChange(g, status, state);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                sent.add(pb.decodePacket(c.getValue()));
            }
        });
        // Reports the link as up, which the SDK sees through the forwarded
        // onConnectionStateChange.
        shadow.notifyConnection(MAC);
        Thread.sleep(150); // the SDK reads name and info from its own thread after discovery
        idle(300);
        // Drops the setup traffic so each test sees only its own writes.
        sent.clear();
        // Each listener method turns its arguments into one string in calls, so assertions compare
        // plain text.
        ListenerManager.getInstance().setOnReadBasicInfoListener(new OnReadBasicInfoListener() {
            public void receiveDeviceName(String name) { calls.add("name " + name); }
            public void receiveDeviceInfo(String vid, String pid, String version, int channel) { calls.add("info " + vid + " " + pid + " " + version + " " + channel); }
            public void receiveDeviceBattery(int battery) { calls.add("battery " + battery); }
            public void receiveCKDeviceResetFactorySuccess() { calls.add("reset"); }
            public void receiveCKDeviceSensorCalibrationKey(int count) { calls.add("calibration " + count); }
            public void receiveDeviceAllKeyList(ArrayList<Integer> keys) { calls.add("keys " + keys); }
        });
        ListenerManager.getInstance().setOnChangeKeyReadFeatureListener(json -> calls.add(json));
        ListenerManager.getInstance().setOnChangeKeyWriteDataListener(state -> calls.add("written " + state));
    }

    void idle(long ms) {
        // Advances the main looper's clock by ms and runs each task due in that span.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The request last sent with this opcode, checked to be a whole packet with its CRC. */
    byte[] request(int opcode) {
        // Idles first so queued writes have gone out; the newest match wins, and a last byte that
        // is not the CRC of the rest fails the test.
        idle(200);
        for (int i = sent.size() - 1; i >= 0; i--) {
            byte[] p = sent.get(i);
            if ((p[0] & 0xFF) == opcode) {
                int[] plain = new int[p.length];
                for (int j = 0; j < p.length; j++) plain[j] = p[j] & 0xFF;
                assertEquals(plain[p.length - 1], pb.computeCrc(java.util.Arrays.copyOf(plain, p.length - 1)));
                return p;
            }
        }
        throw new AssertionError("no request " + opcode + " sent");
    }

    /** The pad's reply to a request: a 0x19 frame echoing its serial, scrambled as on the wire. */
    void reply(byte[] request, int... payload) {
        // Four header bytes plus the payload; the length byte counts one more for the CRC appended
        // below, so an 8-byte payload gives 13.
        int[] frame = new int[payload.length + 4];
        frame[0] = 0x19;
        frame[1] = payload.length + 5;
        // The serial is copied from byte 2 of the request, marking the frame as a reply to it.
        frame[2] = request[2] & 0xFF;
        frame[3] = 0x37;
        System.arraycopy(payload, 0, frame, 4, payload.length);
        byte[] plain = pb.toByteArray(pb.appendChecksum(frame));
        notify.setValue(pb.encodePacket(plain));
        // Delivered straight to the SDK's callback, so tests assert right after this call without
        // idling.
        app.onCharacteristicChanged(gatt, notify);
    }

    @Test
    public void deviceInfoRequestGoesOutAndItsReplyIsRead() {
        BleManager.getInstance().enqueueWrite(new byte[]{0x1C, 3}); // too short to send: dropped, not blocking the queue
        BleUtils.getInstance().readDeviceInfo();
        byte[] req = request(0x91);
        // The newest 0x91 request must be a whole 5-byte packet and the same bytes last written to
        // the fake gatt.
        assertEquals(5, req.length);
        assertArrayEquals(req, pb.decodePacket(shadowOf(gatt).getLatestWrittenBytes()));
        reply(req, 7, 0x10, 0x13, 0x20, 0x09, 0x01, 0x23, 0x52);
        // The handler must turn those eight bytes into vid 1013, pid 2009, version 1.23 and
        // channel 2.
        assertEquals("[info 1013 2009 1.23 2]", calls.toString());
    }

    @Test
    public void batteryOfTheKeepAliveIsReportedAndNeedsNoListener() {
        BleUtils.getInstance().readDeviceInfo();
        reply(request(0x91), 7, 0x10, 0x13, 0x20, 0x09, 0x01, 0x23, 0x52); // link byte: rssi mode 2
        // Operation mode starts the keep-alive; 800 ms of idling lets a 0x1D request go out.
        BleUtils.getInstance().enterCKDeviceOperationMode();
        idle(800);
        reply(request(0x1D), 8, 0xDF, 0xAA, 0, 0x90, 0, 0, 0, 0);
        // With the listener removed, the next reply must still be handled without error and add
        // nothing, so calls keeps one battery entry.
        ListenerManager.getInstance().setOnReadBasicInfoListener(null);
        idle(800);
        reply(request(0x1D), 8, 0xDF, 0xAA, 0, 0x90, 0, 0, 0, 0);
        assertEquals("[info 1013 2009 1.23 2, battery 4]", calls.toString());
    }

    @Test
    public void guidGivesTwoHexDigitsForEachByte() {
        ListenerManager.getInstance().setOnChangeKeyReadOtaGuidListener(guid -> calls.add(guid));
        // The GUID comes in two replies, 13 bytes then 3, 16 in all, joined into 32 lowercase hex
        // digits with leading zeros kept, so 0x00 gives 00 and 0x0A gives 0a.
        BleUtils.getInstance().readCKDeviceGuid();
        reply(request(0x93), 16, 0x00, 0x01, 0x0A, 0x10, 0xAB, 0xFF, 0x05, 0x60, 0x07, 0x08, 0x09, 0x0B, 0x0C);
        reply(request(0x93), 0x0D, 0x0E, 0x0F);
        assertEquals("[00010a10abff05600708090b0c0d0e0f]", calls.toString());
    }

    @Test
    public void aFailedAttemptIsClosedAndMadeAgain() {
        BleUtils.getInstance().connectDevice(RuntimeEnvironment.getApplication(), BluetoothAdapter.getDefaultAdapter().getRemoteDevice(OTHER));
        idle(100);
        BluetoothGatt first = BleManager.getInstance().gatt;
        // Discovery failing after the link came up must leave the manager disconnected and that
        // gatt closed.
        shadowOf(first).getGattCallback().onServicesDiscovered(first, BluetoothGatt.GATT_FAILURE); // linked, no services found
        assertFalse(BleManager.getInstance().isConnected());
        assertTrue(shadowOf(first).isClosed());
        // After 200 ms the SDK has tried again with a new gatt object.
        idle(200);
        BluetoothGatt second = BleManager.getInstance().gatt;
        assertNotSame(first, second);
        // Status 133 with a disconnected state, a link that never came up, must also close the
        // gatt.
        shadowOf(second).getGattCallback().onConnectionStateChange(second, 133, BluetoothProfile.STATE_DISCONNECTED); // never linked
        assertTrue(shadowOf(second).isClosed());
    }

    @Test
    public void featureRecordBecomesJson() throws Exception {
        BleUtils.getInstance().readCKDeviceFeature();
        byte[] req = request(0xB0);
        // Byte 5 of the feature request must be 1.
        assertEquals(1, req[5]);
        reply(req, 10, 3, 1, 3, 1, 0x81, 1, 1, 0, 0x80, 1);
        // The listener gets JSON text; only the flags and arrays checked here are pinned down.
        JSONObject f = new JSONObject(calls.get(0));
        assertEquals(1, f.getInt("isHasOta"));
        assertEquals(1, f.getInt("isHasChangeKey"));
        assertEquals(1, f.getInt("isHasTurbo"));
        assertEquals(1, f.getInt("isHasSensor"));
        assertEquals("[1,1,1]", f.getJSONArray("rockerArray").toString());
        assertEquals(1, f.getJSONArray("macroArray").getInt(0));
        assertEquals(1, f.getJSONArray("lamplightArray").getInt(0));
    }

    @Test
    public void keyListOverSeveralPagesIsJoined() {
        BleUtils.getInstance().readDeviceAllKeyList();
        byte[] first = request(0xB0);
        // 18 bytes: count, then 1..8 as a run, 11..16 as a run, then 93, 94 ... spread over two replies
        reply(first, 18, 17, 1, 0x88, 11, 0x86, 17, 18, 19, 93, 94, 95, 96, 97);
        // The list is still incomplete after one page, so no listener call yet.
        assertTrue(calls.isEmpty());
        byte[] second = request(0xB0);
        // The follow-up request asks for page 1 at byte 4.
        assertEquals(1, second[4]);
        reply(second, 98, 100, 0x82, 110, 111);
        // Run markers expand: 0x88 after 1 gives 1 to 8, and 0x82 after 100 gives 100 and 101, 27
        // keys in all.
        assertEquals("[keys [1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 19, 93, 94, 95, 96, 97, 98, 100, 101, 110, 111]]", calls.toString());
    }

    @Test
    public void writeIsAcknowledgedAndBadCrcDropped() {
        String motor = "{\"motor1\":1,\"motor2\":2,\"motor3\":3,\"motor4\":4,\"autoShutdownTime\":10}";
        BleUtils.getInstance().writeDeviceMotorData(motor);
        byte[] req = request(0x33);
        // The motor JSON becomes a 14-byte packet with 4 at byte 8.
        assertEquals(14, req.length);
        assertEquals(4, req[8]);
        reply(req, 0);
        // A one-byte 0 reply is reported to the write listener with state 4.
        assertEquals("[written 4]", calls.toString());
        BleUtils.getInstance().writeDeviceMotorData(motor);
        req = request(0x33);
        // A reply frame with a valid CRC is built by hand, then byte 5, its CRC, has its low bit
        // flipped.
        byte[] frame = pb.toByteArray(pb.appendChecksum(new int[]{0x19, 6, req[2] & 0xFF, 1, 0}));
        frame[5] ^= 1;
        notify.setValue(pb.encodePacket(frame));
        app.onCharacteristicChanged(gatt, notify);
        // The corrupted reply must be dropped, leaving the log as it was after the first write.
        assertEquals("[written 4]", calls.toString());
    }

    @Test
    public void operationModeRunsTheKeepAliveUntilLeft() {
        BleUtils.getInstance().enterCKDeviceOperationMode();
        idle(800);
        // After 800 ms the newest write is a 0x1D keep-alive.
        assertEquals(0x1D, sent.get(sent.size() - 1)[0]);
        BleUtils.getInstance().exitCKDeviceOperationMode();
        sent.clear();
        // Two seconds after leaving the mode must bring no writes at all.
        idle(2000);
        assertTrue(sent.isEmpty());
    }
}
