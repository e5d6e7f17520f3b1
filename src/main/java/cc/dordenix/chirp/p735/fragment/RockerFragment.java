/*
 * Lets the user view and edit each gamepad stick's dead zones, response-curve points and axis
 * inversion, plus a left/right swap, all held in plain int fields. initView wires the widgets to
 * those fields and subscribes to three Across event streams for live stick packets, device read
 * replies and write results. It then puts the device into test and operation mode and requests the
 * current settings. Each read reply is parsed into the fields and pushed back to the widgets by
 * setView. Apply serializes the fields to JSON and writes them, and a successful write triggers a
 * fresh read. onDestroyView exits both modes, sets priority level 6 and disposes the
 * subscriptions.
 */
package cc.dordenix.chirp.p735.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.dialog.JoystickPopWindow;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.view.JoystickView;
import cc.dordenix.chirp.view.RockerView;
import cc.dordenix.chirp.view.SeekRangeBar2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 摇杆 设置
 */
public class RockerFragment extends BaseFragment {

    /**
     * doubleCombination reads this to pick which reverse flags apply to live stick packets, and it
     * is written and read under the JSON key "rockerExchange".
     */
    int rockerExchange; // 0 不交换 1 交换

    RockerView leftRockerView;
    SeekRangeBar2 leftSeekBarPressure;
    CheckBox leftCbX;
    CheckBox leftCbY;
    JoystickView leftSpider;
    TextView leftPopSelectTv;

    CheckBox centerCbExchange;

    RockerView rightRockerView;
    SeekRangeBar2 rightSeekBarPressure;
    CheckBox rightCbX;
    CheckBox rightCbY;
    JoystickView rightSpider;
    TextView rightPopSelectTv;

    /**
     * These hold the midpoint dead zone (the bar's first value) and the edge dead zone (100 minus
     * the bar's progress), or the values from the last device read.
     */
    int leftRockerMidpointDeadZone;
    int leftRockerEdgeDeadZone;
    /**
     * These are the two control points drawn by the spider view. The preset picker, the device
     * JSON or, at apply time, a drag on the spider set them.
     */
    int leftRockerX1;
    int leftRockerY1;
    int leftRockerX2;
    int leftRockerY2;
    /**
     * This reverse flag is passed to RockerView.setPoint as a boolean, so only the value 1 counts
     * as reversed.
     */
    int leftRockerXReverse;  // 0 关 1 开
    int leftRockerYReverse;

    int rightRockerMidpointDeadZone;
    int rightRockerEdgeDeadZone;
    int rightRockerX1;
    int rightRockerY1;
    int rightRockerX2;
    int rightRockerY2;
    int rightRockerXReverse;
    int rightRockerYReverse;

    /**
     * All three subscriptions are created in initView and live until onDestroyView disposes them.
     */
    Disposable readDisposable;
    Disposable writeDisposable;
    Disposable keyButtonDisposable;

    /**
     * This holds the raw text last passed to receiveRockerData. It is stored before parsing, so
     * revoke replays exactly what was last received, even when that text failed to parse.
     */
    String revokeJson;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_joystick;
    }

    @Override
    public void initView(View view) {
        leftSeekBarPressure = view.findViewById(R.id.left_seekbar_pressure);
        // The bar reports the edge as progress, so it is inverted before storing. For example,
        // progress 30 gives an edge dead zone of 70.
        leftSeekBarPressure.setOnChangeListener((proportionBig, progress) -> {
            setLeftDead(proportionBig, 100 - progress);
        });

        rightSeekBarPressure = view.findViewById(R.id.right_seekbar_pressure);
        rightSeekBarPressure.setOnChangeListener((proportionBig, progress) -> {
            setRightDead(proportionBig, 100 - progress);
        });

        rightRockerView = view.findViewById(R.id.rocker_right_layout);
        leftRockerView = view.findViewById(R.id.rocker_left_layout);

        rightSpider = view.findViewById(R.id.right_spider);
        leftSpider = view.findViewById(R.id.left_spider);

        LinearLayout rightPopLayout = view.findViewById(R.id.right_pop_window_view);
        rightPopSelectTv = view.findViewById(R.id.right_pop_select_value_tv);
        ImageView rightPopWindowJiantou = view.findViewById(R.id.right_pop_window_jiantou);

        LinearLayout leftPopLayout = view.findViewById(R.id.left_pop_window_view);
        leftPopSelectTv = view.findViewById(R.id.left_pop_select_value_tv);
        ImageView leftPopWindowJiantou = view.findViewById(R.id.left_pop_window_jiantou);

        // Each click builds a fresh popup. Its callback gets the chosen label and a position from
        // 0 to 5, and each position loads a fixed X1/Y1/X2/Y2 preset. The arrow icon points up
        // while the popup is shown and down again on dismiss.
        leftPopLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                JoystickPopWindow popWindow = new JoystickPopWindow(mContext, (text, position) -> {
                    leftPopSelectTv.setText(text);
                    // The pointer is hidden for every choice except position 4, which re-enables
                    // it below.
                    leftSpider.setShowPointer(false);

                    if (position == 0) {
                        // 平滑
                        leftRockerX1 = 142;
                        leftRockerY1 = 142;
                        leftRockerX2 = 220;
                        leftRockerY2 = 157;

                    } else if (position == 1) {
                        // 快速
                        leftRockerX1 = 35;
                        leftRockerY1 = 35;
                        leftRockerX2 = 136;
                        leftRockerY2 = 204;

                    } else if (position == 2) {
                        // 缓慢
                        leftRockerX1 = 35;
                        leftRockerY1 = 35;
                        leftRockerX2 = 219;
                        leftRockerY2 = 145;

                    } else if (position == 3) {
                        // 精细
                        leftRockerX1 = 67;
                        leftRockerY1 = 67;
                        leftRockerX2 = 72;
                        leftRockerY2 = 106;

                    } else if (position == 4) {
                        // 自定义

                        leftSpider.setShowPointer(true);

                        leftRockerX1 = 90;
                        leftRockerY1 = 90;
                        leftRockerX2 = 180;
                        leftRockerY2 = 180;

                    } else if (position == 5) {
                        // 默认
                        leftRockerX1 = 90;
                        leftRockerY1 = 90;
                        leftRockerX2 = 180;
                        leftRockerY2 = 180;
                    }
                    // This redraws the curve with whichever preset was chosen. If the position is
                    // outside 0 to 5, the previous points are redrawn unchanged.
                    leftSpider.update(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2);
                });
                popWindow.showAsDropDown(leftPopLayout);

                leftPopWindowJiantou.setBackgroundResource(R.mipmap.mk_up_arrow_white_icon);
                popWindow.setOnDismissListener(() -> {
                    leftPopWindowJiantou.setBackgroundResource(R.mipmap.mk_down_arrow_white_icon);
                });
            }
        });

        // This mirrors the left picker for the right stick's fields and views, with the same
        // preset table.
        rightPopLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                JoystickPopWindow popWindow = new JoystickPopWindow(mContext, (text, position) -> {
                    rightPopSelectTv.setText(text);
                    rightSpider.setShowPointer(false);

                    if (position == 0) {

                        // 平滑
                        rightRockerX1 = 142;
                        rightRockerY1 = 142;
                        rightRockerX2 = 220;
                        rightRockerY2 = 157;

                    } else if (position == 1) {
                        // 快速
                        rightRockerX1 = 35;
                        rightRockerY1 = 35;
                        rightRockerX2 = 136;
                        rightRockerY2 = 204;

                    } else if (position == 2) {
                        // 缓慢
                        rightRockerX1 = 35;
                        rightRockerY1 = 35;
                        rightRockerX2 = 219;
                        rightRockerY2 = 145;

                    } else if (position == 3) {
                        // 精细
                        rightRockerX1 = 67;
                        rightRockerY1 = 67;
                        rightRockerX2 = 72;
                        rightRockerY2 = 106;

                    } else if (position == 4) {
                        // 自定义

                        rightSpider.setShowPointer(true);

                        rightRockerX1 = 90;
                        rightRockerY1 = 90;
                        rightRockerX2 = 180;
                        rightRockerY2 = 180;

                    } else if (position == 5) {
                        // 默认

                        rightRockerX1 = 90;
                        rightRockerY1 = 90;
                        rightRockerX2 = 180;
                        rightRockerY2 = 180;
                    }
                    rightSpider.update(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2);
                });
                popWindow.showAsDropDown(rightPopLayout);
                rightPopWindowJiantou.setBackgroundResource(R.mipmap.mk_up_arrow_white_icon);
                popWindow.setOnDismissListener(() -> {
                    rightPopWindowJiantou.setBackgroundResource(R.mipmap.mk_down_arrow_white_icon);
                });
            }
        });

        leftCbX = view.findViewById(R.id.left_cb_x_reverse);
        // Every switch here swaps its background image and stores 1 or 0. setView calls
        // setChecked, so a device read also refreshes the images whenever the state changes.
        leftCbX.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_open);
                leftRockerXReverse = 1;
            } else {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_close);
                leftRockerXReverse = 0;
            }
        });

        leftCbY = view.findViewById(R.id.left_cb_y_reverse);
        leftCbY.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_open);
                leftRockerYReverse = 1;
            } else {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_close);
                leftRockerYReverse = 0;
            }
        });

        rightCbX = view.findViewById(R.id.right_cb_x_reverse);
        rightCbX.setOnCheckedChangeListener((buttonView, isChecked) -> {

            if (isChecked) {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_open);
                rightRockerXReverse = 1;
            } else {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_close);
                rightRockerXReverse = 0;
            }
        });

        rightCbY = view.findViewById(R.id.right_cb_y_reverse);
        rightCbY.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_open);
                rightRockerYReverse = 1;
            } else {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_close);
                rightRockerYReverse = 0;
            }
        });

        centerCbExchange = view.findViewById(R.id.center_cb_exchange);
        // This only changes the stored swap flag. The new value reaches the device on the next
        // apply.
        centerCbExchange.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_open);
                rockerExchange = 1;
            } else {
                buttonView.setBackgroundResource(R.mipmap.switch_btn_close);
                rockerExchange = 0;
            }
        });

        leftSpider = view.findViewById(R.id.left_spider);
        rightSpider = view.findViewById(R.id.right_spider);


        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Revoke does nothing until a read has stored some JSON. Click handlers run on the
                // UI thread, so runOnUiThread inside receiveRockerData runs setView at once. The
                // two "customize" labels below therefore overwrite any preset name setView chose.
                if (!TextUtils.isEmpty(revokeJson)) {

                    rightSpider.setShowPointer(true);
                    leftSpider.setShowPointer(true);

                    receiveRockerData(revokeJson);
                    rightPopSelectTv.setText(getResources().getString(R.string.customize));
                    leftPopSelectTv.setText(getResources().getString(R.string.customize));
                }
            }
        });

        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Apply sends the current fields. Widgets refresh only after the write result
                // arrives and the follow-up read replies.
                writeRockerData();
            }
        });

        // Live stick packets arrive as int arrays and are handled on the main thread because
        // doubleCombination moves views.
        keyButtonDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_button_keys_own_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    doubleCombination(carry.getEvent().getIntArray());
                });

        readDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_rocker_data_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    // Replies to readRockerData arrive here as JSON text.
                    receiveRockerData(carry.getEvent().getText());
                });

        writeDisposable = Across.get().toFlow()
                .filter(carry -> "write_device_rocker_data_result_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    // Only result type 2 shows the finish toast and re-reads the device, so other
                    // results leave the screen as the user edited it.
                    if (carry.getEvent().getType() == 2) {
                        showToast(getString(R.string.write_finish));
                        // 更新UI
                        readRockerData();
                    }
                });

        // The device is switched into test mode, given priority level 3 and put into operation
        // mode before the first read. onDestroyView undoes these steps.
        GamepadBle.get().enterCKDeviceTestMode(1);
        GamepadBle.get().setCKDevicePriorityLevel(3);

        GamepadBle.get().enterCKDeviceOperationMode();

        readRockerData();
    }

    @Override
    public void onDestroyView() {
        GamepadBle.get().exitCKDeviceTestMode();
        GamepadBle.get().exitCKDeviceOperationMode();
        GamepadBle.get().setCKDevicePriorityLevel(6);
        super.onDestroyView();
        // The streams stay subscribed until these calls. The dispose calls come after
        // super.onDestroyView().
        keyButtonDisposable.dispose();
        readDisposable.dispose();
        writeDisposable.dispose();
    }

    /**
     * This consumes the array as consecutive 6-int frames. Index 1 is the frame type, and only
     * 0x12 and 0x13 are handled. Indices 4 and 5 and then 2 and 3 go to setPoint. Without swap,
     * 0x12 moves the left view with the left flags and 0x13 moves the right view with the right
     * flags. With swap on, each view keeps its packet type but uses the opposite stick's reverse
     * flags.
     */
    private void doubleCombination(ArrayList<Integer> array) {
        int value = array.get(1);
        if (value == 0x12 || value == 0x13) {
            if (rockerExchange == 1) {
                if (value == 0x13) {
                    rightRockerView.setPoint(
                            array.get(4),
                            array.get(5),
                            array.get(2),
                            array.get(3),
                            leftRockerXReverse == 1,
                            leftRockerYReverse == 1);
                } else {
                    leftRockerView.setPoint(
                            array.get(4),
                            array.get(5),
                            array.get(2),
                            array.get(3),
                            rightRockerXReverse == 1,
                            rightRockerYReverse == 1);
                }
            } else {
                if (value == 0x12) { // 左摇杆
                    leftRockerView.setPoint(
                            array.get(4),
                            array.get(5),
                            array.get(2),
                            array.get(3),
                            leftRockerXReverse == 1,
                            leftRockerYReverse == 1);
                } else {
                    rightRockerView.setPoint(
                            array.get(4),
                            array.get(5),
                            array.get(2),
                            array.get(3),
                            rightRockerXReverse == 1,
                            rightRockerYReverse == 1);
                }
            }
            // The first frame is dropped and the method recurses while a whole frame remains. For
            // example, 14 entries leave 8, then 2, then stop. A frame with another type consumes
            // nothing, so any frames after it are ignored.
            if (array.size() > 6) {
                array.subList(0, 6).clear();
            } else {
                array.clear();
            }
            if (array.size() >= 6) {
                doubleCombination(array);
            }
        }
    }

    private void readRockerData() {
        // This only sends the request. The reply comes back through readDisposable into
        // receiveRockerData.
        GamepadBle.get().readDeviceRockerData();
    }

    private void writeRockerData() {

        // Dragged points override the fields only when the spider reports a drag. Otherwise the
        // preset or last-read values are written.
        if (leftSpider.isDrag()) {
            leftRockerX1 = leftSpider.getX1();
            leftRockerY1 = leftSpider.getY1();
            leftRockerX2 = leftSpider.getX2();
            leftRockerY2 = leftSpider.getY2();
        }

        if (rightSpider.isDrag()) {
            rightRockerX1 = rightSpider.getX1();
            rightRockerY1 = rightSpider.getY1();
            rightRockerX2 = rightSpider.getX2();
            rightRockerY2 = rightSpider.getY2();
        }

        // The key names must match those read in receiveRockerData, or a write followed by a read
        // would reset the missing values to 0.
        JSONObject object = new JSONObject();
        try {
            object.put("leftRockerMidpointDeadZone", leftRockerMidpointDeadZone);
            object.put("leftRockerEdgeDeadZone", leftRockerEdgeDeadZone);
            object.put("leftRockerX1", leftRockerX1);
            object.put("leftRockerY1", leftRockerY1);
            object.put("leftRockerX2", leftRockerX2);
            object.put("leftRockerY2", leftRockerY2);
            object.put("leftRockerXReverse", leftRockerXReverse);
            object.put("leftRockerYReverse", leftRockerYReverse);

            object.put("rockerExchange", rockerExchange);

            object.put("rightRockerMidpointDeadZone", rightRockerMidpointDeadZone);
            object.put("rightRockerEdgeDeadZone", rightRockerEdgeDeadZone);
            object.put("rightRockerX1", rightRockerX1);
            object.put("rightRockerY1", rightRockerY1);
            object.put("rightRockerX2", rightRockerX2);
            object.put("rightRockerY2", rightRockerY2);
            object.put("rightRockerXReverse", rightRockerXReverse);
            object.put("rightRockerYReverse", rightRockerYReverse);

        } catch (JSONException e) {
            // A failed put is only logged, so a partially filled object is still sent.
            e.printStackTrace();
        }

        Logger.print(object.toString());
        // The outcome arrives through writeDisposable.
        GamepadBle.get().writeDeviceRockerData(object.toString());
    }

    private void receiveRockerData(String json) {
        try {
            Logger.print(json);

            revokeJson = json;

            // optInt returns 0 for a missing or non-numeric key, so an incomplete reply sets those
            // fields to 0 rather than keeping the old values.
            JSONObject object = new JSONObject(json);
            leftRockerMidpointDeadZone = object.optInt("leftRockerMidpointDeadZone");
            leftRockerEdgeDeadZone = object.optInt("leftRockerEdgeDeadZone");
            leftRockerX1 = object.optInt("leftRockerX1");
            leftRockerY1 = object.optInt("leftRockerY1");
            leftRockerX2 = object.optInt("leftRockerX2");
            leftRockerY2 = object.optInt("leftRockerY2");
            leftRockerXReverse = object.optInt("leftRockerXReverse");
            leftRockerYReverse = object.optInt("leftRockerYReverse");

            rockerExchange = object.optInt("rockerExchange");

            rightRockerMidpointDeadZone = object.optInt("rightRockerMidpointDeadZone");
            rightRockerEdgeDeadZone = object.optInt("rightRockerEdgeDeadZone");
            rightRockerX1 = object.optInt("rightRockerX1");
            rightRockerY1 = object.optInt("rightRockerY1");
            rightRockerX2 = object.optInt("rightRockerX2");
            rightRockerY2 = object.optInt("rightRockerY2");
            rightRockerXReverse = object.optInt("rightRockerXReverse");
            rightRockerYReverse = object.optInt("rightRockerYReverse");

        } catch (Exception e) {
            // Any parse failure is swallowed here, and the fields keep whatever was assigned
            // before the failure.
            e.printStackTrace();
        } finally {
            // setView runs even after a parse error, so the widgets always reflect the current
            // fields.
            mActivity.runOnUiThread(() -> setView());
        }
    }

    /**
     * proportionSmall arrives already inverted, as 100 minus progress, and is stored as the edge
     * dead zone. The view is invalidated so it redraws with the new zones.
     */
    private void setLeftDead(int proportionBig, int proportionSmall) {
        leftRockerEdgeDeadZone = proportionSmall;
        leftRockerMidpointDeadZone = proportionBig;
        leftRockerView.update(proportionBig, proportionSmall);
        leftRockerView.invalidate();
    }

    private void setRightDead(int proportionBig, int proportionSmall) {
        rightRockerEdgeDeadZone = proportionSmall;
        rightRockerMidpointDeadZone = proportionBig;
        rightRockerView.update(proportionBig, proportionSmall);
        rightRockerView.invalidate();
    }

    /**
     * This pushes every field to its widget, and the setChecked calls fire the switch listeners.
     * Each picker label is set by exact match of all four points against the preset table. The
     * 35/35 presets differ only by X2/Y2. 90/90/180/180 is labeled default even if custom was
     * chosen. With no match, the label is left as it was.
     */
    private void setView() {
        rightRockerView.update(rightRockerMidpointDeadZone, rightRockerEdgeDeadZone);
        rightRockerView.invalidate();

        rightCbX.setChecked(rightRockerXReverse == 1);
        rightCbY.setChecked(rightRockerYReverse == 1);

        rightSeekBarPressure.setValue(rightRockerMidpointDeadZone, rightRockerEdgeDeadZone);
        rightSpider.update(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2);

        leftRockerView.update(leftRockerMidpointDeadZone, leftRockerEdgeDeadZone);
        leftRockerView.invalidate();

        leftSpider.update(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2);

        leftSeekBarPressure.setValue(leftRockerMidpointDeadZone, leftRockerEdgeDeadZone);
        leftCbX.setChecked(leftRockerXReverse == 1);
        leftCbY.setChecked(leftRockerYReverse == 1);

        centerCbExchange.setChecked(rockerExchange == 1);

        // 左
        if (leftRockerX1 == 142 && leftRockerY1 == 142 && leftRockerX2 == 220 && leftRockerY2 == 157) {
            leftPopSelectTv.setText("平滑");
        } else if (leftRockerX1 == 35 && leftRockerY1 == 35 && leftRockerX2 == 136 && leftRockerY2 == 204) {
            leftPopSelectTv.setText("快速");
        } else if (leftRockerX1 == 35 && leftRockerY1 == 35 && leftRockerX2 == 219 && leftRockerY2 == 145) {
            leftPopSelectTv.setText("缓慢");
        } else if (leftRockerX1 == 67 && leftRockerY1 == 67 && leftRockerX2 == 72 && leftRockerY2 == 106) {
            leftPopSelectTv.setText("精细");
        } else if (leftRockerX1 == 90 && leftRockerY1 == 90 && leftRockerX2 == 180 && leftRockerY2 == 180) {
            leftPopSelectTv.setText("默认");
        }

        // 右
        if (rightRockerX1 == 142 && rightRockerY1 == 142 && rightRockerX2 == 220 && rightRockerY2 == 157) {
            rightPopSelectTv.setText("平滑");
        } else if (rightRockerX1 == 35 && rightRockerY1 == 35 && rightRockerX2 == 136 && rightRockerY2 == 204) {
            rightPopSelectTv.setText("快速");
        } else if (rightRockerX1 == 35 && rightRockerY1 == 35 && rightRockerX2 == 219 && rightRockerY2 == 145) {
            rightPopSelectTv.setText("缓慢");
        } else if (rightRockerX1 == 67 && rightRockerY1 == 67 && rightRockerX2 == 72 && rightRockerY2 == 106) {
            rightPopSelectTv.setText("精细");
        } else if (rightRockerX1 == 90 && rightRockerY1 == 90 && rightRockerX2 == 180 && rightRockerY2 == 180) {
            rightPopSelectTv.setText("默认");
        }
    }
}
