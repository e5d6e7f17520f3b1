/*
 * Drives the L735 key settings screen end to end under Robolectric. open connects GamepadBleL735
 * to an L735Pad put in range and builds KeyOwnActivity, sharing both through the fields pad and a.
 * The tab methods then work each tab through clicks, dialogs and popups, and compare the bytes
 * that pad.setting returns with fixed arrays after each apply. The main looper is advanced either
 * with its clock (until, World.idle) or with its clock standing (pump) while the app's threads run
 * in real time. everyTab moves right after each tab, so each tab method relies on the one before
 * it having run.
 */
package cc.dordenix.chirp.l735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.Screen;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.activity.KeyOwnActivity;
import cc.dordenix.chirp.l735.adapter.ComboAdapter;
import cc.dordenix.chirp.l735.adapter.ModifyKeysAdapter;
import cc.dordenix.chirp.l735.entity.MacroBornInfo;
import cc.dordenix.chirp.l735.view.MacroLayout;
import cc.dordenix.chirp.l735.view.MacroListView;
import cc.dordenix.chirp.view.HScrollView;
import cc.dordenix.stand.pad.L735Pad;

/**
 * The L735 key settings, each tab as a user goes through it (read the pad's settings, change, revoke, change, apply,
 * the pad's acknowledgement, read back), with the real L735 SDK and the stand-in pad. One sequence: one connection.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h360dp-xhdpi")
public class KeySettingsTest {
    /**
     * Set by open; the tab methods press keys on it and read back the bytes written to it.
     */
    L735Pad pad;
    /**
     * Replaced by open and by aMissingFeatureAndAnEarlyApply, which rebuild the activity.
     */
    KeyOwnActivity a;

    /** runs the main looper with its clock (the driver posts delayed reads) while the app's threads work */
    static void until(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            // Gives up after 300 rounds, each advancing the looper clock by 50 ms and sleeping 10
            // ms: at most about 15 s of looper time and 3 s of real time.
            assertTrue("timed out", i < 300);
            World.idle(50);
            Thread.sleep(10);
        }
    }

    /** runs the main looper's due tasks for a while, its clock standing: while recording, the steps' timers flood it */
    static void pump(long ms) throws InterruptedException {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        // Loops on wall time, running one due task at a time and sleeping 5 ms when none is due,
        // so results that background threads post are still run within the window.
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; ) {
            if (main.isIdle()) {
                Thread.sleep(5);
            } else {
                main.runOneTask();
            }
        }
    }

    static void toast(String text) throws InterruptedException {
        // Waits for exactly this text as the latest toast, then clears the toast record so that a
        // later call with the same text cannot match this one.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    /** connects as the app does (a scan, then the address) and opens the key settings as the device page does */
    void open(String name, String mac) throws InterruptedException {
        pad = new L735Pad(name, mac);
        // The scan starts before the pad enters range, and the looper runs 100 ms before
        // connecting by address, in the app's order.
        GamepadBleL735.get().starScan();
        pad.putInRange();
        World.idle(100);
        GamepadBleL735.get().connectDevice(mac);
        // Waits until App.bleMac names this pad and the feature JSON is present, because the
        // activity builds its tabs from that JSON; the second test shows that a list without
        // rockArray gives one tab fewer.
        until(() -> mac.equals(App.bleMac) && GamepadBleL735.get().getInfo().getFeatureJson() != null);
        a = Robolectric.buildActivity(KeyOwnActivity.class).setup().get();
        World.idle(300);
    }

    /** a click, more than FastClick's 500 ms after the last one */
    void click(int id) throws InterruptedException {
        // 510 ms of looper time puts the previous click more than 500 ms behind, so FastClick does
        // not drop this one.
        World.idle(510);
        a.findViewById(id).performClick();
        World.idle(100);
    }

    static void item(AdapterView<?> view, int position) {
        // No view is passed, and the position doubles as the item id.
        view.performItemClick(null, position, position);
    }

    static ViewGroup popup(int id) {
        // Only the most recent popup window is searched, so this must follow directly after the
        // click that opened it.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id);
    }

    @Test
    public void everyTab() throws Exception {
        // Grants the Bluetooth scan and connect permissions before anything connects.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        open("L735 Pad", "4C:37:33:35:00:01");
        List<String> texts = Screen.texts(a);
        // All seven tab labels must be shown before any tab is worked on.
        assertTrue(texts.toString(), texts.containsAll(List.of("Modify keys", "Joystick", "Motor", "Combo", "MacroM1",
                "Lamp light", "Other")));
        remapKeys();
        // Each move right goes through click(), so the FastClick gap is kept and the tabs are
        // visited in order.
        click(R.id.chevron_right_layout);
        joystick();
        click(R.id.chevron_right_layout);
        motor();
        click(R.id.chevron_right_layout);
        turbo();
        click(R.id.chevron_right_layout);
        macro();
        click(R.id.chevron_right_layout);
        lamp();
        click(R.id.chevron_right_layout);
        other();

        // Disconnecting finishes the activity, so the second pad gets a fresh KeyOwnActivity.
        GamepadBleL735.get().disConnectDevice();
        until(() -> a.isFinishing());   // the pad's gone: the key settings close
        open("M735 Pad", "4D:37:33:35:00:02");
        texts = Screen.texts(a);
        // The M735 pad shows an Other tab but no lamp tab, so the tab set follows the connected
        // pad.
        assertTrue(texts.toString(), texts.contains("Other") && !texts.contains("Lamp light"));
    }

    /** a feature list without the sticks' entry keeps the other tabs; apply before the pad's turbo data has come writes nothing */
    @Test
    public void aMissingFeatureAndAnEarlyApply() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        open("L735 Pad", "4C:37:33:35:00:03");
        EssentialInfo info = GamepadBleL735.get().getInfo();
        JSONObject features = new JSONObject(info.getFeatureJson());
        // The edited JSON is stored back into the shared info, and the activity is rebuilt after
        // finishing the old one, so its tabs come from the shortened list.
        features.remove("rockArray");
        info.setFeatureJson(features.toString());
        a.finish();
        a = Robolectric.buildActivity(KeyOwnActivity.class).setup().get();
        World.idle(300);
        RecyclerView tabs = a.findViewById(R.id.tab_list_view);
        assertEquals(6, tabs.getAdapter().getItemCount()); // all but the joystick
        // With one tab gone the positions shift, and index 2 is now the combo tab.
        tabs.getChildAt(2).findViewById(R.id.item_click).performClick(); // combo
        // Runs the fragment switch now, so the apply button and grid found next belong to the
        // combo tab.
        a.getSupportFragmentManager().executePendingTransactions();
        a.findViewById(R.id.apply).performClick(); // before the pad's turbo data has come
        AdapterView<?> grid = a.findViewById(R.id.combo_grid_view);
        // The grid still fills to 16 cells after the early apply.
        until(() -> grid.getAdapter().getCount() == 16);
        GamepadBleL735.get().disConnectDevice();
        until(() -> a.isFinishing());
    }

    /** A's place gets B (revoked, then applied); an unapplied change is revoked */
    void remapKeys() throws Exception {
        AdapterView<?> grid = a.findViewById(R.id.modify_keys_grid_view);
        ModifyKeysAdapter keys = (ModifyKeysAdapter) grid.getAdapter();
        // Waits for all 16 keys to load before the first cell is touched.
        until(() -> keys.getCount() == 16);
        // Pass 0 revokes the change and pass 1 applies it.
        for (int pass = 0; pass < 2; pass++) {
            // Each pass starts from value 1, which shows that the revoke in pass 0 restored it.
            assertEquals(1, keys.getData().get(0).getUpdateValue());
            item(grid, 0);
            Dialog dialog = ShadowDialog.getLatestDialog();
            // Row 1 of the dialog's list, confirmed with define, sets the first key's value to 2.
            item(dialog.findViewById(R.id.keys_list), 1);
            dialog.findViewById(R.id.define).performClick();
            assertEquals(2, keys.getData().get(0).getUpdateValue());
            click(pass == 0 ? R.id.revoke : R.id.apply);
        }
        toast("Successfully changed keys");
        // After the apply, the values read back for keys 0 and 1 are both 2.
        until(() -> keys.getData().get(0).getUpdateValue() == 2 && keys.getData().get(1).getUpdateValue() == 2);
    }

    /** left: a preset curve and a dead zone, right: Y inverted; the unchanged right curve stays as it was */
    void joystick() throws Exception {
        // The joystick views appear only after the tab switch, so the test waits for one of them
        // and then lets 600 ms more pass before opening the popup.
        until(() -> a.findViewById(R.id.left_cb_x_reverse) != null);
        World.idle(600);
        click(R.id.left_pop_window_view);
        ViewGroup presets = popup(R.id.pop_joystick_parent_layout);
        assertEquals("Fast", ((TextView) presets.getChildAt(1)).getText().toString());
        // The preset popup has six children, index 1 labelled Fast, and clicking it selects that
        // preset.
        assertEquals(6, presets.getChildCount());
        presets.getChildAt(1).performClick();
        CheckBox rightY = a.findViewById(R.id.right_cb_y_reverse);
        rightY.setChecked(true);
        View slider = a.findViewById(R.id.left_seekbar_pressure).findViewById(R.id.left_slider);
        // A move at x 40 on the left slider changes the dead zone through the slider's own touch
        // handling.
        slider.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 40, 0, 0));
        click(R.id.apply);
        toast("Write finish");
        // The 17 bytes the pad stores under 0x34 must match exactly after the write.
        assertArrayEquals(new byte[]{20, 0, 14, 14, 53, 80, 0, 0, 0, 0, 0, 25, 25, 75, 75, 0, 1}, pad.setting(0x34));
        World.idle(1000);
        // After a second of looper time, the left label shows the value read back from the pad.
        assertEquals("快速", ((TextView) a.findViewById(R.id.left_pop_select_value_tv)).getText().toString()); // read back
        // An unapplied uncheck followed by revoke restores the applied state, so the box is
        // checked again.
        rightY.setChecked(false);
        click(R.id.revoke);
        assertTrue(rightY.isChecked());
    }

    void motor() throws Exception {
        SeekBar left = a.findViewById(R.id.left_motor_seekbar);
        // The motor values are read from the pad before any edit, so the left bar starts at 100.
        until(() -> left.getProgress() == 100);
        left.setProgress(30);
        click(R.id.revoke);
        // Revoke puts the unapplied 30 back to the pad's 100.
        assertEquals(100, left.getProgress());
        left.setProgress(40);
        ((SeekBar) a.findViewById(R.id.right_motor_seekbar)).setProgress(60);
        ((SeekBar) a.findViewById(R.id.close_time_seekbar)).setProgress(10);
        click(R.id.apply);
        toast("Write finish");
        // Six bytes under 0x38, and the shown texts 40, 60 and 10min confirm that the screen keeps
        // the applied values.
        assertArrayEquals(new byte[]{40, 60, 100, 100, 10, 0}, pad.setting(0x38));
        assertTrue(Screen.texts(a).containsAll(List.of("40", "60", "10min")));
    }

    /** Y manual, A automatic, 10 Hz: revoked twice, then applied */
    void turbo() throws Exception {
        AdapterView<?> grid = a.findViewById(R.id.combo_grid_view);
        until(() -> grid.getAdapter().getCount() == 16);
        ComboAdapter combo = (ComboAdapter) grid.getAdapter();
        SeekBar speed = a.findViewById(R.id.right_combo_seekbar);
        // Each pass clicks cell 0 once and cell 2 twice and sets the speed to 10; passes 0 and 1
        // revoke, after which cell 0's status is 0 and the speed is back at 20, and pass 2
        // applies.
        for (int pass = 0; pass < 3; pass++) {
            item(grid, 0);
            item(grid, 2);
            item(grid, 2);
            speed.setProgress(10);
            click(pass < 2 ? R.id.revoke : R.id.apply);
            if (pass < 2) {
                assertEquals(0, combo.getData().get(0).getClickStatus());
                assertEquals(20, speed.getProgress());
            }
        }
        toast("Write finish");
        assertArrayEquals(new byte[]{5, 0, 0, 0, 4, 0, 0, 0, (byte) 200, 0}, pad.setting(0x3d));
        // The read-back states after the write: cell 2 reaches status 2, cell 0 has status 1 and
        // the speed is 10.
        until(() -> combo.getData().get(2).getClickStatus() == 2);
        assertEquals(1, combo.getData().get(0).getClickStatus());
        assertEquals(10, speed.getProgress());
    }

    /** each step: its time, to the pad's 10 ms, and its cells that are on (key/direction) */
    static List<String> steps(MacroLayout layout) {
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            MacroListView step = (MacroListView) layout.getChildAt(i);
            // Integer division cuts the head time to a multiple of 10, so 87 becomes 80ms; each
            // cell that is on adds its key, plus /direction when the direction is positive.
            StringBuilder s = new StringBuilder(step.getHeadTime() / 10 * 10 + "ms");
            for (MacroBornInfo cell : step.getBornAdapter().getData()) {
                if (cell.getStatus() == 1) {
                    s.append(' ').append(cell.getKey()).append(cell.getDirection() > 0 ? "/" + cell.getDirection() : "");
                }
            }
            steps.add(s.toString());
        }
        return steps;
    }

    /** slot MR: record A, D-pad up, left stick up, nothing; edit; apply; the pad's macro is the one applied */
    void macro() throws Exception {
        RecyclerView tabs = a.findViewById(R.id.tab_list_view);
        // The macro tab's dropdown opens the slot popup, whose last child is slot MR.
        tabs.getChildAt(4).findViewById(R.id.tv_dd).performClick();
        ViewGroup slots = popup(R.id.pop_list_parent);
        slots.getChildAt(slots.getChildCount() - 1).performClick();
        World.idle(300);
        MacroLayout layout = a.findViewById(R.id.center_group);
        // Waits for the 15 entries of the left list, the sign that the macro tab has loaded.
        until(() -> ((ListView) a.findViewById(R.id.left_list_view)).getCount() == 15);
        record(new int[]{0x10, 128, 128}, new int[]{0x01, 128, 128}, new int[]{0, 128, 255}, new int[]{0, 128, 128});
        // Four presses give five steps, the last two with no cell on; cells() drops the times
        // before comparing.
        assertEquals(List.of(" 1", " 13,14,15,16/1", " 18/1", "", ""), cells(steps(layout)));
        item((MacroListView) layout.getChildAt(3), 5);   // B in the fourth step
        int time = ((MacroListView) layout.getChildAt(0)).getHeadTime();
        // Position 0 of the first step opens its time dialog; after two right-chevron clicks 510
        // ms apart and sure, the time is checked below as exactly 10 ms longer.
        item((MacroListView) layout.getChildAt(0), 0);   // the first step 10 ms longer
        Dialog cycle = ShadowDialog.getLatestDialog();
        cycle.findViewById(R.id.chevron_right).performClick();
        World.idle(510);
        cycle.findViewById(R.id.chevron_right).performClick();
        cycle.findViewById(R.id.sure).performClick();
        item((MacroListView) layout.getChildAt(4), 0);   // the fifth step deleted
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_this_column).performClick();
        World.idle(100);
        List<String> applied = steps(layout);
        // After B is added to step four and step five is deleted, four steps remain.
        assertEquals(List.of(" 1", " 13,14,15,16/1", " 18/1", " 2"), cells(applied));
        assertEquals(time + 10, ((MacroListView) layout.getChildAt(0)).getHeadTime());
        click(R.id.apply);
        toast("Write finish");
        // After the write the layout is rebuilt from the pad's read-back, and it must equal the
        // applied steps.
        until(() -> steps(layout).equals(applied));
        item((MacroListView) layout.getChildAt(0), 6);   // not applied: revoke shows the pad's macro
        click(R.id.revoke);
        // Revoke must bring back exactly the applied steps, not the unapplied edit.
        until(() -> steps(layout).equals(applied));
        tabs.getChildAt(4).findViewById(R.id.tv_dd).performClick();   // slot M1 holds no macro
        popup(R.id.pop_list_parent).getChildAt(0).performClick();
        World.idle(300);
        until(() -> ((ListView) a.findViewById(R.id.left_list_view)).getCount() == 15);
        World.idle(1000);
        // After a second on slot M1, the center group holds no steps.
        assertEquals(0, ((ViewGroup) a.findViewById(R.id.center_group)).getChildCount());
    }

    /** a stick held fully left is recorded, the arrows page the steps, leaving the tab ends the recording */
    @Test
    public void macroRecordingOfAStickFullyLeftPagedAndLeft() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_CONNECT);
        open("L735 Pad", "4C:37:33:35:00:03");
        ((RecyclerView) a.findViewById(R.id.tab_list_view)).getChildAt(4).findViewById(R.id.icon_image_view).performClick();
        World.idle(300);
        until(() -> ((ListView) a.findViewById(R.id.left_list_view)).getCount() == 15);
        MacroLayout layout = a.findViewById(R.id.center_group);
        int[][] presses = new int[10][];
        for (int i = 0; i < 10; i++) {   // the left stick fully left and back: ten steps
            // Even presses put stick x at 0 and odd presses bring it back to 128, with y centred,
            // so ten presses give ten steps.
            presses[i] = new int[]{0, i % 2 == 0 ? 0 : 128, 128};
        }
        record(presses);
        assertEquals(10, layout.getChildCount());
        assertEquals(" 18/7", cells(steps(layout)).get(0));
        HScrollView scroll = a.findViewById(R.id.h_scroll_view);
        scroll.scrollTo(0, 0);
        a.findViewById(R.id.right_iv).performClick();   // one step on
        // Starting from scroll 0, one click on right_iv moves exactly one step's width, the 66dp
        // dimension.
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen._66dp), scroll.getScrollX());

        ((CheckBox) a.findViewById(R.id.macro_take_icon)).setChecked(true);
        // Recording is started again, and the tab is then left while it runs; the wait ends only
        // when the pad leaves test mode.
        pump(300);
        a.findViewById(R.id.chevron_right_layout).performClick();
        until(() -> !pad.inTestMode());
        GamepadBleL735.get().disConnectDevice();
        World.idle(100);
    }

    /** records these presses (keys, left stick x and y), each once the recording has taken the one before */
    void record(int[]... presses) throws Exception {
        CheckBox take = a.findViewById(R.id.macro_take_icon);
        // Checking the box starts the recording, and pump lets its setup run on the main looper
        // without moving the clock.
        take.setChecked(true);
        pump(300);
        int[] reports = {0};
        // Counts the key reports the app posts through Across; press i waits while the count is
        // still i, so each press is taken before the next is sent.
        Disposable counting = Across.get().toFlow().filter(c -> "receive_device_button_keys_own_action".equals(c.getSeparate()))
                .subscribe(c -> reports[0]++);
        for (int i = 0; i < presses.length; i++) {
            // Keys come from presses[i][0] and the left stick's x and y from [1] and [2]; the
            // other arguments stay fixed.
            pad.press(presses[i][0], 0, 0, presses[i][1], presses[i][2], 128, 128, 0, 0);
            for (int n = 0; reports[0] == i; n++) {
                // Fails after 1000 rounds of 10 ms pumping, about 10 s.
                assertTrue(n < 1000);
                pump(10);
            }
            pump(150);   // the recording takes one report each 80 ms
        }
        // The counter is disposed before recording stops, so later reports no longer reach this
        // array.
        counting.dispose();
        take.setChecked(false);
        World.idle(300);
    }

    static List<String> cells(List<String> steps) {
        List<String> cells = new ArrayList<>();
        for (String step : steps) {
            // Removes only the leading time such as 80ms, keeping the cells and their leading
            // space.
            cells.add(step.replaceFirst("^\\d+ms", ""));
        }
        return cells;
    }

    /** red 10 through its text field, brightness, breathing on at a speed; revoked, then applied */
    void lamp() throws Exception {
        ListView lamps = a.findViewById(R.id.lamp_light_list_view);
        until(() -> lamps.getChildCount() == 1);
        ((EditText) lamps.getChildAt(0).findViewById(R.id.r_text_view)).setText("10");
        // Typing 10 into the R field updates the hex label at once: 10 is 0a, so ffffff becomes
        // 0affff.
        assertEquals("0affff", ((TextView) lamps.getChildAt(0).findViewById(R.id.rgb_value)).getText().toString());
        click(R.id.revoke);
        // Revoke brings the label back to the pad's ffffff.
        until(() -> "ffffff".equals(((TextView) lamps.getChildAt(0).findViewById(R.id.rgb_value)).getText().toString()));
        View row = lamps.getChildAt(0);
        ((EditText) row.findViewById(R.id.r_text_view)).setText("10");
        ((SeekBar) row.findViewById(R.id.light_brightness)).setProgress(50);
        ((CheckBox) row.findViewById(R.id.cb_breathing_light)).setChecked(true);
        ((SeekBar) row.findViewById(R.id.light_brightness_speed_bar)).setProgress(20);
        click(R.id.apply);
        toast("Write finish");
        // Seven bytes stored under 0x3a after the write.
        assertArrayEquals(new byte[]{9, 1, 20, 50, 10, (byte) 255, (byte) 255}, pad.setting(0x3a));
    }

    /** sensor calibration and factory settings, each with the pad's result */
    void other() throws Exception {
        click(R.id.calibration);
        // Each dialog is confirmed with define and its toast awaited; after the factory restore,
        // the 0x38 bytes differ from those motor() applied.
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        toast("Already entered calibration mode");
        click(R.id.restore_factory_settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        toast("Successfully restored appearance settings");
        assertArrayEquals(new byte[]{100, 100, 100, 100, 0, 0}, pad.setting(0x38));
    }
}
