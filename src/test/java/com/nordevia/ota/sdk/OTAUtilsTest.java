/*
 * Tests OTAUtils against Robolectric's shadow Bluetooth, with a Recorder callback that writes each
 * event as a string into events. connect() starts a connection, builds the pad's GATT service and
 * signals the connection, so OTAUtils discovers the service and enables notifications. reply()
 * feeds bytes in through the GATT callback, as if the pad had notified them. written() reads the
 * last frame OTAUtils wrote. A test issues a command or a reply, then compares written() or the
 * last recorded event with an expected string. playPad() acts as the pad for the macro exchange,
 * storing each frame it is sent and answering reads from what it stored.
 */
package com.nordevia.ota.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;

import com.google.gson.JsonParser;
import com.nordevia.ota.sdk.ble.OTACallBack;
import com.nordevia.ota.sdk.util.BleUtils;
import com.nordevia.ota.sdk.util.HexString;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** OTAUtils as GamepadBleL735 drives it, over Robolectric's Bluetooth. */
@RunWith(RobolectricTestRunner.class)
public class OTAUtilsTest {
    /**
     * Every test connects to this one address, so getRemoteDevice(MAC) always yields the shadow
     * that holds the GATT.
     */
    private static final String MAC = "00:11:22:33:44:55";
    /**
     * Shared with the Recorder, so it holds callbacks in the order they fired.
     */
    private final List<String> events = new ArrayList<>();
    private BluetoothAdapter adapter;
    private OTAUtils ota;
    /**
     * Set by connect(). reply() and written() both need it, so they may only be called after
     * connect().
     */
    private BluetoothGatt gatt;
    /**
     * The notify characteristic built in connect(). reply() sets its value before handing it to
     * the callback.
     */
    private BluetoothGattCharacteristic notify;

    @Before
    public void setUp() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the runtime Bluetooth permissions, so calls that check them do not fail under the
        // shadow.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        adapter = ((BluetoothManager) app.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // The Recorder keeps a reference to this test's events list, so every callback lands
        // there.
        ota = new OTAUtils(app, new Recorder(events));
    }

    /** connects to a pad offering the given service (the L735 one, or another) */
    private void connect(UUID serviceUuid) {
        ota.connectDevice(MAC);
        // Takes the first GATT the shadow recorded for this device, which exists only once
        // connectDevice has started a connection.
        gatt = shadowOf(adapter.getRemoteDevice(MAC)).getBluetoothGatts().get(0);
        BluetoothGattService service = new BluetoothGattService(serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        // The write characteristic is write-without-response, so written() sees each frame as soon
        // as it is sent.
        service.addCharacteristic(new BluetoothGattCharacteristic(BleUtils.WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify = new BluetoothGattCharacteristic(BleUtils.NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        // The client-config descriptor is where OTAUtils writes its enable-notification value,
        // which the connect test reads back.
        notify.addDescriptor(new BluetoothGattDescriptor(BleUtils.CLIENT_CONFIG_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        // Makes service discovery return this service with its two characteristics.
        shadowOf(gatt).addDiscoverableService(service);
        // Signals the connection, which drives the discovery and setup checked in the connect
        // test.
        shadowOf(gatt).notifyConnection(MAC);
    }

    private void reply(String hex) {
        notify.setValue(HexString.parseHexString(hex));
        // Calls the GATT callback directly on the test thread, so the parsed event is already in
        // events when reply() returns.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, notify);
    }

    private String written() {
        // Only the most recent write is kept, so each check must follow its own command with no
        // other write in between.
        return HexString.hexifyByteArray(shadowOf(gatt).getLatestWrittenBytes());
    }

    private String last() {
        // Throws IndexOutOfBounds if nothing was recorded, which fails the test rather than
        // passing it.
        return events.get(events.size() - 1);
    }

    @Test
    public void scanReportsEachPad() {
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // Adapter disabled and always-available scanning off leaves no scanner, so no callback
        // fires.
        ota.starScan(); // Bluetooth and its scanning off: no scanner, nothing to report
        assertEquals("[]", events.toString());
        shadowOf(adapter).setEnabled(true);
        ota.starScan();
        for (ScanCallback cb : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            // Each registered scan callback gets one result with rssi -60 and no scan record. The
            // Recorder prints that missing record as null.
            cb.onScanResult(1, new ScanResult(adapter.getRemoteDevice(MAC), null, -60, 0));
        }
        assertEquals("onDeviceSearch[" + MAC + ", -60, null]", last());
    }

    @Test
    public void connectEnablesNotificationsAsksVersionsAndDisconnects() {
        connect(BleUtils.SERVICE_UUID);
        // The connection reports onConnected[true] as its only event, because setup itself records
        // nothing else.
        assertEquals("[onConnected[true]]", events.toString());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                notify.getDescriptor(BleUtils.CLIENT_CONFIG_UUID).getValue());
        // The first three bytes of the frame written after connecting. %02x renders S_id as two
        // lowercase hex digits; for example, an S_id of 5 would give "210503".
        assertEquals(String.format("21%02x03", OTAUtils.S_id), written().substring(0, 6));
        ota.disConnectDevice();
        assertEquals("onConnected[false]", last());
    }

    @Test
    public void padWithoutTheL735ServiceReportsErrors() {
        // A random service UUID means the expected characteristics are not under the expected
        // service. A command then reports an error code instead of writing.
        connect(UUID.randomUUID());
        ota.getPower();
        assertEquals("onError[1003]", last());
    }

    @Test
    public void repliesReachTheirCallbacks() {
        connect(BleUtils.SERVICE_UUID);
        // Each row pairs a notification in hex with the event it must produce. Each row's check
        // relies only on last(), so the order of rows does not matter.
        String[][] cases = {
            {"d022070102028e0c1102", "receiveDevInfo[0102, 028e, 17:12, 2]"},
            {"d023044d373335", "receiveDevName[M735]"},
            {"d02f03fe0100", "receiveDevAllKeyList[[2, 1, 3, 5, 6, 93, 94, 11]]"},
            {"d0250b0180810000010100800101", "receiveDevFertureJson[{\"lamplightArray\":[1,0,0,0,0],\"rockArray\":[1,0,0],"
                    + "\"macroArray\":[1,0,0,0,0,0,1,0,0],\"tiggerArray\":[0,0,0],\"motorArray\":[1,0,0,0,0],\"isHasOta\":1,"
                    + "\"isHasChangeKey\":1,\"isHasSensor\":0,\"isHasTurbo\":1,\"isSupportMacroStepExpansion\":1}]"},
            {"d038050a141e282c01", "receiveDevMotorData[{\"motor1\":10,\"motor2\":20,\"motor3\":30,\"motor4\":40,\"shutDownTime\":300}]"},
            {"d0360d0102030405060708090a0b0c0d", "receiveDevTiggerData[{\"leftTiggerMinDeadBead\":1,\"leftTiggerMaxDeadBead\":2,"
                    + "\"leftTiggerX1\":3,\"leftTiggerY1\":4,\"leftTiggerX2\":5,\"leftTiggerY2\":6,\"tiggerExchange\":7,"
                    + "\"rightTiggerMinDeadBead\":8,\"rightTiggerMaxDeadBead\":9,\"rightTiggerX1\":10,\"rightTiggerY1\":11,"
                    + "\"rightTiggerX2\":12,\"rightTiggerY2\":13}]"},
            {"d03a0709010203ff8000", "receiveDevLamplightData[{\"lampLightModel\":9,\"breathSwitch\":1,\"breathSpeed\":2,"
                    + "\"brightness\":3,\"R\":255,\"G\":128,\"B\":0}]"},
            {"d40305010203040506070809fa0b0c", "receiveTestModelValue[5, 1, 2, 3, 4, 5, 6, 7, 8, 9, 250, 11, 12]"},
            {"21070a016400", "onReceiveDevicePower[100, false]"},
            {"2108020100", "onCRCSuccess[true, false]"},
        };
        for (String[] c : cases) {
            reply(c[0]);
            assertEquals(c[1], last());
        }
    }

    @Test
    public void commandsWriteTheirFrames() throws Exception {
        connect(BleUtils.SERVICE_UUID);
        // The firmware file holds exactly nine ASCII bytes. The CRC frame expected for sendCrcData
        // is derived from these bytes.
        File firmware = File.createTempFile("firmware", ".bin");
        Files.write(firmware.toPath(), "123456789".getBytes("US-ASCII"));
        Runnable[] commands = {ota::readDevInfo, ota::readDevName, ota::readDevBattery, ota::readDevFerture,
            ota::writeRestoreFactory, ota::enterSensorCalibration, ota::readDeviceAllKeyList, ota::readDevRockerData,
            ota::readDevTiggerData, ota::readDevMotorData, ota::readDevLamplightData, ota::readDevSupportTurboList,
            ota::readDevTurboData, ota::readDevSupportMacroList, ota::readDevSupportStepList, ota::getPower,
            () -> ota.sendCrcData(firmware.getPath()), ota::sendOtaFinishData};
        // Parallel to commands, index by index. The single %s in a frame takes S_id as two hex
        // digits; frames without %s ignore the extra argument to String.format.
        String[] frames = {"502200", "502300", "502400", "502500", "502700", "502900", "502f00", "503400",
            "503600", "503800", "503a00", "503c00", "503d00", "503f00", "504400", "21%s0a00", "21%s0202c331", "21%s0800"};
        for (int i = 0; i < commands.length; i++) {
            commands[i].run();
            assertEquals(String.format(frames[i], String.format("%02x", OTAUtils.S_id)), written());
        }
    }

    @Test
    public void macroWrittenThenReadBackIsTheSame() {
        connect(BleUtils.SERVICE_UUID);
        // Twenty-four key slots, all starting at 0.
        List<Integer> keys = new ArrayList<>(Collections.nCopies(24, 0));
        StringBuilder steps = new StringBuilder();
        for (int i = 0; i < 3; i++) {
            // keys is never reset, so the 1s add up: step 0 has slot 0 set, step 1 has slots 0 and
            // 9, and step 2 has slots 0, 9 and 18. The step times are 50, 350 and 650.
            keys.set(i * 9, 1);
            steps.append(i > 0 ? "," : "").append("{\"stepStateList\":").append(keys).append(",\"stepTime\":").append(50 + i * 300).append('}');
        }
        String macro = "{\"macroIndex\":2,\"stepNumber\":3,\"cycleTime\":120,\"burstModel\":1,\"macroData\":[" + steps + "]}";
        ota.writeDevMacroData(macro);
        // Answers each macro frame in turn until OTAUtils stops writing new ones. After that the
        // last event is the write result.
        playPad();
        assertEquals("receiveWriteDevDataType[8]", last());
        ota.readMacroData(2);
        playPad();
        // The JSON texts are compared as parsed trees, so differences in key order or spacing do
        // not matter. The substring strips the event name, its bracket and the closing bracket.
        assertEquals(JsonParser.parseString(macro),
                JsonParser.parseString(last().substring("receiveReadDevMacroData[".length(), last().length() - 1)));
    }

    /** answers the macro frames as a pad does, keeping what it is sent */
    private final Map<Integer, String> padMacro = new HashMap<>();

    private void playPad() {
        // w starts as null, so the first pass always runs. The loop stops when a reply leads to no
        // new write, that is, when written() still equals the frame just answered.
        for (String w = null; !written().equals(w); ) {
            w = written();
            // The second byte of the frame is the command, as two hex digits.
            int cmd = Integer.parseInt(w.substring(2, 4), 16);
            if (cmd == 0x43) {
                // The payload after the three-byte head is stored under key -1. The 0x40 read
                // below replays it.
                padMacro.put(-1, w.substring(6));
                reply("d0430100");
            } else if (cmd == 0x42) {
                // Steps are keyed by the fifth byte of the frame, and the answer echoes that byte
                // back.
                padMacro.put(Integer.parseInt(w.substring(10, 12), 16), w.substring(6));
                reply("d04202" + "00" + w.substring(10, 12));
            } else if (cmd == 0x40) {
                reply("d04005" + padMacro.get(-1));
            } else if (cmd == 0x41) {
                // The fifth byte of a read request selects which stored step payload is sent back.
                reply("d0410f" + padMacro.get(Integer.parseInt(w.substring(10, 12), 16)));
            }
        }
    }

    /** records each event as name[arguments] */
    static class Recorder implements OTACallBack {
        /**
         * The same list object the test reads, not a copy.
         */
        private final List<String> events;

        Recorder(List<String> events) {
            this.events = events;
        }

        private void rec(String name, Object... args) {
            // Arrays.asList gives the bracketed form, so for example onConnected(true) is stored
            // as "onConnected[true]".
            events.add(name + Arrays.asList(args));
        }

        public void onConnected(boolean b) { rec("onConnected", b); }
        public void onDeviceSearch(BluetoothDevice d, int rssi, byte[] record) { rec("onDeviceSearch", d.getAddress(), rssi, record); }
        public void onError(int code) { rec("onError", code); }
        /**
         * Raw notifications are not recorded, so last() always shows the parsed callback rather
         * than the bytes behind it.
         */
        public void onReceive(byte[] data) { }
        public void onReceiveDeviceInfO(String a, String b, String c, String d, String e, Boolean err) { rec("onReceiveDeviceInfO", a, b, c, d, e, err); }
        public void onOTASuccess(boolean ok, Boolean err) { rec("onOTASuccess", ok, err); }
        public void OTAProgress(float p, Boolean err) { rec("OTAProgress", p, err); }
        public void onCRCSuccess(boolean ok, Boolean err) { rec("onCRCSuccess", ok, err); }
        public void receiveDevInfo(String vid, String pid, String version, int model) { rec("receiveDevInfo", vid, pid, version, model); }
        public void receiveDevName(String name) { rec("receiveDevName", name); }
        public void onReceiveDevicePower(int power, Boolean err) { rec("onReceiveDevicePower", power, err); }
        public void receiveDevBattery(int battery) { rec("receiveDevBattery", battery); }
        public void receiveDevFertureJson(String json) { rec("receiveDevFertureJson", json); }
        public void receiveDevRestoreFactory(int status) { rec("receiveDevRestoreFactory", status); }
        public void receiveEnterSensorCalibration(List<Integer> l) { rec("receiveEnterSensorCalibration", l); }
        public void receiveDevAllKeyList(List<Integer> l) { rec("receiveDevAllKeyList", l); }
        public void receiveDevTiggerData(String json) { rec("receiveDevTiggerData", json); }
        public void receiveDevLamplightData(String json) { rec("receiveDevLamplightData", json); }
        public void receiveDevMotorData(String json) { rec("receiveDevMotorData", json); }
        public void receiveDevBeforeKeyChangeList(List<Integer> l) { rec("receiveDevBeforeKeyChangeList", l); }
        public void receiveDevAfterKeyChangeList(List<Integer> l) { rec("receiveDevAfterKeyChangeList", l); }
        public void receiveEnterDevTestLevelModelType(int model) { rec("receiveEnterDevTestLevelModelType", model); }
        public void receiveTestModelValue(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k, int l, int m) {
            rec("receiveTestModelValue", a, b, c, d, e, f, g, h, i, j, k, l, m);
        }
        public void receiveDevSupportTurboList(List<Integer> m, List<Integer> a) { rec("receiveDevSupportTurboList", m, a); }
        public void receiveReadDevTurboData(List<Integer> m, List<Integer> a, int ms) { rec("receiveReadDevTurboData", m, a, ms); }
        public void receiveReadDevRockerData(int a, int b, int c, int d, int e, int f, int g, int h, int i, int j, int k,
                                             int l, int m, int n, int o, int p, int q) {
            rec("receiveReadDevRockerData", a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q);
        }
        public void receiveDevSupportMacroList(List<Integer> l) { rec("receiveDevSupportMacroList", l); }
        public void receivereadDevSupportStepList(List<Integer> l) { rec("receivereadDevSupportStepList", l); }
        public void receiveReadDevMacroData(String json) { rec("receiveReadDevMacroData", json); }
        public void receiveWriteDevDataType(int type) { rec("receiveWriteDevDataType", type); }
    }
}
