/*
 * Shows a live gamepad input test. initData binds and labels the button views and adds two
 * joystick VerifyViews. It then puts the device into test mode with enterDevTestLevelModel(1) and
 * subscribes to key events, whose JSON carries three button bitmasks plus trigger and stick
 * values. Each event repaints the button highlights, the trigger bars and the stick points. A
 * 3-second timer reads the battery level once and draws up to four bars. onDestroy sends
 * enterDevTestLevelModel(2), cancels the timer and disposes both subscriptions, and a
 * connection-drop event closes the screen.
 */
package cc.dordenix.chirp.l735.activity;

import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.view.CircleLayout;
import cc.dordenix.chirp.view.VerifyView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import org.json.JSONObject;

/**
 * 手柄测试
 */
public class HandVerifyActivity extends BaseActivity {
    
    /**
     * Runs for 3000 ms with 1000 ms ticks, but onTick does nothing, so the only effect is one
     * battery readout 3 seconds after timer.start() at the end of initData.
     */
    CountDownTimer timer = new CountDownTimer(3000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Codes 1–4 and 5–8 map to the same bar counts; for example, 7 draws three bars and
            // "75%".
            int batteryLevel = GamepadBleL735.get().getInfo().getBattery();
            // Old bars are cleared first so the new count does not stack on earlier ones.
            unionIconLayout.removeAllViews();
            switch (batteryLevel) {
                case 4:
                case 8:
                    // 100%
                    addBatteryItem();
                    addBatteryItem();
                    addBatteryItem();
                    addBatteryItem();
                    union_icon_value.setText("100%");
                    break;
                case 3:
                case 7:
                    // 75%
                    addBatteryItem();
                    addBatteryItem();
                    addBatteryItem();
                    union_icon_value.setText("75%");
                    break;
                case 2:
                case 6:
                    // 50%
                    addBatteryItem();
                    addBatteryItem();
                    union_icon_value.setText("50%");
                    break;
                case 1:
                case 5:
                    // 25%
                    addBatteryItem();
                    union_icon_value.setText("25%");
                    break;
                case 0:
                // A level of 0 or any unlisted value leaves the layout empty and keeps the
                // previous percentage text.
                default:
                    break;
            }
        }
    };

    /**
     * Bound in initData to h_t_tv1 through h_t_tv19 in this order; h_t_tv20 and h_t_tv21 are
     * hidden.
     */
    TextView l, r, zl, zr, l3, r3, l4, r4, jian, cap, home, turbo, add, m1, m2, m3, m4, m5, m6; // 按钮
    ImageView leftTopArrowIcon, leftLeftArrowIcon, leftRightArrowIcon, leftBottomArrowIcon; // 左摇杆箭头
    TextView yTestOvalBtn, xTestOvalBtn, aTestOvalBtn, bTestOvalBtn;    // ABXY
    LinearLayout unionIconLayout;   // 电池布局
    TextView union_icon_value;   // 手柄电量数值
    TextView rightJoystickTvvValue; // 右摇杆位置值
    VerifyView rightVerifyView; // 右摇杆移动范围控件
    RelativeLayout rightProgressStrokeBg;   // rt数值进度条
    TextView rightProgressTv; // rt数值
    TextView leftJoystickTvvValue;  // 左摇杆位置值
    VerifyView leftVerifyView;  // 左摇杆移动范围控件
    RelativeLayout leftProgressStrokeBg;    // lt数值进度条
    TextView leftProgressTv;    // lt数值

    /**
     * Pixels per trigger step, 94dp divided by 255, so a value of 255 fills the full 94dp bar. At
     * 2x density 94dp is 188px, so a value of 128 gives round(128 × 0.737) = 94px.
     */
    float dvProgressBarWidth;   // 单位数值宽度
    float parentJoyStickWH;
    Resources resources;
    /**
     * Template for the trigger bars; each update takes a new Drawable from its constant state, so
     * the two bars never share one Drawable instance.
     */
    GradientDrawable lineGradientDrawable;

    Disposable connectStatusDisposable;

    Disposable keyButtonDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.act_handle_test;
    }

    @Override
    protected void onDestroy() {
        // Mode 2 is sent before super.onDestroy to undo the mode 1 set in initData.
        GamepadBleL735.get().enterDevTestLevelModel(2);
        timer.cancel();
        super.onDestroy();
        connectStatusDisposable.dispose();
        keyButtonDisposable.dispose();
    }

    @Override
    public void initData() {
        // Type 1 on the connection-status event closes the test screen.
        connectStatusDisposable = Across.get().toFlow().filter(carry -> "ble_connect_status_action".equals(carry.getSeparate())).observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    Event event = carry.getEvent();
                    if (event.getType() == 1) {
                        showToast(R.string.bluetooth_connection_dropped);
                        finish();
                    }
                });

        findViewById(R.id.back).setOnClickListener(v -> finish());

        resources = getResources();
        l = findViewById(R.id.h_t_tv1);
        r = findViewById(R.id.h_t_tv2);
        zl = findViewById(R.id.h_t_tv3);
        zr = findViewById(R.id.h_t_tv4);
        l3 = findViewById(R.id.h_t_tv5);
        r3 = findViewById(R.id.h_t_tv6);
        l4 = findViewById(R.id.h_t_tv7);
        r4 = findViewById(R.id.h_t_tv8);
        jian = findViewById(R.id.h_t_tv9);
        cap = findViewById(R.id.h_t_tv10);
        home = findViewById(R.id.h_t_tv11);
        turbo = findViewById(R.id.h_t_tv12);
        add = findViewById(R.id.h_t_tv13);
        m1 = findViewById(R.id.h_t_tv14);
        m2 = findViewById(R.id.h_t_tv15);
        m3 = findViewById(R.id.h_t_tv16);
        m4 = findViewById(R.id.h_t_tv17);
        m5 = findViewById(R.id.h_t_tv18);
        m6 = findViewById(R.id.h_t_tv19);
        findViewById(R.id.h_t_tv20).setVisibility(View.GONE);
        findViewById(R.id.h_t_tv21).setVisibility(View.GONE);
        l.setText("L");
        r.setText("R");
        zl.setText("ZL");
        zr.setText("ZR");
        l3.setText("L3");
        r3.setText("R3");
        l4.setText("L4");
        r4.setText("R4");
        jian.setText("-");
        cap.setText("CAP");
        turbo.setText("TURBO");
        add.setText("+");
        home.setText("HOME");
        m1.setText("M1");
        m2.setText("M2");
        m3.setText("M3");
        m4.setText("M4");
        m5.setText("M5");
        m6.setText("M6");

        leftTopArrowIcon = findViewById(R.id.left_top_arrow_icon);
        leftLeftArrowIcon = findViewById(R.id.left_left_arrow_icon);
        leftRightArrowIcon = findViewById(R.id.left_right_arrow_icon);
        leftBottomArrowIcon = findViewById(R.id.left_bottom_arrow_icon);
        yTestOvalBtn = findViewById(R.id.y_test_oval_btn);
        xTestOvalBtn = findViewById(R.id.x_test_oval_btn);
        aTestOvalBtn = findViewById(R.id.a_test_oval_btn);
        bTestOvalBtn = findViewById(R.id.b_test_oval_btn);
        unionIconLayout = findViewById(R.id.union_icon);
        union_icon_value = findViewById(R.id.union_icon_value);
        rightJoystickTvvValue = findViewById(R.id.right_joystick_tv_value);
        // This placeholder text stays until the first key event overwrites it.
        rightJoystickTvvValue.setText("(128,128)");

        CircleLayout rightVerifyLayout = findViewById(R.id.right_verify_layout);
        rightVerifyView = new VerifyView(this);
        // Only the right view gets an explicit color; the left one keeps VerifyView's default.
        rightVerifyView.setColor(R.color.color_555bff);
        // Fixed 256×256 pixels, centered in the circular container; the left stick view uses the
        // same size.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(256, 256);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        rightVerifyLayout.addView(rightVerifyView, layoutParams);

        rightProgressStrokeBg = findViewById(R.id.right_progress_solid);
        rightProgressTv = findViewById(R.id.right_progress_solid_value_tv);
        leftJoystickTvvValue = findViewById(R.id.left_joystick_tv_value);
        leftJoystickTvvValue.setText("(128,128)");

        CircleLayout leftVerifyLayout = findViewById(R.id.left_verify_layout);
        leftVerifyView = new VerifyView(this);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(256, 256);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        leftVerifyLayout.addView(leftVerifyView, params);
        leftProgressStrokeBg = findViewById(R.id.left_progress_solid);
        leftProgressTv = findViewById(R.id.left_progress_solid_value_tv);

        float pxWidth = this.resources.getDimension(R.dimen._94dp);
        // The same per-step width is used for both LT and RT bars in showLeftTrigger and
        // showRightTrigger.
        dvProgressBarWidth = pxWidth / 255f;
        parentJoyStickWH = resources.getDimension(R.dimen._94dp) / 255f;
        this.lineGradientDrawable = new GradientDrawable();
        lineGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        lineGradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        lineGradientDrawable.setCornerRadius(resources.getDimensionPixelSize(R.dimen._12dp));
        lineGradientDrawable.setColors(new int[]{resources.getColor(R.color.color_7EFFF9), resources.getColor(R.color.transparent)});

        // Enters device test mode for the lifetime of this screen; onDestroy sends 2 to leave it.
        GamepadBleL735.get().enterDevTestLevelModel(1);

        // 响应按钮数据
        keyButtonDisposable = Across.get().toFlow().filter(carry -> "receive_device_button_keys_own_action".equals(carry.getSeparate())).observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    // Each key event's text is JSON. Any missing field reads as 0 through optInt,
                    // which shows that button as released and that trigger as empty.
                    JSONObject event = new JSONObject(carry.getEvent().getText());
                    int keyValue = event.optInt("keyValue");
                    int key2Value = event.optInt("key2Value");
                    int key3Value = event.optInt("key3Value");
                    int ltValue = event.optInt("LTValue");
                    int rtValue = event.optInt("RTValue");
                    int lxValue = event.optInt("LXValue");
                    int lyValue = event.optInt("LYValue");
                    int rxValue = event.optInt("RXValue");
                    int ryValue = event.optInt("RYValue");
                    // Each show method overwrites only its own views, so every event fully
                    // repaints the current state.
                    showKeyValue(keyValue);
                    showKey2Value(key2Value);
                    showKey3Value(key3Value);
                    showLeftTrigger(ltValue);
                    showRightTrigger(rtValue);
                    showLeftStick(lxValue, lyValue);
                    showRightStick(rxValue, ryValue);
                });

        // Started last, so the battery readout comes 3 seconds after the views and subscriptions
        // are ready.
        timer.start();
    }

    /**
     * Appends one 6dp × 13dp bar with 1dp side margins to the battery layout; onFinish calls it
     * one to four times.
     */
    private void addBatteryItem() {
        TextView item = new TextView(this);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen._6dp), resources.getDimensionPixelSize(R.dimen._13dp));
        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen._1dp), 0, resources.getDimensionPixelSize(R.dimen._1dp), 0);
        item.setBackgroundColor(resources.getColor(R.color.color_65E5D8));
        unionIconLayout.addView(item, layoutParams);
    }

    /**
     * Used for the ABXY oval buttons; a bit value of 1 shows the pressed background and color, and
     * any other value shows the normal look.
     */
    private void updateView(int value, TextView view) {
        if (value == 1) {
            view.setBackground(resources.getDrawable(R.mipmap.right_oval_bg_check));
            view.setTextColor(resources.getColor(R.color.color_65E5D8));
        } else {
            view.setBackground(resources.getDrawable(R.mipmap.right_oval_bg));
            view.setTextColor(resources.getColor(R.color.white));
        }
    }

    /**
     * Same rule as updateView, applied to the rectangular test-item backgrounds.
     */
    private void updateView2(int value, TextView view) {
        if (value == 1) {
            view.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon_check));
            view.setTextColor(resources.getColor(R.color.color_65E5D8));
        } else {
            view.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon));
            view.setTextColor(resources.getColor(R.color.white));
        }
    }

    private void showLeftStick(int x, int y) {
        // Raw values go straight to the VerifyView, and the label shows them as "(x,y)".
        leftVerifyView.setPoint(x, y);
        leftJoystickTvvValue.setText("(" + x + "," + y + ")");
    }

    private void showRightStick(int x, int y) {
        rightVerifyView.setPoint(x, y);
        rightJoystickTvvValue.setText("(" + x + "," + y + ")");
    }

    /**
     * Bits 0–3 drive the up, right, down and left arrows, and bits 4–7 drive A, B, X and Y. For
     * example, 0x91 (bits 7, 4 and 0) lights Y, A and the up arrow.
     */
    private void showKeyValue(int keyValue) {
        int top = (keyValue) & 0x01;
        int right = (keyValue >> 1) & 0x01;
        int bottom = (keyValue >> 2) & 0x01;

        updateView((keyValue >> 7) & 0x01, yTestOvalBtn);
        updateView((keyValue >> 6) & 0x01, xTestOvalBtn);
        updateView((keyValue >> 5) & 0x01, bTestOvalBtn);
        updateView((keyValue >> 4) & 0x01, aTestOvalBtn);

        if (((keyValue >> 3) & 0x01) == 1) {
            leftLeftArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_left_arrow_icon_check));
        } else {
            leftLeftArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_left_arrow_icon));
        }
        if (bottom == 1) {
            leftBottomArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_bottom_arrow_icon_check));
        } else {
            leftBottomArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_bottom_arrow_icon));
        }
        if (right == 1) {
            leftRightArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_right_arrow_icon_check));
        } else {
            leftRightArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_right_arrow_icon));
        }
        if (top == 1) {
            leftTopArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_top_arrow_icon_check));
        } else {
            leftTopArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_top_arrow_icon));
        }
    }

    /**
     * Bit 0 is L, 1 is R, 2 is "-", 3 is "+", 4 is L3 and 5 is R3; higher bits are ignored.
     */
    private void showKey2Value(int key2Value) {
        updateView2((key2Value >> 5) & 0x01, r3);
        updateView2((key2Value >> 4) & 0x01, l3);
        updateView2((key2Value >> 2) & 0x01, jian);
        updateView2((key2Value >> 3) & 0x01, add);
        updateView2((key2Value) & 0x01, l);
        updateView2((key2Value >> 1) & 0x01, r);
    }

    /**
     * Bit 0 is HOME, 1 is CAP, 2 is TURBO, 4 is M1 and 5 is M2; bit 3 is not read, so 0x11 lights
     * HOME and M1.
     */
    private void showKey3Value(int key3Value) {
        updateView2(key3Value & 0x01, home);
        updateView2((key3Value >> 4) & 0x01, m1);
        updateView2((key3Value >> 5) & 0x01, m2);
        updateView2((key3Value >> 1) & 0x01, cap);
        updateView2((key3Value >> 2) & 0x01, turbo);
    }

    private void showLeftTrigger(int LTValue) {
        // Any value above 0 shows ZL as pressed and prints the number; 0 restores the normal look
        // and the placeholder label.
        if (LTValue > 0) {
            leftProgressTv.setText(LTValue + "");
            zl.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon_check));
            zl.setTextColor(resources.getColor(R.color.color_65E5D8));
        } else {
            leftProgressTv.setText("左侧");
            zl.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon));
            zl.setTextColor(resources.getColor(R.color.white));
        }

        ViewGroup.LayoutParams layoutParams = leftProgressStrokeBg.getLayoutParams();
        // The width is the value times the per-step pixel width, rounded, so 0 collapses the bar
        // to zero width.
        int leftWidth = Math.round(LTValue * dvProgressBarWidth);
        layoutParams.width = leftWidth;
        leftProgressStrokeBg.setLayoutParams(layoutParams);
        // The background is set from a fresh Drawable on every update instead of reusing the
        // template.
        leftProgressStrokeBg.setBackground(lineGradientDrawable.getConstantState().newDrawable());
    }

    private void showRightTrigger(int RTValue) {
        // Mirrors showLeftTrigger for RT and ZR, using the same per-step width.
        if (RTValue > 0) {
            rightProgressTv.setText(RTValue + "");
            zr.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon_check));
            zr.setTextColor(resources.getColor(R.color.color_65E5D8));
        } else {
            rightProgressTv.setText("右侧");
            zr.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon));
            zr.setTextColor(resources.getColor(R.color.white));
        }

        ViewGroup.LayoutParams layoutParams = rightProgressStrokeBg.getLayoutParams();
        int rightWidth = Math.round(RTValue * dvProgressBarWidth);
        layoutParams.width = rightWidth;
        rightProgressStrokeBg.setLayoutParams(layoutParams);
        rightProgressStrokeBg.setBackground(lineGradientDrawable.getConstantState().newDrawable());
    }

}
