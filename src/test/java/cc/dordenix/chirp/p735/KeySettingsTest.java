/*
 * Drives each tab of the key settings screen through its own views, then checks both what the
 * screen shows and what the pad holds afterwards. Each test first sets registers on a new pad.
 * open() then connects through GamepadBle, waits for the connect event on the Across bus, builds
 * KeyOwnActivity and selects a tab. The helpers until, click, pick and toast all run World.idle so
 * the app's looper and threads move on. toast() waits for the acknowledgement of a write before
 * any pad array is compared, and close() tears the activity down after each test.
 */
package cc.dordenix.chirp.p735;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.World;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.activity.KeyOwnActivity;
import cc.dordenix.chirp.p735.adapter.ComboAdapter;
import cc.dordenix.chirp.p735.adapter.LampLightAdapter;
import cc.dordenix.chirp.p735.adapter.ModifyKeysAdapter;
import cc.dordenix.chirp.p735.entity.MacroBornInfo;
import cc.dordenix.chirp.p735.view.MacroListView;
import cc.dordenix.chirp.view.HScrollView;
import cc.dordenix.chirp.view.JoystickView;
import cc.dordenix.chirp.view.RockerView;
import cc.dordenix.stand.pad.P735Pad;

import io.reactivex.rxjava3.disposables.Disposable;

/** Each tab of the P735 key settings, driven as a user does, through GamepadBle and the SDK against the stand-in pad. */
@RunWith(RobolectricTestRunner.class)
public class KeySettingsTest {
    /**
     * Set by each test before open(), because open() puts it in range. Its arrays are both what
     * the screen reads and what apply writes into.
     */
    P735Pad pad;
    /**
     * Null until open() or a rebuild has run, which close() checks before tearing down.
     */
    ActivityController<KeyOwnActivity> screen;
    KeyOwnActivity a;

    @After
    public void close() {
        if (screen != null) screen.pause().stop().destroy(); // its fragments leave the event bus
    }

    /** Connects to the pad as the app does, opens the key settings as the device page does and picks tab `tab`. */
    void open(int tab) {
        ShadowChoreographer.setPaused(true); // frames come with the clock, as on a device
        // The pad is put in range before connect so that GamepadBle can reach it.
        pad.putInRange();
        // A one-element array so the lambda below can set it. The |= keeps it true once any
        // connect event of type 0 has arrived, even if other events follow.
        boolean[] connected = {false};
        // Subscribed before connect() so that an early status event is not missed. Only
        // connect-status events pass the filter.
        Disposable status = Across.get().toFlow().filter(c -> "ble_connect_status_action".equals(c.getSeparate()))
                .subscribe(c -> connected[0] |= c.getEvent().getType() == 0);
        GamepadBle.get().connect(pad.address);
        until(() -> connected[0]);
        // Disposed so that connect events from later tests no longer write into this array.
        status.dispose();
        // setup() runs create through resume, so the tab list exists when select runs after the
        // idle.
        screen = Robolectric.buildActivity(KeyOwnActivity.class).setup();
        a = screen.get();
        World.idle(100);
        select(tab);
    }

    /**
     * Clicks the tab's item_click view when it has a listener, and otherwise the tab's icon, so
     * either layout of tab item is handled.
     */
    void select(int tab) {
        View item = tab(tab);
        View select = item.findViewById(R.id.item_click);
        (select.hasOnClickListeners() ? select : item.findViewById(R.id.icon_image_view)).performClick();
        World.idle(100);
    }

    /**
     * Scrolls first because RecyclerView binds holders only for laid-out positions.
     * findViewHolderForAdapterPosition returns null for a position that is not laid out, which
     * would throw here.
     */
    View tab(int position) {
        RecyclerView tabs = a.findViewById(R.id.tab_list_view);
        tabs.scrollToPosition(position);
        World.idle(50);
        return tabs.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Runs the main looper, its clock moving on, and the app's threads until the condition holds (at most 10 s). */
    static void until(BooleanSupplier condition) {
        // Uses the wall clock, since World.idle moves the looper's clock on and would end a
        // looper-timed wait early.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            // Checked only while the condition is false. A condition that already holds never
            // waits, and one that never holds fails after about 10 s.
            assertTrue("timed out", System.currentTimeMillis() < end);
            World.idle(20);
            try {
                // The short real sleep gives the app's background threads time to answer between
                // looper runs.
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    void click(int id) {
        a.findViewById(id).performClick();
        World.idle(50);
    }

    /** Waits for the toast that acknowledges the pad's answer. */
    void toast(int text) {
        // Looks only at the latest toast, so a stale toast with the same text must be cleared
        // first. The reset below does that for the next call.
        until(() -> a.getString(text).equals(ShadowToast.getTextOfLatestToast()));
        ShadowToast.reset();
    }

    static void pick(AdapterView<?> list, int position) {
        // The position also serves as the row id. getChildAt counts visible children, so position
        // and child match only while the list sits at its top.
        list.performItemClick(list.getChildAt(position), position, position);
        World.idle(50);
    }

    /**
     * Checks three things: remap values read from the pad show in the grid, a chosen key is
     * written by apply, and revoke drops a choice that was not applied.
     */
    @Test
    public void remapKeys() {
        pad = new P735Pad("98:B6:E9:00:09:01");
        pad.remap[1] = 1; // B already sends A
        open(0);
        AdapterView<?> grid = a.findViewById(R.id.modify_keys_grid_view);
        ModifyKeysAdapter keys = (ModifyKeysAdapter) grid.getAdapter();
        // The grid fills only after the pad answers the read, so the wait is for all 16 keys.
        until(() -> keys.getCount() == 16);
        assertEquals(1, keys.getData().get(1).getUpdateValue());
        // An unmapped key holds its own code. Key 2 reads 3, and in the choice list position 3
        // gives code 4 and position 0 gives code 1, one more than the position.
        assertEquals(3, keys.getData().get(2).getUpdateValue());

        pick(grid, 0); // A now sends Y
        Dialog choose = ShadowDialog.getLatestDialog();
        // Row 3 of the choice list is code 4, which lands in remap[0] once apply is acknowledged.
        pick(choose.findViewById(R.id.keys_list), 3);
        choose.findViewById(R.id.define).performClick();
        click(R.id.apply);
        toast(R.string.Successfully_changed_keys);
        assertEquals(4, pad.remap[0]);
        assertEquals(4, keys.getData().get(0).getUpdateValue());

        pick(grid, 2);
        choose = ShadowDialog.getLatestDialog();
        pick(choose.findViewById(R.id.keys_list), 0);
        choose.findViewById(R.id.define).performClick();
        // define changes only the adapter; nothing reaches the pad until apply.
        assertEquals(1, keys.getData().get(2).getUpdateValue());
        click(R.id.revoke);
        // revoke puts key 2 back to 3, its value before the choice that was not applied.
        assertEquals(3, keys.getData().get(2).getUpdateValue());
    }

    /**
     * Checks that stick options are read from the rocker registers and that the live left stick is
     * mirrored on X. It also checks that presets and checkboxes are written, and that leaving the
     * tab ends test mode.
     */
    @Test
    public void joystick() {
        pad = new P735Pad("98:B6:E9:00:09:02");
        pad.rocker[6] = 1; // left X reversed, right stick on the smooth curve
        // Copies four values into rocker positions 9 to 12. The assert after apply expects them
        // back unchanged.
        System.arraycopy(new int[]{142, 142, 220, 157}, 0, pad.rocker, 9, 4);
        open(1);
        CheckBox leftX = a.findViewById(R.id.left_cb_x_reverse);
        // The checkbox follows rocker[6], which arrives after the screen has read the pad.
        until(leftX::isChecked);
        assertEquals("平滑", ((TextView) a.findViewById(R.id.right_pop_select_value_tv)).getText().toString());

        pad.press(1, 0x12, 200, 60, 200, 60); // the left stick pushed right and up: drawn mirrored on X
        RockerView left = a.findViewById(R.id.rocker_left_layout);
        // With X reversed, the drawn X is 256 - 200 + 12 = 68. Y keeps its value, so it is drawn
        // at 60 + 12 = 72.
        until(() -> point(left, "pointX1") == 256 - 200 + 12);
        assertEquals(60 + 12, point(left, "pointY1"), 0);

        click(R.id.left_pop_window_view); // the curve presets
        // The presets open in a PopupWindow. It is found through the application shadow, not the
        // activity's views.
        ViewGroup presets = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_joystick_parent_layout);
        presets.getChildAt(1).performClick(); // fast
        click(R.id.right_cb_y_reverse);
        click(R.id.center_cb_exchange);
        click(R.id.apply);
        toast(R.string.write_finish);
        // All fourteen rocker values after apply. Positions 9 to 12 still hold what the test put
        // there.
        assertArrayEquals(new int[]{0, 0, 35, 35, 136, 204, 5, 0, 0, 142, 142, 220, 157, 6}, pad.rocker);
        assertEquals("快速", ((TextView) a.findViewById(R.id.left_pop_select_value_tv)).getText().toString());

        click(R.id.left_cb_x_reverse);
        // revoke after an untick that was not applied brings back the checked state from the last
        // write.
        click(R.id.revoke);
        assertTrue(leftX.isChecked());
        // The pad stays in test mode for as long as this tab is open.
        assertTrue(pad.testMode);
        select(2); // leaving the tab takes the pad out of test mode
        until(() -> !pad.testMode);
    }

    /**
     * Reads a private float field of the view by reflection to get the drawn point. A missing
     * field fails the test as an AssertionError.
     */
    static float point(RockerView view, String name) {
        try {
            java.lang.reflect.Field field = RockerView.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.getFloat(view);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Drags the two control points of the curve view and checks the values that apply writes.
     */
    @Test
    public void joystickCurveDrag() {
        pad = new P735Pad("98:B6:E9:00:09:08");
        open(1);
        JoystickView curve = a.findViewById(R.id.left_spider);
        until(() -> curve.getX2() == 75); // the pad's curve: (25, 25) at (37, 243), (75, 75) at (87, 193)
        drag(curve, 87, 193, 279, 0); // the second point to the top right corner
        drag(curve, 37, 243, 77, 243); // the first one 40 right
        // A touch beside both points grabs neither, so this move changes nothing.
        drag(curve, 140, 140, 140, 100); // a drag beside both points moves neither
        click(R.id.apply);
        toast(R.string.write_finish);
        // Only the first six rocker values carry the curve. 40 px right moves the first X from 25
        // to 65. The second point, dragged past the corner, would pass 255 on both axes (75 + 192
        // and 75 + 193) and is held at 255.
        assertArrayEquals(new int[]{0, 0, 65, 25, 255, 255}, Arrays.copyOf(pad.rocker, 6));
    }

    /**
     * Sends a gesture as one down, one move and one up, so the view sees a jump straight to the
     * end point with no moves in between.
     */
    static void drag(View view, float x, float y, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    @Test
    public void motor() {
        pad = new P735Pad("98:B6:E9:00:09:03");
        pad.motor = new int[]{30, 60, 100, 100, 0x80, 0xA9, 0x03, 0}; // off after 20 minutes (240000 ticks of 5 ms)
        open(2);
        SeekBar left = a.findViewById(R.id.left_motor_seekbar);
        SeekBar time = a.findViewById(R.id.close_time_seekbar);
        until(() -> left.getProgress() == 30);
        assertEquals(60, ((SeekBar) a.findViewById(R.id.right_motor_seekbar)).getProgress());
        // The off time is shown in whole minutes: 240000 ticks of 5 ms is 1200 s, which is 20 min.
        assertEquals("20min", ((TextView) a.findViewById(R.id.close_time_tv)).getText().toString());

        left.setProgress(80);
        // Position 5 stands for five minutes, which is 60000 ticks of 5 ms.
        time.setProgress(5);
        click(R.id.apply);
        toast(R.string.write_finish);
        // The off time is written low byte first across three values: 60000 = 0xEA60, giving 0x60,
        // 0xEA, 0.
        assertArrayEquals(new int[]{80, 60, 100, 100, 0x60, 0xEA, 0, 0}, pad.motor); // 60000 ticks

        left.setProgress(10);
        click(R.id.revoke);
        // revoke gives back 80, the last applied value, not the 30 first read.
        assertEquals(80, left.getProgress());
    }

    @Test
    public void turbo() {
        pad = new P735Pad("98:B6:E9:00:09:04");
        pad.turbo = new int[]{20, 0, 0, 0b11, 0, 0, 0b10, 0, 0, 88, 2, 88, 2}; // 200 ms, A manual, B automatic
        open(3);
        AdapterView<?> grid = a.findViewById(R.id.combo_grid_view);
        ComboAdapter keys = (ComboAdapter) grid.getAdapter();
        until(() -> keys.getCount() == 8);
        // Status 1 is manual and 2 is automatic, as the pad's setup comment says for A and B.
        assertEquals(1, keys.getData().get(0).getClickStatus());
        assertEquals(2, keys.getData().get(1).getClickStatus());
        assertEquals(10, ((SeekBar) a.findViewById(R.id.right_combo_seekbar)).getProgress());

        pick(grid, 0); // manual -> automatic
        pick(grid, 2); // off -> manual
        // Writes 50 as the first turbo value.
        click(R.id.left_combo_strength); // one level faster: 500 ms
        click(R.id.apply);
        toast(R.string.write_finish);
        // Bit i of the fourth value marks key i as repeating at all, and bit i of the seventh
        // marks it as repeating on its own. A and B are now set in both values, while C is set
        // only in the fourth.
        assertArrayEquals(new int[]{50, 0, 0, 0b111, 0, 0, 0b11, 0, 0, 88, 2, 88, 2}, pad.turbo);

        for (int i = 0; i < 2; i++) { // each revoke brings back what the pad sent
            pick(grid, 3);
            click(R.id.revoke);
            // Each tap on key 3 is undone by revoke, so the key reads off again after both rounds.
            assertEquals(0, keys.getData().get(3).getClickStatus());
            World.idle(500); // a second tap within 500 ms is dropped
        }
    }

    @Test
    public void turboWithFewerAutomaticKeys() {
        pad = new P735Pad("98:B6:E9:00:09:08");
        pad.autoTurboKeys = new int[]{2, 4}; // only B and Y also repeat on their own
        // Opens on tab 2 and then clicks tab 3's item with no idle. This way apply is pressed
        // before the pad's turbo values arrive.
        open(2);
        tab(3).findViewById(R.id.item_click).performClick();
        // Commits the fragment change at once, since no looper has run to do it.
        a.getSupportFragmentManager().executePendingTransactions();
        a.findViewById(R.id.apply).performClick(); // before the pad has said which keys repeat: nothing to write
        AdapterView<?> grid = a.findViewById(R.id.combo_grid_view);
        until(() -> grid.getAdapter().getCount() == 8);
        pick(grid, 3); // Y: off -> manual -> automatic
        pick(grid, 3);
        World.idle(500); // a second tap within 500 ms is dropped
        click(R.id.apply);
        toast(R.string.write_finish);
        assertArrayEquals(new int[]{5, 0, 0, 0b1000, 0, 0, 0b10, 0, 0, 88, 2, 88, 2}, pad.turbo);
    }

    /**
     * Removing rockerArray from the stored feature JSON and rebuilding the screen leaves six tabs,
     * with the joystick tab dropped.
     */
    @Test
    public void tabsWithoutAFeatureArray() throws Exception {
        pad = new P735Pad("98:B6:E9:00:09:09");
        open(0);
        // The first screen is torn down so its fragments are gone before the features change.
        screen.pause().stop().destroy();
        EssentialInfo info = GamepadBle.get().getInfo();
        JSONObject features = new JSONObject(info.getFeatureJson());
        features.remove("rockerArray");
        // Edits the info that GamepadBle keeps, which the rebuilt activity reads its tabs from.
        info.setFeatureJson(features.toString());
        screen = Robolectric.buildActivity(KeyOwnActivity.class).setup();
        a = screen.get();
        assertEquals(6, ((RecyclerView) a.findViewById(R.id.tab_list_view)).getAdapter().getItemCount()); // all but the joystick
    }

    @Test
    public void macro() throws Exception {
        pad = new P735Pad("98:B6:E9:00:09:05");
        open(4);
        until(() -> columns().getChildCount() == 5); // slot M1 is empty: five empty steps
        // No step in column 0 is set, so every status sums to 0.
        assertEquals(0, column(0).getBornAdapter().getData().stream().mapToInt(MacroBornInfo::getStatus).sum());

        slot("MacroM3"); // rows: left stick, right stick, D-pad, A, B, ...
        until(() -> columns().getChildCount() == 5);
        take(); // record A pressed, then released
        pad.press(1, 1);
        // Row 3 is A, following the row order given above.
        until(() -> column(0).getBornAdapter().getData().get(3).getStatus() == 1);
        Thread.sleep(100); // the recorder takes one report in 80 ms
        pad.press(0, 1);
        // 20 is the time an empty step shows, as slot M1 shows below. A change in column 1 means
        // the recorder has closed the first step.
        until(() -> column(1).getHeadTime() != 20);
        take();

        int time = column(0).getHeadTime();
        column(0).performItemClick(null, 0, 0); // the step's time, 5 ms longer
        Dialog cycle = ShadowDialog.getLatestDialog();
        // chevron_right adds 5 ms, which is why the time reads back as time + 5.
        cycle.findViewById(R.id.chevron_right).performClick();
        cycle.findViewById(R.id.sure).performClick();
        column(1).performItemClick(null, 1, 1); // the left stick, pushed right
        Dialog direction = ShadowDialog.getLatestDialog();
        assertEquals(R.mipmap.macro_left_list_item_red,
                shadowOf(((ImageView) direction.findViewById(R.id.iv_tag)).getDrawable()).getCreatedFromResId());
        // The button tagged 333 is read back below as direction 3.
        direction.getWindow().getDecorView().findViewWithTag(333).performClick();
        direction.findViewById(R.id.define).performClick();
        column(2).performItemClick(null, 5, 5); // B on
        click(R.id.apply);
        toast(R.string.write_finish);
        // Five values for each of the five steps, plus two, gives 27 in all.
        assertEquals(2 + 5 * 5, pad.macros[2].length);

        // Switching to M1 and back to M3 makes the screen read M3 from the pad again instead of
        // keeping its own data.
        slot("MacroM1");
        until(() -> columns().getChildCount() == 5 && column(0).getHeadTime() == 20);
        slot("MacroM3"); // read back from the pad
        until(() -> columns().getChildCount() == 5 && column(1).getBornAdapter().getData().get(0).getDirection() == 3);
        assertEquals(time + 5, column(0).getHeadTime());
        assertEquals(1, column(0).getBornAdapter().getData().get(3).getStatus());
        assertEquals(1, column(2).getBornAdapter().getData().get(4).getStatus());
        World.idle(100);
        assertFalse(a.getWindow().getDecorView().isLayoutRequested()); // the grid lays out once, not again each frame
    }

    /**
     * Records a stick held fully left for about a second. It then checks the step time, the scroll
     * step of the step strip, and that leaving the tab stops recording and test mode.
     */
    @Test
    public void macroRecordingTimesItsStepsTakesAStickFullyLeftAndEndsWithTheTab() throws Exception {
        pad = new P735Pad("98:B6:E9:00:09:08");
        open(4);
        until(() -> columns().getChildCount() == 5);
        take();
        // pressed is taken before the report is sent and started after the screen shows it, so the
        // recorded time is bounded from both sides.
        long pressed = System.currentTimeMillis();
        pad.press(1, 18, 0, 128, 0, 128); // the left stick fully left
        until(() -> column(0).getBornAdapter().getData().get(0).getStatus() == 1);
        long started = System.currentTimeMillis();
        // A stick fully left reads as direction 7.
        assertEquals(7, column(0).getBornAdapter().getData().get(0).getDirection());
        Thread.sleep(1000);
        long released = System.currentTimeMillis();
        pad.press(1, 18, 128, 128, 128, 128);
        until(() -> column(1).getHeadTime() != 20);
        int time = column(0).getHeadTime(); // as long as the stick was held
        // The time must lie between released - started and now - pressed, each widened by 40 ms.
        // With the 1000 ms sleep, that is about one second.
        assertTrue(time + " ms", time >= released - started - 40 && time <= System.currentTimeMillis() - pressed + 40);

        HScrollView steps = a.findViewById(R.id.h_scroll_view);
        steps.scrollTo(0, 0);
        click(R.id.right_iv); // one step on
        // One tap on right_iv scrolls by one step width, 66dp in pixels.
        assertEquals(a.getResources().getDimensionPixelSize(R.dimen._66dp), steps.getScrollX());
        select(5); // leaving the tab ends the recording
        until(() -> !pad.testMode);
    }

    ViewGroup columns() {
        return a.findViewById(R.id.center_group);
    }

    MacroListView column(int i) {
        return (MacroListView) columns().getChildAt(i);
    }

    /**
     * Opens the slot popup from the tab's tv_dd view and clicks the entry whose text equals name.
     * A name with no entry clicks nothing.
     */
    void slot(String name) {
        tab(4).findViewById(R.id.tv_dd).performClick();
        ViewGroup slots = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.pop_list_parent);
        for (int i = 0; i < slots.getChildCount(); i++) {
            if (name.equals(((TextView) slots.getChildAt(i)).getText().toString())) slots.getChildAt(i).performClick();
        }
        World.idle(100);
    }

    void take() {
        ((CheckBox) a.findViewById(R.id.macro_take_icon)).toggle();
        World.idle(50);
    }

    @Test
    public void lamp() {
        pad = new P735Pad("98:B6:E9:00:09:06");
        System.arraycopy(new int[]{10, 20, 30, 5, 0x80, 50}, 0, pad.lamp, 0, 6); // breathing, speed 5, brightness 50
        open(5);
        ListView rows = a.findViewById(R.id.lamp_light_list_view);
        until(() -> rows.getChildCount() > 0);
        View row = rows.getChildAt(0);
        // Row 0 shows the first lamp's R value, 10.
        assertEquals("10", ((TextView) row.findViewById(R.id.r_text_view)).getText().toString());
        assertTrue(((CheckBox) row.findViewById(R.id.cb_breathing_light)).isChecked());
        assertEquals(50, ((SeekBar) row.findViewById(R.id.light_brightness)).getProgress());

        ((SeekBar) row.findViewById(R.id.g_seekbar)).setProgress(200);
        row.findViewById(R.id.cb_breathing_light).performClick();
        click(R.id.apply);
        toast(R.string.write_finish);
        // Only G and the breathing flag changed: G from 20 to 200, and the flag from 0x80 to 0.
        assertArrayEquals(new int[]{10, 200, 30, 5, 0, 50}, Arrays.copyOf(pad.lamp, 6));

        // After apply, the list rebinds with new row views, so the old row must be gone before the
        // next edit.
        until(() -> rows.getChildCount() > 0 && rows.getChildAt(0) != row);
        ((SeekBar) rows.getChildAt(0).findViewById(R.id.r_seekbar)).setProgress(99);
        click(R.id.revoke);
        // revoke restores R to the applied 10 and drops the 99 that was not applied.
        assertEquals(10, ((LampLightAdapter) rows.getAdapter()).getData().get(0).getR());
    }

    @Test
    public void lampRowsOnlyForTheLampsThePadSends() {
        pad = new P735Pad("98:B6:E9:00:09:10");
        pad.lamp = Arrays.copyOf(pad.lamp, 12); // two lamps' settings, while its features name four
        open(5);
        ListView rows = a.findViewById(R.id.lamp_light_list_view);
        // Two rows, one per six values sent, even though the features name four lamps.
        until(() -> rows.getAdapter() != null && rows.getAdapter().getCount() == 2);
    }

    @Test
    public void calibrationAndFactoryRestore() {
        pad = new P735Pad("98:B6:E9:00:09:07");
        // Moves motor[0] off its factory value so the restore can be seen: 5 goes back to 100.
        pad.motor[0] = 5;
        open(6);
        click(R.id.calibration);
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        toast(R.string.already_entered_calibration_mode);
        // Exactly one calibration command reached the pad.
        assertEquals(1, pad.calibrations);

        click(R.id.restore_factory_settings);
        ShadowDialog.getLatestDialog().findViewById(R.id.define).performClick();
        toast(R.string.successfully_restored_appearance_settings);
        assertEquals(100, pad.motor[0]);
    }
}
