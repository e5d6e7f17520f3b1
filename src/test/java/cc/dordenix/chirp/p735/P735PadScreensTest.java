/*
 * Runs the device jobs end to end through the real screens and SDK: scanning and connecting, the
 * device page and its manual, the pad test and firmware upgrade. setUp resets the SDK singletons,
 * points GamepadBle at the new Bluetooth adapter and registers it again as the SDK's listener. It
 * also starts World's server, puts a pad in range and grants permissions. scanScreen() and
 * devicePage() are the two entry points the tests build on, and until() runs the main looper
 * through World.waitFor. tearDown stops the server, which one test also does itself partway
 * through.
 */
package cc.dordenix.chirp.p735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProvider;

import com.dorravo.sdk.util.common.ListenerManager;
import com.karumi.dexter.DexterActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.ble.connect.BleManager;
import app.ble.connect.DeviceResponseHandler;
import app.ble.connect.PollState;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.Screen;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.info.NewDeviceInfo;
import cc.dordenix.chirp.p735.activity.DeviceDetailActivity;
import cc.dordenix.chirp.p735.activity.HandUpgradeActivity;
import cc.dordenix.chirp.p735.activity.HandVerifyActivity;
import cc.dordenix.chirp.p735.model.DeviceDetailViewModel;
import cc.dordenix.chirp.p735.model.HandUpgradeViewModel;
import cc.dordenix.chirp.use.activity.HandScanActivity;
import cc.dordenix.chirp.use.activity.WebActivity;
import cc.dordenix.stand.pad.P735Pad;

/** The P735 jobs through the screens and the real SDK, with the stand-in pad and server. */
@RunWith(RobolectricTestRunner.class)
public class P735PadScreensTest {
    /**
     * devicePage connects to the pad by this address.
     */
    static final String MAC = "98:B6:E9:00:07:35";
    /**
     * Granted in setUp and denied in one test to take the refusal path.
     */
    static final String[] PERMISSIONS = {"android.permission.ACCESS_COARSE_LOCATION", "android.permission.ACCESS_FINE_LOCATION",
            "android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_ADVERTISE"};
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Handed to each screen as the "params" extra; setUp fills it in.
     */
    final NewDeviceInfo info = new NewDeviceInfo();
    String server;
    P735Pad pad;

    @Before
    public void setUp() throws Exception {
        // the SDK's singletons and GamepadBle outlive a test, while each test has a new Bluetooth adapter
        BleManager.instance = null;
        PollState.instance = null;
        DeviceResponseHandler.instance = null;
        GamepadBle ble = GamepadBle.get();
        Field adapter = GamepadBle.class.getDeclaredField("mBluetoothAdapter");
        adapter.setAccessible(true);
        adapter.set(ble, BluetoothAdapter.getDefaultAdapter());
        // Registers GamepadBle again with the SDK's listener manager, so SDK callbacks reach it
        // after the singletons were cleared.
        ListenerManager listeners = ListenerManager.getInstance();
        listeners.setOnBleConnectListener(ble);
        listeners.setOnReadBasicInfoListener(ble);
        listeners.setOnChangeKeyReadFeatureListener(ble);
        listeners.setOnChangeKeyReadDataListener(ble);
        listeners.setOnChangeKeyWriteDataListener(ble);
        listeners.setOnButtonStatusListener(ble);
        listeners.setOnChangeKeyReadOtaGuidListener(ble);

        // The server's base URL, used for the image and manual addresses.
        server = World.startServer();
        pad = new P735Pad(MAC);
        pad.putInRange();
        shadowOf(app).grantPermissions(PERMISSIONS);
        info.setId(2); // the server's P735 entry, as the device tab hands it on
        info.setImgName("P735 Gamepad");
        info.setImgurl(server + "/kraton/file/pad.png");
    }

    @After
    public void tearDown() {
        World.stopServer();
    }

    /** Runs the main looper, its clock going on, and the app's threads until the condition holds. */
    static void until(BooleanSupplier condition) {
        // Leaves the timeout and retrying to World.waitFor, running the looper on each try.
        World.waitFor(() -> {
            World.idle(20);
            return condition.getAsBoolean();
        });
    }

    /** The device tab's scan screen, its explanation (shown once) agreed to. */
    HandScanActivity scanScreen() {
        Intent intent = new Intent(app, HandScanActivity.class).putExtra("params", info);
        HandScanActivity scan = Robolectric.buildActivity(HandScanActivity.class, intent).setup().get();
        // The explanation dialog appears only on first use, so it is answered only while it is up.
        if (ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()) {
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        // Lets the scan run long enough to list a pad that is in range.
        World.idle(300);
        return scan;
    }

    /** The pad connected and its device page open. */
    DeviceDetailActivity devicePage() {
        GamepadBle.get().connect(MAC);
        // Waits for the feature JSON as well, since a connection alone does not mean the pad has
        // been read.
        until(() -> GamepadBle.get().isConnect() && GamepadBle.get().getInfo().getFeatureJson() != null);
        return Robolectric.buildActivity(DeviceDetailActivity.class,
                new Intent(app, DeviceDetailActivity.class).putExtra("params", info)).setup().get();
    }

    @Test
    public void scanListsThePadAndATapOpensItsDevicePage() {
        HandScanActivity scan = scanScreen();
        ListView list = scan.findViewById(R.id.bl_list_view);
        // Only the pad from setUp is in range at first.
        assertEquals(1, list.getCount());
        assertEquals("Chirp P735", ((TextView) list.getAdapter().getView(0, null, list)).getText().toString());
        World.idle(10000); // the timed scan is over: a rescan lists a pad come in range since
        new P735Pad("98:B6:E9:00:07:36").putInRange();
        scan.findViewById(R.id.rescan).performClick();
        World.idle(300);
        assertEquals(2, list.getCount());
        shadowOf(list).performItemClick(0);
        // A tap connects first, and the device page starts only after that.
        until(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("Bluetooth connection successful", ShadowToast.getTextOfLatestToast());
        DeviceDetailActivity page = World.next(DeviceDetailActivity.class);
        assertEquals("P735 Gamepad", ((NewDeviceInfo) page.getIntent().getSerializableExtra("params")).getImgName());
        // The scan screen closes once the device page is started.
        assertTrue(scan.isFinishing());
    }

    @Test
    public void scanScreenReportsATimeoutAndAFailedConnection() {
        HandScanActivity scan = scanScreen();
        ListView list = scan.findViewById(R.id.bl_list_view);
        pad.switchOff(); // listed, then gone
        shadowOf(list).performItemClick(0);
        // Just past 10 s of looper time lets the connection timeout run out.
        World.idle(10100);
        assertEquals("Bluetooth connection timeout", ShadowToast.getTextOfLatestToast());

        pad.putInRange();
        shadowOf(list).performItemClick(0);
        // Steps the looper one task at a time, at most 500 tasks, to stop as soon as the link is
        // up and before any read.
        for (int i = 0; i < 500 && !GamepadBle.get().isConnect(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
        pad.switchOff(); // the link up, nothing read yet
        World.idle(100);
        assertEquals("Bluetooth connection failed", ShadowToast.getTextOfLatestToast());
        // A failed connection leaves the scan screen open for another try.
        assertFalse(scan.isFinishing());
    }

    @Test
    public void scanScreenMeetsARefusedPermissionAndBluetoothOff() {
        // Denied permissions make the scan screen start Dexter's request screen. That screen is
        // built and answered here with every permission refused.
        shadowOf(app).denyPermissions(PERMISSIONS);
        HandScanActivity scan = scanScreen();
        DexterActivity dexter = Robolectric.buildActivity(DexterActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowActivity.PermissionsRequest asked = shadowOf(dexter).getLastRequestedPermission();
        int[] refused = new int[asked.requestedPermissions.length];
        Arrays.fill(refused, PackageManager.PERMISSION_DENIED);
        dexter.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, refused);
        World.idle(300);
        // The refusal shows perm_tips4 on the scan screen, and no pad is listed.
        assertTrue(Screen.texts(scan).contains(app.getString(R.string.perm_tips4)));
        assertEquals(0, ((ListView) scan.findViewById(R.id.bl_list_view)).getCount());

        shadowOf(app).grantPermissions(PERMISSIONS);
        // With Bluetooth off, the scan screen shows a toast and closes.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        scan = scanScreen();
        assertEquals("请打开蓝牙", ShadowToast.getTextOfLatestToast());
        assertTrue(scan.isFinishing());
    }

    @Test
    public void devicePageShowsThePadOpensItsManualAndRescansBackConnected() {
        DeviceDetailActivity page = devicePage();
        // The image loads from the server in the background, so the test waits for it.
        until(() -> ((ImageView) page.findViewById(R.id.device_image_view)).getDrawable() != null);
        assertTrue(Screen.texts(page).containsAll(List.of("P735 Gamepad", "Connected", "v1.23")));

        page.findViewById(R.id.item_user_manual).performClick();
        WebActivity manual = World.next(WebActivity.class);
        assertEquals(server + "/kraton/file/manual-p735.html", shadowOf((WebView) manual.findViewById(R.id.web_view)).getLastLoadedUrl());

        page.findViewById(R.id.rescan).performClick();
        World.idle(100);
        // Rescan starts the scan screen for a result. Robolectric does not start it, so it is
        // built from that intent and its result is passed back by hand.
        ShadowActivity.IntentForResult forResult = shadowOf(page).getNextStartedActivityForResult();
        var rescan = Robolectric.buildActivity(cc.dordenix.chirp.p735.activity.HandScanActivity.class, forResult.intent).setup().get();
        World.idle(300);
        // Opening the rescan drops the connection, so the page shows Not connected until a pad is
        // picked.
        assertTrue(Screen.texts(page).contains("Not connected"));
        shadowOf((ListView) rescan.findViewById(R.id.bl_list_view)).performItemClick(0);
        until(rescan::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(rescan).getResultCode());
        shadowOf(page).receiveResult(forResult.intent, Activity.RESULT_OK, shadowOf(rescan).getResultIntent());
        World.idle(100);
        assertTrue(Screen.texts(page).containsAll(List.of("Connected", "v1.23")));
    }

    @Test
    public void aManualTheServerRefusesIsReportedAsNone() {
        info.setId(1); // the L735 entry: it holds no P735
        DeviceDetailViewModel model = new ViewModelProvider(devicePage()).get(DeviceDetailViewModel.class);
        List<String> manuals = new ArrayList<>();
        model.getDeviceDocument().observeForever(manuals::add);
        until(() -> !manuals.isEmpty());
        // A manual the server refuses still reaches the observer, as a null value.
        assertNull(manuals.get(0));
    }

    @Test
    public void padTestLightsKeysMovesSticksAndLeavingEndsTestMode() {
        devicePage().findViewById(R.id.handle_test_layout).performClick();
        // The pad test screen is built from the intent the device page started.
        var controller = Robolectric.buildActivity(HandVerifyActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        HandVerifyActivity test = controller.get();
        World.idle(200);
        assertTrue(pad.testMode);
        pad.press(1, 1, 1, 7, 200, 0, 1, 18, 200, 60, 200, 60); // A, left trigger at 200, left stick to (200,60)
        World.idle(100);
        // A pressed key draws its label in the highlight colour.
        assertEquals(test.getColor(R.color.color_65E5D8), ((TextView) test.findViewById(R.id.a_test_oval_btn)).getCurrentTextColor());
        assertEquals("200", ((TextView) test.findViewById(R.id.left_progress_solid_value_tv)).getText().toString());
        assertEquals("(200,60)", ((TextView) test.findViewById(R.id.left_joystick_tv_value)).getText().toString());
        // Destroying the test screen takes the pad out of test mode.
        controller.pause().stop().destroy();
        World.idle(200);
        assertFalse(pad.testMode);
    }

    @Test
    public void upgradeSendsTheServersNewerFirmwareAndCallsTheSameVersionCurrent() throws Exception {
        pad.version = 0x105; // 1.05, the server has 1.10
        devicePage().findViewById(R.id.handle_upgrade_layout).performClick();
        // Runs only create() first so the tips listener is on the loading view before start and
        // resume begin the work.
        var controller = Robolectric.buildActivity(HandUpgradeActivity.class, shadowOf(app).getNextStartedActivity()).create();
        HandUpgradeActivity upgrade = controller.get();
        List<String> tips = new ArrayList<>();
        ((TextView) upgrade.loading.findViewById(R.id.tips)).addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            public void onTextChanged(CharSequence s, int start, int before, int count) { }
            public void afterTextChanged(Editable s) { tips.add(s.toString()); }
        });
        controller.start().resume().visible();
        until(upgrade::isFinishing); // the app lets the flashed pad go
        assertEquals("1.10", ((TextView) upgrade.findViewById(R.id.new_version_view)).getText().toString());
        // The pad holds every byte of the server's firmware file.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/cc/dordenix/stand/server/data/files/p735.fot")), pad.firmware);
        String upgrading = upgrade.getString(R.string.this_upgrade5);
        assertTrue(tips.contains(upgrade.getString(R.string.this_upgrade3))); // downloading
        // The last six tips: the start of the flash, each quarter of the transfer, then the
        // finished message.
        assertEquals(List.of(upgrading, upgrading + "25%。。。", upgrading + "50%。。。", upgrading + "75%。。。",
                upgrading + "100%。。。", upgrade.getString(R.string.this_upgrade8)), tips.subList(tips.size() - 6, tips.size()));
        assertTrue(ShadowToast.showedToast(upgrade.getString(R.string.this_upgrade8)));

        // Same version as the server's: the page reports it as current and hides the loading view.
        pad.version = 0x110;
        devicePage().findViewById(R.id.handle_upgrade_layout).performClick();
        HandUpgradeActivity again = World.next(HandUpgradeActivity.class);
        until(() -> ShadowToast.showedToast(app.getString(R.string.this_upgrade2)));
        assertFalse(again.loading.isShowing());
    }

    @Test
    public void upgradeTellsOfAFailedQueryFlashOrDownload() {
        devicePage().findViewById(R.id.handle_upgrade_layout).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        // The pid extra picks the server's firmware entry; 2010 has none.
        var screen = Robolectric.buildActivity(HandUpgradeActivity.class, new Intent(intent).putExtra("pid", "2010")).setup();
        until(() -> ShadowToast.showedToast(app.getString(R.string.this_upgrade2))); // the server has no firmware for it
        screen.pause().stop().destroy();

        // With 2003 the pad refuses the image, so nothing is flashed and firmware stays empty.
        screen = Robolectric.buildActivity(HandUpgradeActivity.class, new Intent(intent).putExtra("pid", "2003")).setup();
        until(() -> ShadowToast.showedToast(app.getString(R.string.this_upgrade10))); // the pad refuses an L735 image
        assertFalse(screen.get().loading.isShowing());
        assertEquals(0, pad.firmware.length);
        screen.pause().stop().destroy();

        ShadowToast.reset();
        // Built with create() only, so the query answers while the server is still up and the
        // download begins only on resume, after the server has stopped.
        ActivityController<HandUpgradeActivity> down = Robolectric.buildActivity(HandUpgradeActivity.class, intent).create();
        HandUpgradeViewModel query = new ViewModelProvider(down.get()).get(HandUpgradeViewModel.class);
        until(() -> query.getLiveData().getValue() != null);
        World.stopServer(); // gone before the download
        down.start().resume().visible();
        until(() -> ShadowToast.showedToast(app.getString(R.string.this_upgrade10)));
        assertFalse(down.get().loading.isShowing());
    }
}
