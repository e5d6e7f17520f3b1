package cc.dordenix.chirp.l735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.Screen;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.l735.activity.DeviceDetailActivity;
import cc.dordenix.chirp.l735.activity.HandScanActivity;
import cc.dordenix.chirp.l735.activity.HandUpgradeActivity;
import cc.dordenix.chirp.l735.activity.HandVerifyActivity;
import cc.dordenix.chirp.l735.activity.KeyOwnActivity;
import cc.dordenix.chirp.l735.model.DeviceDetailViewModel;
import cc.dordenix.chirp.l735.model.HandUpgradeViewModel;
import cc.dordenix.chirp.use.model.NewDeviceViewModel;
import cc.dordenix.chirp.util.SpUtil;
import cc.dordenix.stand.pad.L735Pad;

/** The L735/M735 screens with the stand-in pad and server: scan and connect, device page, pad test, firmware upgrade. */
@RunWith(RobolectricTestRunner.class)
public class L735PadScreensTest {
    /**
     * Every activity a test opened, destroyed after it in reverse order.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();
    private String server;

    @Before
    public void setUp() throws Exception {
        // Each test gets a new server on a free port; its base URL is kept for the URL checks.
        server = World.startServer();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_ADVERTISE);
    }

    @After
    public void tearDown() throws Exception {
        // Newest first, so an activity goes before the one that opened it.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        // The driver is shared through get(), so each test leaves it disconnected for the next;
        // the idle lets the disconnect be handled before the server stops.
        GamepadBleL735.get().disConnectDevice();
        World.idle(100);
        World.stopServer();
    }

    /** runs the main looper, its clock and the background threads until the condition holds (at most 20 s) */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds: 50 s of looper clock and at least 20 s of real time; the final
        // check reports a timeout.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            World.idle(50);
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        // Kept so tearDown destroys it.
        opened.add(controller);
        return controller.get();
    }

    /** the activity that the app started last, checked to be of this class */
    private <T extends Activity> T next(Class<T> type) {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return open(type, intent);
    }

    /** the device catalogue's entry of a model, as the device tab hands it to the scan or device page */
    private NewDeviceInfo entry(String model) throws InterruptedException {
        // A fresh view model asked for category 1; the first entry whose image name contains the
        // model wins, and none fails with the model's name.
        NewDeviceViewModel catalogue = new NewDeviceViewModel();
        catalogue.getGoodByCategory(1);
        until(() -> catalogue.getGoodByCategoryLiveData().getValue() != null);
        for (NewDeviceInfo info : catalogue.getGoodByCategoryLiveData().getValue()) {
            if (info.getImgName().contains(model)) {
                return info;
            }
        }
        throw new AssertionError(model);
    }

    /** agrees to the app's own permission notice, when it shows it (once) */
    private static void agree() {
        // The notice shows only once, so with no alert dialog up this does nothing.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    /** the pad connected (through the driver), and its device page opened as the device tab does */
    private DeviceDetailActivity devicePage(L735Pad pad, String model) throws Exception {
        // Here the pad is in range before the scan, and the idle lets the scan find it before the
        // connect by address.
        pad.putInRange();
        GamepadBleL735.get().starScan();
        World.idle(100);
        GamepadBleL735.get().connectDevice(pad.getAddress());
        // Also waits for the feature list, which the device page needs.
        until(() -> GamepadBleL735.get().isConnected() && GamepadBleL735.get().getInfo().getFeatureJson() != null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DeviceDetailActivity.class);
        return open(DeviceDetailActivity.class, intent.putExtra("params", entry(model)));
    }

    @Test
    public void scanListsThePadAndATapConnectsAndOpensItsDevicePage() throws Exception {
        // In range before the scan screen opens, so its first scan lists the pad.
        new L735Pad("L735 Pad", "4C:37:33:35:00:01").putInRange();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cc.dordenix.chirp.use.activity.HandScanActivity.class);
        Activity scan = open(cc.dordenix.chirp.use.activity.HandScanActivity.class, intent.putExtra("params", entry("L735")));
        // The permission notice comes before the scan.
        agree();
        ListView list = scan.findViewById(R.id.bl_list_view);
        until(() -> list.getCount() == 1);
        World.idle(100);
        assertTrue(Screen.texts(scan).contains("L735 Pad"));
        // A tap connects; the scan screen then closes and starts the device page.
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(scan::isFinishing);
        assertEquals("Bluetooth connection successful", ShadowToast.getTextOfLatestToast());
        DeviceDetailActivity page = next(DeviceDetailActivity.class);
        assertTrue(Screen.texts(page).containsAll(List.of("L735 Gamepad", "Connected", "v1:2")));
    }

    @Test
    public void aPadMissedByTheScanOrSavedBeforeConnectsUnderItsOwnName() throws Exception {
        // The scan stops before the pad comes in range, so only its address leads to it.
        GamepadBleL735.get().starScan();
        GamepadBleL735.get().stopScan();
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:07");
        pad.putInRange();   // after the scan
        GamepadBleL735.get().connectDevice(pad.getAddress());
        until(() -> GamepadBleL735.get().isConnected());
        assertEquals(pad.getAddress(), App.bleMac);
        GamepadBleL735.get().disConnectDevice();
        until(() -> !GamepadBleL735.get().isConnected());

        L735Pad saved = new L735Pad("M735 Pad", "4C:37:33:35:00:08");
        saved.putInRange();
        // autoConnect uses the saved "bluetooth_mac"; the name then comes from the pad, not from a
        // scan.
        SpUtil.getInstance().setString("bluetooth_mac", saved.getAddress());
        GamepadBleL735.get().autoConnect();
        until(() -> GamepadBleL735.get().isConnected());
        assertEquals("M735 Pad", App.bleName);
    }

    @Test
    public void devicePageShowsThePadItsManualAndRescanComesBackConnected() throws Exception {
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:02");
        DeviceDetailActivity page = devicePage(pad, "L735");
        until(() -> ((ImageView) page.findViewById(R.id.device_image_view)).getDrawable() != null);
        assertTrue(Screen.texts(page).containsAll(List.of("L735 Gamepad", "Connected", "v1:2")));
        page.findViewById(R.id.item_user_manual).performClick();
        Intent manual = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // The manual URL is built on the server's base URL.
        assertEquals(server + "/kraton/file/manual-l735.html", manual.getStringExtra("url"));

        page.findViewById(R.id.rescan).performClick();
        agree();
        // Robolectric doesn't run activities started for a result, so the scan screen is opened
        // from this intent and its result handed back by hand.
        Intent rescan = shadowOf(page).getNextStartedActivityForResult().intent;
        HandScanActivity scan = open(HandScanActivity.class, rescan);
        // Rescanning first disconnects the pad, which the page shows as "Not connected".
        until(() -> !GamepadBleL735.get().isConnected() && Screen.texts(page).contains("Not connected"));
        ListView list = scan.findViewById(R.id.bl_list_view);
        until(() -> list.getCount() == 1);
        list.performItemClick(list.getChildAt(0), 0, 0);
        until(scan::isFinishing);
        shadowOf(page).receiveResult(rescan, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        assertTrue(Screen.texts(page).containsAll(List.of("Connected", "v1:2")));
    }

    @Test
    public void anM735IsToldItHasNoFirmwareUpgradeAndGetsNoLampTab() throws Exception {
        DeviceDetailActivity page = devicePage(new L735Pad("M735 Pad", "4C:37:33:35:00:03"), "M735");
        page.findViewById(R.id.handle_upgrade_layout).performClick();
        assertEquals("This gamepad does not support firmware upgrades", ShadowToast.getTextOfLatestToast());
        page.findViewById(R.id.keys_settings_layout).performClick();
        KeyOwnActivity keys = next(KeyOwnActivity.class);
        RecyclerView tabs = keys.findViewById(R.id.tab_list_view);
        // Scrolls so the last tabs are laid out, as Screen.texts sees only shown views.
        tabs.scrollToPosition(tabs.getAdapter().getItemCount() - 1);   // the last tabs: lamp light (L735), other
        World.idle(100);
        assertTrue(Screen.texts(keys).contains("Other"));
        assertFalse(Screen.texts(keys).contains("Lamp light"));
    }

    @Test
    public void anM735OpensItsOwnManual() throws Exception {
        DeviceDetailActivity page = devicePage(new L735Pad("M735 Pad", "4C:37:33:35:00:07"), "M735");
        // With the page as owner this is the page's own view model; the manual needs its document
        // first.
        DeviceDetailViewModel model = new ViewModelProvider(page).get(DeviceDetailViewModel.class);
        until(() -> model.getDeviceDocument().getValue() != null);
        page.findViewById(R.id.item_user_manual).performClick();
        Intent manual = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(server + "/kraton/file/manual-m735.html", manual.getStringExtra("url"));
    }

    @Test
    public void padTestLightsTheKeysMovesTheSticksAndLeavingEndsTestMode() throws Exception {
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:04");
        devicePage(pad, "L735").findViewById(R.id.handle_test_layout).performClick();
        HandVerifyActivity test = next(HandVerifyActivity.class);
        // Opening the pad test puts the pad in test mode.
        until(pad::inTestMode);
        until(() -> Screen.texts(test).contains("75%"));   // the pad's level 3: three bars of four
        assertEquals(3, ((ViewGroup) test.findViewById(R.id.union_icon)).getChildCount());
        pad.press(0x10, 0x01, 0, 200, 128, 128, 30, 0, 255);   // A and L held, left stick right, right stick down, RT in
        until(() -> Screen.texts(test).containsAll(List.of("(200,127)", "(128,225)", "255")));
        // A key held on the pad shows this colour; B, not held, stays white.
        int lit = test.getColor(R.color.color_65E5D8);
        assertEquals(lit, ((TextView) test.findViewById(R.id.a_test_oval_btn)).getCurrentTextColor());
        assertEquals(lit, ((TextView) test.findViewById(R.id.h_t_tv1)).getCurrentTextColor());
        assertEquals(test.getColor(R.color.white), ((TextView) test.findViewById(R.id.b_test_oval_btn)).getCurrentTextColor());

        test.findViewById(R.id.back).performClick();
        assertTrue(test.isFinishing());
        // Destroys the test screen now and drops it from the list, so tearDown doesn't destroy it
        // twice; leaving must end test mode.
        opened.remove(opened.size() - 1).pause().stop().destroy();
        until(() -> !pad.inTestMode());
    }

    @Test
    public void upgradeSendsTheServersNewerFirmwareToThePadWithBackBlocked() throws Exception {
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:05");
        devicePage(pad, "L735").findViewById(R.id.handle_upgrade_layout).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Only created, so the watcher is on the tips before start and resume begin the upgrade.
        ActivityController<HandUpgradeActivity> controller = Robolectric.buildActivity(HandUpgradeActivity.class, intent);
        opened.add(controller.create());
        HandUpgradeActivity upgrade = controller.get();
        List<String> seen = new ArrayList<>();   // the loading tips shown, and what a press on back did meanwhile
        ((TextView) upgrade.loading.findViewById(R.id.tips)).addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable tip) {
                // Back is pressed once, at the first progress tip; "back" is recorded if the
                // screen stayed and "left" if it finished, then the toast text.
                if (tip.toString().startsWith("Upgrading: ") && !seen.contains("back")) {
                    upgrade.onBackPressed();
                    seen.addAll(List.of(upgrade.isFinishing() ? "left" : "back", ShadowToast.getTextOfLatestToast()));
                }
                seen.add(tip.toString());
            }
        });
        controller.start().postCreate(null).resume().visible();
        until(() -> seen.contains("Upgrade successful"));
        assertTrue(Screen.texts(upgrade).containsAll(List.of("v1:2", "2:1")));
        // Order: three tips, "back", the toast refusing to leave, then the progress tips.
        assertEquals(List.of("Downloading the firmware…", "Download complete, checking the firmware…",
                "Upgrading, keep the gamepad on and near the phone", "back",
                "Upgrading, please wait until it has finished"), seen.subList(0, 5));
        assertTrue(seen.get(5).matches("Upgrading: \\d+%.*"));
        // The pad must hold exactly the server's firmware file.
        try (InputStream in = new URL(server + "/kraton/file/l735.bin").openStream()) {
            assertArrayEquals(in.readAllBytes(), pad.getFirmware());
        }
        // After success the loading dialog is gone and back leaves.
        assertFalse(upgrade.loading.isShowing());
        upgrade.onBackPressed();
        assertTrue(upgrade.isFinishing());
    }

    @Test
    public void aPadWithTheServersVersionIsToldItIsCurrentAndNotFlashed() throws Exception {
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:06");
        // The server's own version, 2:1, so nothing is flashed.
        pad.setVersion(2, 1);
        devicePage(pad, "L735").findViewById(R.id.handle_upgrade_layout).performClick();
        HandUpgradeActivity upgrade = next(HandUpgradeActivity.class);
        until(() -> "Already the latest version".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(Screen.texts(upgrade).containsAll(List.of("v2:1", "2:1")));
        assertFalse(upgrade.loading.isShowing());
        assertEquals(0, pad.getFirmware().length);
    }

    @Test
    public void upgradeTellsOfAFailedQueryOrDownload() throws Exception {
        L735Pad pad = new L735Pad("L735 Pad", "4C:37:33:35:00:07");
        devicePage(pad, "L735").findViewById(R.id.handle_upgrade_layout).performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A copy of the intent with pid 2004, for which the server has no firmware.
        open(HandUpgradeActivity.class, new Intent(intent).putExtra("pid", "2004"));   // no firmware on the server
        until(() -> "Already the latest version".equals(ShadowToast.getTextOfLatestToast()));

        // The original intent, only created, so the query finishes while the server is still up.
        ActivityController<HandUpgradeActivity> controller = Robolectric.buildActivity(HandUpgradeActivity.class, intent);
        opened.add(controller.create());
        HandUpgradeViewModel query = new ViewModelProvider(controller.get()).get(HandUpgradeViewModel.class);
        until(() -> query.getLiveData().getValue() != null);
        World.stopServer();   // gone before the download
        controller.start().postCreate(null).resume().visible();
        until(() -> "Upgrade failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(controller.get().loading.isShowing());
        assertEquals(0, pad.getFirmware().length);
    }
}
