package app.ble.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Looper;

import com.dorravo.sdk.interf.OnBleConnectListener;
import com.dorravo.sdk.interf.OnReadBasicInfoListener;
import com.dorravo.sdk.interf.OnReadDataListener;
import com.dorravo.sdk.interf.OnReadFeatureListener;
import com.dorravo.sdk.interf.OnWriteDataListener;
import com.dorravo.sdk.util.common.BleUtils;
import com.dorravo.sdk.util.common.ListenerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import cc.dordenix.stand.pad.P735Pad;

/** The SDK's write/read round trip through BleUtils, with the P735 stand-in as its peer. */
@RunWith(RobolectricTestRunner.class)
public class P735RoundTripTest {
    final List<String> calls = new ArrayList<>();

    @Before
    public void resetSdk() {
        BleManager.instance = null; // the SDK's singletons outlive a test
        PollState.instance = null;
        DeviceResponseHandler.instance = null;
    }

    void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The last call reported that starts with this prefix. */
    String last(String prefix) {
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).startsWith(prefix)) return calls.get(i).substring(prefix.length());
        }
        throw new AssertionError("no " + prefix + " in " + calls);
    }

    @Test
    public void scannedPadConnectsAndReadsBackWhatIsWritten() throws Exception {
        new P735Pad("98:B6:E9:00:07:35").putInRange();
        List<BluetoothDevice> found = new ArrayList<>();
        BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner().startScan(new ArrayList<>(),
                new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        found.add(result.getDevice());
                    }
                });
        idle(200);
        assertEquals(1, found.size());
        assertEquals("Chirp P735", found.get(0).getName());

        Object recorder = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{OnBleConnectListener.class,
                OnReadBasicInfoListener.class, OnReadFeatureListener.class, OnReadDataListener.class, OnWriteDataListener.class},
                (proxy, method, args) -> {
                    StringBuilder call = new StringBuilder(method.getName());
                    for (Object arg : args) call.append(' ').append(arg);
                    calls.add(call.toString());
                    if (method.getName().equals("receiveDeviceInfo")) BleUtils.getInstance().readCKDeviceFeature(); // as GamepadBle does
                    return null;
                });
        ListenerManager listeners = ListenerManager.getInstance();
        listeners.setOnBleConnectListener((OnBleConnectListener) recorder);
        listeners.setOnReadBasicInfoListener((OnReadBasicInfoListener) recorder);
        listeners.setOnChangeKeyReadFeatureListener((OnReadFeatureListener) recorder);
        listeners.setOnChangeKeyReadDataListener((OnReadDataListener) recorder);
        listeners.setOnChangeKeyWriteDataListener((OnWriteDataListener) recorder);
        BleUtils.getInstance().connectDevice(RuntimeEnvironment.getApplication(), found.get(0));
        idle(100);
        Thread.sleep(150); // the SDK reads name and info from its own thread after discovery
        idle(500);
        assertTrue(calls.get(0).startsWith("connectionSucceeded "));
        assertEquals("1013 2009 1.23 2", last("receiveDeviceInfo "));
        assertEquals("Chirp P735", last("receiveDeviceName "));
        assertTrue(last("receiveCKDeviceFeature ").contains("\"isHasTurbo\":1,\"macroArray\":[1,1,1,1,1,1,1,1,1]"));

        String motor = "{\"motor1\":10,\"motor2\":20,\"motor3\":30,\"motor4\":40,\"autoShutdownTime\":15}";
        BleUtils.getInstance().writeDeviceMotorData(motor);
        idle(100);
        assertEquals("4", last("writeDeviceFunctionDataSuccess "));
        BleUtils.getInstance().readDeviceMotorData();
        idle(100);
        assertEquals(motor, last("receiveDeviceMotorData "));

        BleUtils.getInstance().readDeviceSupportMacroList();
        idle(200);
        assertEquals("[18, 19, 13, 14, 15, 16, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 93, 94]", last("receiveDeviceSupportMacroList "));
        String step = "{\"stepStateList\":[3,0,0,0,0,0,1,0,0,0,0,0,0,0,0,0,0,1],\"stepTime\":50},"
                + "{\"stepStateList\":[0,8,0,1,0,0,0,1,0,0,0,0,0,0,0,0,1,0],\"stepTime\":1275}";
        String macro = "{\"macroData\":[" + step + "," + step + "],\"macroIndex\":2,\"cycleTime\":100,\"burstMode\":1,\"stepNumber\":4}";
        BleUtils.getInstance().writeDeviceMacroData(macro); // 23 bytes: two pages
        idle(200);
        assertEquals("7", last("writeDeviceFunctionDataSuccess "));
        BleUtils.getInstance().readDeviceMacroData(2);
        idle(200);
        assertEquals(macro, last("receiveDeviceMacroData "));
        BleUtils.getInstance().readDeviceMacroData(3);
        idle(200);
        assertEquals("{\"macroIndex\":3,\"stepNumber\":0}", last("receiveDeviceMacroData "));
        assertTrue(calls.stream().noneMatch(c -> c.startsWith("connectionFailed") || c.startsWith("connectionTimeOut")));
    }
}
