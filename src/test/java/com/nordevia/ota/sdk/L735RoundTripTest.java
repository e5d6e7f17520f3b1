package com.nordevia.ota.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import cc.dordenix.stand.pad.L735Pad;

/** OTAUtils as GamepadBleL735 drives it, with the L735 pad stand-in as its peer. */
@RunWith(RobolectricTestRunner.class)
public class L735RoundTripTest {
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());

    /** runs the main looper until an event starting with the prefix has come */
    private String await(String prefix) throws InterruptedException {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (events) {
                for (String e : events) {
                    if (e.startsWith(prefix)) {
                        events.clear();
                        return e;
                    }
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError(prefix + " never came: " + events);
    }

    @Test
    public void scanConnectSettingsAndFirmware() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:01");
        OTAUtils ota = new OTAUtils(app, new OTAUtilsTest.Recorder(events));
        pad.putInRange();
        ota.starScan();
        assertEquals("onDeviceSearch[4C:37:33:35:00:01, -50, null]", await("onDeviceSearch"));
        ota.stopScan();

        ota.connectDevice(pad.getAddress());
        await("onConnected[true]");
        ota.readDevInfo();
        assertEquals("receiveDevInfo[045e, 027e, 1:2, 2]", await("receiveDevInfo"));
        ota.readDevFerture();
        assertTrue(await("receiveDevFertureJson").contains("\"lamplightArray\":[1,1,1,1,1]"));

        ota.writeDevMotorData(10, 20, 30, 40, 300);
        await("receiveWriteDevDataType[4]");
        ota.readDevMotorData();
        assertEquals("receiveDevMotorData[{\"motor1\":10,\"motor2\":20,\"motor3\":30,\"motor4\":40,\"shutDownTime\":300}]",
                await("receiveDevMotorData"));

        byte[] firmware = new byte[100];
        for (int i = 0; i < firmware.length; i++) {
            firmware[i] = (byte) (i * 7);
        }
        File file = File.createTempFile("firmware", ".bin");
        Files.write(file.toPath(), firmware);
        ota.sendCrcData(file.getPath());
        await("onCRCSuccess[true, false]");
        ota.startOTA(file.getPath());
        await("onOTASuccess[true, false]");
        assertArrayEquals(firmware, pad.getFirmware());
    }
}
