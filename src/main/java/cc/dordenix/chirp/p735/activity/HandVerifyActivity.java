/*
 * Runs a gamepad button and stick test screen that lights up on-screen controls as the connected
 * controller reports input over Bluetooth LE. initData binds the views and switches the controller
 * into its test and operation modes at priority 3. It then subscribes to the app-wide event flow
 * for button reports and connection status, and starts a three-second timer that shows the battery
 * level once. Each button report is a flat integer list that doubleCombination splits into 2-, 4-
 * or 6-integer records and hands to twoCombination, fourCombination or sixCombination. onDestroy
 * reverses the mode changes, restores priority 6, cancels the timer and disposes both
 * subscriptions.
 */
package cc.dordenix.chirp.p735.activity;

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
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.view.CircleLayout;
import cc.dordenix.chirp.view.VerifyView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class HandVerifyActivity extends BaseActivity {
    Resources resources;
    TextView leftShoulderTv, rightShoulderTv, leftTriggerTv, rightTriggerTv;
    TextView leftStickPressTv, rightStickPressTv, leftBackTv, rightBackTv;
    TextView jian, cap, home, turbo, add;
    ImageView leftTopArrowIcon, leftLeftArrowIcon, leftRightArrowIcon, leftBottomArrowIcon;
    TextView leftProgressTv;
    TextView rightProgressTv;
    TextView yTestOvalBtn, bTestOvalBtn, aTestOvalBtn, xTestOvalBtn;
    TextView mButton1Tv, mButton2Tv, mButton3Tv, mButton4Tv, mButton5Tv, mButton6Tv;
    LinearLayout unionIconLayout;
    TextView union_icon_value;
    RelativeLayout leftProgressStrokeBg;
    TextView leftJoystickTvvValue;
    RelativeLayout rightProgressStrokeBg;
    TextView rightJoystickTvvValue;
    /**
     * Template for the trigger bars: a left-to-right linear gradient fading from color_7EFFF9 to
     * transparent with 12dp corners. fourCombination copies it for each bar rather than setting
     * this object directly.
     */
    GradientDrawable lineGradientDrawable;
    /**
     * Pixels per trigger unit, so that a trigger value of 255 fills the full 94dp bar width.
     */
    float dvProgressBarWidth;
    float parentJoyStickWH;
    VerifyView leftVerifyView, rightVerifyView;
    /**
     * Both subscriptions are created in initData and disposed in onDestroy, so no event handler
     * runs against views after the screen is gone.
     */
    Disposable keyButtonDisposable, connectStatusDisposable;

    @Override
    protected void onDestroy() {
        // Undoes the two mode switches made in initData and raises the priority level from the 3
        // set there back to 6.
        GamepadBle.get().exitCKDeviceTestMode();
        GamepadBle.get().exitCKDeviceOperationMode();
        GamepadBle.get().setCKDevicePriorityLevel(6);
        // Cancelling stops onFinish from touching the battery views after the activity is
        // destroyed.
        timer.cancel();
        super.onDestroy();
        // Disposal happens after super.onDestroy, so an event already queued on the main thread
        // could still run before this point.
        connectStatusDisposable.dispose();
        keyButtonDisposable.dispose();
    }

    @Override
    public int getLayoutId() {
        return R.layout.act_handle_test;
    }

    @Override
    public void initData() {

        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    // Only an event type of 1 closes the screen. Any other connection status type
                    // leaves it open.
                    if (carry.getEvent().getType() == 1) {
                        showToast(R.string.bluetooth_connection_dropped);
                        finish();
                    }
                });

        findViewById(R.id.back).setOnClickListener(v -> finish());

        resources = getResources();
        leftShoulderTv = findViewById(R.id.h_t_tv1);
        rightShoulderTv = findViewById(R.id.h_t_tv2);
        leftTriggerTv = findViewById(R.id.h_t_tv3);
        rightTriggerTv = findViewById(R.id.h_t_tv4);
        leftStickPressTv = findViewById(R.id.h_t_tv5);
        rightStickPressTv = findViewById(R.id.h_t_tv6);
        leftBackTv = findViewById(R.id.h_t_tv7);
        rightBackTv = findViewById(R.id.h_t_tv8);
        jian = findViewById(R.id.h_t_tv9);
        cap = findViewById(R.id.h_t_tv10);
        home = findViewById(R.id.h_t_tv11);
        turbo = findViewById(R.id.h_t_tv12);
        add = findViewById(R.id.h_t_tv13);

        mButton1Tv = findViewById(R.id.h_t_tv14);
        mButton2Tv = findViewById(R.id.h_t_tv15);
        mButton3Tv = findViewById(R.id.h_t_tv16);
        mButton4Tv = findViewById(R.id.h_t_tv17);
        mButton5Tv = findViewById(R.id.h_t_tv18);
        mButton6Tv = findViewById(R.id.h_t_tv19);

        // 此处的此列不需要显示
        findViewById(R.id.h_t_tv20).setVisibility(View.GONE);
        findViewById(R.id.h_t_tv21).setVisibility(View.GONE);

        leftShoulderTv.setText("L");
        rightShoulderTv.setText("R");
        leftTriggerTv.setText("ZL");
        rightTriggerTv.setText("ZR");

        leftStickPressTv.setText("L3");
        rightStickPressTv.setText("R3");
        leftBackTv.setText("L4");
        rightBackTv.setText("R4");

        jian.setText("-");
        cap.setText("CAP");

        turbo.setText("TURBO");
        add.setText("+");

        home.setText("HOME");

        mButton1Tv.setText("M1");
        mButton2Tv.setText("M2");
        mButton3Tv.setText("M3");
        mButton4Tv.setText("M4");
        mButton5Tv.setText("M5");
        mButton6Tv.setText("M6");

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
        // Both sticks start showing (128,128), the same centre value that the simulated records at
        // the end of initData send to the stick views.
        rightJoystickTvvValue.setText("(128,128)");
        CircleLayout rightVerifyLayout = findViewById(R.id.right_verify_layout);
        rightVerifyView = new VerifyView(this);
        rightVerifyView.setColor(R.color.color_555bff);
        // The stick views get a fixed 256 by 256 pixel size rather than a dp size, so they are
        // centred at that size inside each CircleLayout.
        int parentWidth = 256;
        int parentHeight = 256;
        RelativeLayout.LayoutParams rightVerifyViewLP = new RelativeLayout.LayoutParams(parentWidth, parentHeight);
        rightVerifyViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        rightVerifyLayout.addView(rightVerifyView, rightVerifyViewLP);

        rightProgressStrokeBg = findViewById(R.id.right_progress_solid);
        rightProgressTv = findViewById(R.id.right_progress_solid_value_tv);

        leftJoystickTvvValue = findViewById(R.id.left_joystick_tv_value);
        leftJoystickTvvValue.setText("(128,128)");
        CircleLayout leftVerifyLayout = findViewById(R.id.left_verify_layout);
        leftVerifyView = new VerifyView(this);
        RelativeLayout.LayoutParams leftVerifyViewLP = new RelativeLayout.LayoutParams(parentWidth, parentHeight);
        leftVerifyViewLP.addRule(RelativeLayout.CENTER_IN_PARENT);
        leftVerifyLayout.addView(leftVerifyView, leftVerifyViewLP);

        leftProgressStrokeBg = findViewById(R.id.left_progress_solid);
        leftProgressTv = findViewById(R.id.left_progress_solid_value_tv);

        // getDimension returns pixels, so at a density of 2 the 94dp bar is 188px and each unit is
        // 188/255 ≈ 0.737px.
        dvProgressBarWidth = resources.getDimension(R.dimen._94dp) / 255f;
        parentJoyStickWH = (resources.getDimension(R.dimen._94dp)) / 255f;
        lineGradientDrawable = new GradientDrawable();
        lineGradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        lineGradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        lineGradientDrawable.setCornerRadius(resources.getDimensionPixelSize(R.dimen._12dp));
        lineGradientDrawable.setColors(new int[]{resources.getColor(R.color.color_7EFFF9), resources.getColor(R.color.transparent)});

        // Priority is set before the mode switches, and onDestroy restores it to 6 after leaving
        // the modes.
        GamepadBle.get().setCKDevicePriorityLevel(3);
        GamepadBle.get().enterCKDeviceTestMode(1); //切换到手柄测试模式 按键和joystick的硬件测试按键
        GamepadBle.get().enterCKDeviceOperationMode(); //切换到手柄工作模式 自定义按键和joystick为软件层级(系统)经过映射的按键值和joystick

        //监听手柄状态
        keyButtonDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_button_keys_own_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {  //解析code
                    // The event's own list is passed in and is consumed by doubleCombination,
                    // which removes records from its front until it is empty.
                    doubleCombination(carry.getEvent().getIntArray());
                });

        // 单独模拟发送 左joystick信息
        ArrayList<Integer> dataLeftJoystickThumb = new ArrayList<>();
        // Built in the same 6-integer record layout that the device sends for stick code 18, and
        // fed straight to sixCombination to centre the left stick view at 128,128.
        dataLeftJoystickThumb.add(1);
        dataLeftJoystickThumb.add(18);
        dataLeftJoystickThumb.add(128);
        dataLeftJoystickThumb.add(128);
        dataLeftJoystickThumb.add(128);
        dataLeftJoystickThumb.add(128);
        sixCombination(dataLeftJoystickThumb);

        // 单独模拟发送 右joystick信息
        ArrayList<Integer> dataRightJoystickThumb = new ArrayList<>();
        // Same as the left stick record but with code 19, so the right stick view and its label
        // start centred.
        dataRightJoystickThumb.add(1);
        dataRightJoystickThumb.add(19);
        dataRightJoystickThumb.add(128);
        dataRightJoystickThumb.add(128);
        dataRightJoystickThumb.add(128);
        dataRightJoystickThumb.add(128);
        sixCombination(dataRightJoystickThumb);

        // The battery display stays empty until the timer's onFinish runs three seconds from here.
        timer.start();

    }

    /**
     * 根据组合规则解析手柄信息
     */
    private void doubleCombination(ArrayList<Integer> datas) {
        // The code at index 1 decides the record length: 7 or 8 means 4 integers, 18 or 19 means
        // 6, and anything else means 2. The list must hold whole records, or subList throws on the
        // last one.
        int code = datas.get(1);
        switch (code) {
            case 7: // 左扳机 右扳机
            case 8:
                // The sublist is a view of datas, so it is processed fully before the removals.
                // Removing first would shift the view, and structurally changing the list
                // invalidates it.
                fourCombination(datas.subList(0, 4));
                datas.remove(0);
                datas.remove(0);
                datas.remove(0);
                datas.remove(0);
                break;
            case 18:// L joystick thumb
            case 19:// R joystick thumb
                sixCombination(datas.subList(0, 6));
                datas.remove(0);
                datas.remove(0);
                datas.remove(0);
                datas.remove(0);
                datas.remove(0);
                datas.remove(0);
                break;
            default: //按键事件
                twoCombination(datas.subList(0, 2));
                datas.remove(0);
                datas.remove(0);

        }
        // Recursion handles reports that hold several records. For example, [1,5,0,7,200,0] runs
        // twoCombination([1,5]), leaving [0,7,200,0]. It then runs fourCombination on that, which
        // empties the list and ends the recursion.
        if (datas.size() > 0) {
            doubleCombination(datas);
        }
    }

    /*倒计时操作*/
    CountDownTimer timer = new CountDownTimer(3000, 1000) {

        // With a 1000 ms interval over 3000 ms, ticks fire but do nothing. Only the final callback
        // has work.
        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {

            // The battery value is read once, when the timer finishes, and is not refreshed
            // afterwards on this screen.
            int battery = GamepadBle.get().getInfo().getBattery();
            // The old bars are cleared first. A battery value outside 1 to 8 therefore leaves no
            // bars and keeps the previous percentage text.
            unionIconLayout.removeAllViews();
            // Values 1 to 4 and 5 to 8 map to the same levels in pairs. For example, 2 or 6 adds
            // two bars and shows "50%", and 4 or 8 adds four bars and shows "100%".
            switch (battery) {
                case 1:
                case 5:
                    addBatteryItem();
                    union_icon_value.setText("25%");
                    break;
                case 2:
                case 6:
                    addBatteryItem();
                    addBatteryItem();
                    union_icon_value.setText("50%");
                    break;

                case 3:
                case 7:
                    addBatteryItem();
                    addBatteryItem();
                    addBatteryItem();
                    union_icon_value.setText("75%");
                    break;

                case 4:
                case 8:
                    addBatteryItem();
                    addBatteryItem();
                    addBatteryItem();
                    addBatteryItem();
                    union_icon_value.setText("100%");
                    break;
            }
        }
    };

    private void addBatteryItem() {
        // Each call appends one 6dp by 13dp solid bar with 1dp side margins, so the number of
        // calls equals the number of bars shown.
        TextView textView = new TextView(HandVerifyActivity.this);
        LinearLayout.LayoutParams layoutParams =
                new LinearLayout.LayoutParams(resources.getDimensionPixelSize(R.dimen._6dp), resources.getDimensionPixelSize
                        (R.dimen._13dp));
        layoutParams.setMargins(resources.getDimensionPixelSize(R.dimen._1dp), 0, resources.getDimensionPixelSize(R.dimen._1dp),
                0);
        textView.setBackgroundColor(resources.getColor(R.color.color_65E5D8));
        unionIconLayout.addView(textView, layoutParams);
    }

    private void updateView(int state, TextView tv) {
        // A state of 1 shows the checked oval and highlight color, and 0 restores the plain oval
        // with white text. Any other state leaves the view as it was.
        if (state == 1) {
            tv.setBackground(resources.getDrawable(R.mipmap.right_oval_bg_check));
            tv.setTextColor(resources.getColor(R.color.color_65E5D8));
        } else if (state == 0) {
            tv.setBackground(resources.getDrawable(R.mipmap.right_oval_bg));
            tv.setTextColor(resources.getColor(R.color.white));
        }
    }

    private void updateView2(int state, TextView tv) {
        // Same pressed and released handling as updateView, but with the rectangular item
        // backgrounds used for the shoulder, trigger, stick-press and system keys.
        if (state == 1) {
            tv.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon_check));
            tv.setTextColor(resources.getColor(R.color.color_65E5D8));
        } else if (state == 0) {
            tv.setBackground(resources.getDrawable(R.mipmap.handle_test_item_icon));
            tv.setTextColor(resources.getColor(R.color.white));
        }
    }

    /**
     * 两两组合按键
     */
    private void twoCombination(List<Integer> datas) {
        int state = datas.get(0);
        int code = datas.get(1);
        // Unlisted codes are ignored. Face buttons use the oval style, D-pad codes 13 to 16 swap
        // arrow images, and the others use the item style.
        switch (code) {
            case 1:
                updateView(state, aTestOvalBtn);
                break;
            case 2:
                updateView(state, bTestOvalBtn);
                break;
            case 3:
                updateView(state, xTestOvalBtn);
                break;
            case 4:
                updateView(state, yTestOvalBtn);
                break;

            case 5:
                updateView2(state, leftShoulderTv);
                break;
            case 6:
                updateView2(state, rightShoulderTv);
                break;

            case 11:
                updateView2(state, leftStickPressTv);
                break;
            case 12:
                updateView2(state, rightStickPressTv);
                break;

            // D-pad directions change the image of the arrow icon instead of its background. Again
            // only states 0 and 1 cause a change.
            case 13:  //底部
                if (state == 1) {
                    leftBottomArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_bottom_arrow_icon_check));
                } else if (state == 0) {
                    leftBottomArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_bottom_arrow_icon));
                }
                break;

            case 14: //上
                if (state == 1) {
                    leftTopArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_top_arrow_icon_check));
                } else if (state == 0) {
                    leftTopArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_top_arrow_icon));
                }
                break;

            case 15://右
                if (state == 1) {
                    leftRightArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_right_arrow_icon_check));
                } else if (state == 0) {
                    leftRightArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_right_arrow_icon));
                }
                break;

            case 16: //左
                if (state == 1) {
                    leftLeftArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_left_arrow_icon_check));
                } else if (state == 0) {
                    leftLeftArrowIcon.setImageDrawable(resources.getDrawable(R.mipmap.left_left_arrow_icon));
                }
                break;

            case 17: //home
                updateView2(state, home);
                break;

            case 93: //-
                updateView2(state, jian);
                break;

            case 94: //+
                updateView2(state, add);
                break;

            case 95: //cap
                updateView2(state, cap);
                break;
            case 96: //turbo
                updateView2(state, turbo);
                break;
        }
    }


    /**
     * 四个一组解析扳机
     */
    private void fourCombination(List<Integer> datas) {
        // Trigger records carry the state at index 0, the code at index 1 and the analog value at
        // index 2.
        int state = datas.get(0);
        int code = datas.get(1);
        int value = datas.get(2);

        switch (code) {
            case 7:// 左扳机 右扳机
                updateView2(state, leftTriggerTv);
                leftProgressTv.setText(value + "");
                ViewGroup.LayoutParams layoutParams = leftProgressStrokeBg.getLayoutParams();
                // The bar width scales linearly with the trigger value. At 0.737px per unit, a
                // value of 128 gives round(94.3) = 94px and a value of 0 collapses the bar to zero
                // width.
                int finalValue = Math.round(value * dvProgressBarWidth);
                layoutParams.width = finalValue;
                leftProgressStrokeBg.setLayoutParams(layoutParams);
                // newDrawable from the constant state gives each bar its own Drawable instance, so
                // the left and right bars never share one drawable object between two views.
                leftProgressStrokeBg.setBackground(lineGradientDrawable.getConstantState().newDrawable());
                break;
            case 8:
                updateView2(state, rightTriggerTv);
                rightProgressTv.setText(value + "");
                ViewGroup.LayoutParams layoutParams1 = rightProgressStrokeBg.getLayoutParams();
                // Same width calculation as the left trigger, using the same per-unit width, since
                // both bars are 94dp wide.
                layoutParams1.width = Math.round(value * dvProgressBarWidth);
                rightProgressStrokeBg.setLayoutParams(layoutParams1);
                rightProgressStrokeBg.setBackground(lineGradientDrawable.getConstantState().newDrawable());
                break;
        }
    }

    /**
     * joystick thumb 类型组合
     */
    private void sixCombination(List<Integer> datas) {
        int state = datas.get(0);
        int code = datas.get(1);
        int lx = datas.get(2);
        int ly = datas.get(3);

        // Only the x and y values at indices 2 and 3 are drawn. The view point and the label text
        // always show the same pair, for example "(128,128)" at rest.
        switch (code) {
            case 18:// L joystick thumb
                leftVerifyView.setPoint(lx, ly);
                leftJoystickTvvValue.setText("(" + lx + "," + ly + ")");
                break;
            case 19:// R joystick thumb
                rightVerifyView.setPoint(lx, ly);
                rightJoystickTvvValue.setText("(" + lx + "," + ly + ")");
                break;
        }
    }

}
