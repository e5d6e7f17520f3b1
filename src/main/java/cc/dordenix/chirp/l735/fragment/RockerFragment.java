/*
 * Edits the gamepad's two analog-stick settings and shows live stick positions. The settings are
 * dead zones, response-curve points, per-axis inversion and a left/right swap. initView binds each
 * control to a plain int field, subscribes to three Across event streams and then requests the
 * current settings. Incoming settings are parsed by receiveRockerData into those same fields, and
 * setView pushes them back into the widgets. Apply serializes the fields through writeRockerData,
 * and a successful-write event triggers another read request. enterDevTestLevelModel is called
 * with 1 during setup and with 2 during teardown.
 */
package cc.dordenix.chirp.l735.fragment;

import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.dialog.JoystickPopWindow;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.Logger;
import cc.dordenix.chirp.view.JoystickView;
import cc.dordenix.chirp.view.RockerView;
import cc.dordenix.chirp.view.SeekRangeBar2;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import org.json.JSONException;
import org.json.JSONObject;

public class RockerFragment extends BaseFragment {
    SeekRangeBar2 leftSeekBarPressure;
    SeekRangeBar2 rightSeekBarPressure;
    RockerView rightRockerView;
    RockerView leftRockerView;
    CheckBox leftCbX;
    CheckBox leftCbY;
    CheckBox rightCbX;
    CheckBox rightCbY;
    CheckBox centerCbExchange;
    JoystickView leftSpider;
    JoystickView rightSpider;
    /**
     * When set by the switches these hold 1 or 0. When read from a settings JSON they hold
     * whatever optInt returns. writeRockerData sends them unchanged.
     */
    int leftRockerXReverse;
    int leftRockerYReverse;
    int rightRockerXReverse;
    int rightRockerYReverse;
    TextView rightPopSelectTv;
    TextView leftPopSelectTv;

    /**
     * The midpoint dead zone takes the seek bar's first value as given. The edge dead zone takes
     * 100 minus its progress, so progress 20 stores 80.
     */
    int leftRockerMidpointDeadZone;
    int leftRockerEdgeDeadZone;
    int rightRockerMidpointDeadZone;
    int rightRockerEdgeDeadZone;


    /**
     * The popup presets fill these on a 0-255 scale, and writeRockerData converts them to whole
     * percent before sending. receiveRockerData stores incoming values here without rescaling.
     */
    int leftRockerX1;
    int leftRockerY1;
    int leftRockerX2;
    int leftRockerY2;

    int rightRockerX1;
    int rightRockerY1;
    int rightRockerX2;
    int rightRockerY2;

    int rockerExchange = 0;

    /**
     * The last settings string passed to receiveRockerData. The revoke button replays it.
     */
    String revokeJson;


    @Override
    public int getLayoutId() {
        return R.layout.fragment_joystick;
    }

    @Override
    public void initView(View view) {
        leftSeekBarPressure = view.findViewById(R.id.left_seekbar_pressure);
        // The progress is inverted before it is stored, e.g. progress 20 becomes an edge dead zone
        // of 80, while the first value becomes the midpoint dead zone unchanged.
        leftSeekBarPressure.setOnChangeListener((proportionBig, progress) ->
                setLeftDead(proportionBig, 100 - progress));

        rightSeekBarPressure = view.findViewById(R.id.right_seekbar_pressure);
        rightSeekBarPressure.setOnChangeListener((proportionBig, progress) ->
                setRightDead(proportionBig, 100 - progress));

        rightRockerView = view.findViewById(R.id.rocker_right_layout);
        leftRockerView = view.findViewById(R.id.rocker_left_layout);

        rightSpider = view.findViewById(R.id.right_spider);
        leftSpider = view.findViewById(R.id.left_spider);


        LinearLayout rightPopLayout = view.findViewById(R.id.right_pop_window_view);
        rightPopSelectTv = view.findViewById(R.id.right_pop_select_value_tv);
        final ImageView rightJiantou = view.findViewById(R.id.right_pop_window_jiantou);

        LinearLayout leftPopLayout = view.findViewById(R.id.left_pop_window_view);
        leftPopSelectTv = view.findViewById(R.id.left_pop_select_value_tv);
        final ImageView leftJiantou = view.findViewById(R.id.left_pop_window_jiantou);

        leftPopLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Each choice loads fixed curve points for the left stick. The pointer is hidden
                // for every choice except index 4, which uses the same points as index 5 and
                // differs only by showing it. An index outside 0-5 keeps the previous points but
                // still hides the pointer and redraws.
                JoystickPopWindow popWindow = new JoystickPopWindow(mContext, (text, index) -> {
                    leftPopSelectTv.setText(text);
                    leftSpider.setShowPointer(false);
                    if (index == 0) {
                        leftRockerX1 = 142;
                        leftRockerY1 = 142;
                        leftRockerX2 = 220;
                        leftRockerY2 = 157;
                    } else if (index == 1) {
                        leftRockerX1 = 35;
                        leftRockerY1 = 35;
                        leftRockerX2 = 136;
                        leftRockerY2 = 204;
                    } else if (index == 2) {
                        leftRockerX1 = 35;
                        leftRockerY1 = 35;
                        leftRockerX2 = 219;
                        leftRockerY2 = 145;
                    } else if (index == 3) {
                        leftRockerX1 = 67;
                        leftRockerY1 = 67;
                        leftRockerX2 = 72;
                        leftRockerY2 = 106;
                    } else if (index == 4) {
                        leftSpider.setShowPointer(true);
                        leftRockerX1 = 90;
                        leftRockerY1 = 90;
                        leftRockerX2 = 180;
                        leftRockerY2 = 180;
                    } else if (index == 5) {
                        leftRockerX1 = 90;
                        leftRockerY1 = 90;
                        leftRockerX2 = 180;
                        leftRockerY2 = 180;
                    }
                    // The spider redraws from the chosen points. writeRockerData reads these
                    // fields unless the spider reports a drag, in which case the spider's own
                    // points are sent instead.
                    leftSpider.update(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2);
                });
                // The arrow icon flips up while the popup is open and back down in the dismiss
                // listener.
                popWindow.showAsDropDown(leftPopLayout);
                leftJiantou.setBackgroundResource(R.mipmap.mk_up_arrow_white_icon);
                popWindow.setOnDismissListener(() -> leftJiantou.setBackgroundResource(R.mipmap.mk_down_arrow_white_icon));
            }
        });
        rightPopLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Uses the same preset table as the left stick, applied to the right stick's
                // fields and spider.
                JoystickPopWindow popWindow = new JoystickPopWindow(mContext, (text, index) -> {
                    rightPopSelectTv.setText(text);
                    rightSpider.setShowPointer(false);
                    if (index == 0) {
                        rightRockerX1 = 142;
                        rightRockerY1 = 142;
                        rightRockerX2 = 220;
                        rightRockerY2 = 157;
                    } else if (index == 1) {
                        rightRockerX1 = 35;
                        rightRockerY1 = 35;
                        rightRockerX2 = 136;
                        rightRockerY2 = 204;
                    } else if (index == 2) {
                        rightRockerX1 = 35;
                        rightRockerY1 = 35;
                        rightRockerX2 = 219;
                        rightRockerY2 = 145;
                    } else if (index == 3) {
                        rightRockerX1 = 67;
                        rightRockerY1 = 67;
                        rightRockerX2 = 72;
                        rightRockerY2 = 106;
                    } else if (index == 4) {
                        rightSpider.setShowPointer(true);
                        rightRockerX1 = 90;
                        rightRockerY1 = 90;
                        rightRockerX2 = 180;
                        rightRockerY2 = 180;
                    } else if (index == 5) {
                        rightRockerX1 = 90;
                        rightRockerY1 = 90;
                        rightRockerX2 = 180;
                        rightRockerY2 = 180;
                    }
                    rightSpider.update(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2);
                });
                popWindow.showAsDropDown(rightPopLayout);
                rightJiantou.setBackgroundResource(R.mipmap.mk_up_arrow_white_icon);
                popWindow.setOnDismissListener(() -> rightJiantou.setBackgroundResource(R.mipmap.mk_down_arrow_white_icon));
            }
        });

        // Each switch listener swaps the switch artwork and stores 1 or 0. setView drives these
        // same listeners through setChecked when settings arrive, and CompoundButton fires them
        // only when the checked state actually changes.
        leftCbX = view.findViewById(R.id.left_cb_x_reverse);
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
        // rockerExchange is read by the live feed on every event, so toggling the swap takes
        // effect on the next stick sample.
        centerCbExchange = view.findViewById(R.id.center_cb_exchange);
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
            public void onSingleClick(View v) {
                // There is nothing to revert until a settings string has been received. The click
                // runs on the UI thread, where runOnUiThread executes setView at once, so any
                // preset labels setView sets are then overwritten with the customize text below.
                if (!TextUtils.isEmpty(revokeJson)) {
                    rightSpider.setShowPointer(true);
                    leftSpider.setShowPointer(true);
                    receiveRockerData(revokeJson);
                    rightPopSelectTv.setText(getResources().getString(R.string.customize));
                    leftPopSelectTv.setText(getResources().getString(R.string.customize));
                }
            }
        });
        // Sends the current fields. The screen is refreshed only after a result event of type 7
        // requests a new read.
        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                writeRockerData();
            }
        });

        // Live stick feed: each event carries processed values and raw values, and optInt reads
        // any absent key as 0. With the swap on, the left stick's data is drawn in the right view
        // and vice versa. Each stick still keeps its own reverse flags, so left data always uses
        // the left flags.
        keyButtonDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_button_keys_own_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    JSONObject object = new JSONObject(carry.getEvent().getText());
                    int LX = object.optInt("LXValue");
                    int LY = object.optInt("LYValue");
                    int RX = object.optInt("RXValue");
                    int RY = object.optInt("RYValue");

                    int leftRawX = object.optInt("Raw_LXValue");
                    int leftRawY = object.optInt("Raw_LYValue");
                    int rightRawX = object.optInt("Raw_RXValue");
                    int rightRawY = object.optInt("Raw_RYValue");

                    if (rockerExchange == 1) {
                        rightRockerView.setPoint(leftRawX, leftRawY,
                                LX,
                                LY,
                                leftRockerXReverse == 1,
                                leftRockerYReverse == 1);
                        leftRockerView.setPoint(rightRawX, rightRawY,
                                RX, RY, rightRockerXReverse == 1, rightRockerYReverse == 1);
                    } else {
                        leftRockerView.setPoint(leftRawX, leftRawY,
                                LX,
                                LY,
                                leftRockerXReverse == 1,
                                leftRockerYReverse == 1);
                        rightRockerView.setPoint(rightRawX, rightRawY,
                                RX, RY, rightRockerXReverse == 1, rightRockerYReverse == 1);
                    }

                });

        // Settings reports are parsed and applied on the main thread, so setView runs within the
        // same callback.
        readDisposable = Across.get().toFlow()
                .filter(carry -> "receive_device_rocker_data_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    receiveRockerData(carry.getEvent().getText());
                });
        writeDisposable = Across.get().toFlow()
                .filter(carry -> "write_device_rocker_data_result_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    // Only result type 7 shows the write-finished toast and requests a fresh read.
                    // Other result types are ignored.
                    if (carry.getEvent().getType() == 7) {
                        showToast(getString(R.string.write_finish));
                        readRockerData();
                    }
                });

        // The initial read is requested only after all three subscriptions exist.
        GamepadBleL735.get().enterDevTestLevelModel(1);
        readRockerData();
    }

    Disposable keyButtonDisposable;
    Disposable readDisposable;
    Disposable writeDisposable;

    @Override
    public void onDestroyView() {
        // Level 2 is requested before teardown. The three subscriptions made in initView are then
        // disposed so that no event reaches the released views.
        GamepadBleL735.get().enterDevTestLevelModel(2);
        super.onDestroyView();
        keyButtonDisposable.dispose();
        readDisposable.dispose();
        writeDisposable.dispose();
    }

    private void readRockerData() {
        // This only sends the request. Any settings report that arrives is applied by the
        // readDisposable subscription.
        GamepadBleL735.get().readDevRockerData();
    }

    private void writeRockerData() {
        // A dragged spider overrides the preset or received points, so a curve shaped by hand is
        // the one sent.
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
        JSONObject object = new JSONObject();
        try {
            // curve points are sent as a percentage of the 0-255 range
            object.put("leftRockerMidpointDeadZone", leftRockerMidpointDeadZone);
            object.put("leftRockerEdgeDeadZone", leftRockerEdgeDeadZone);
            // Example: 142 / 255 * 100 = 55.69, which rounds to 56. Likewise 220 becomes 86 and
            // 157 becomes 62, while dead zones, reverse flags and the swap are written as stored.
            object.put("leftRockerX1", Math.round(leftRockerX1 / 255.0 * 100));
            object.put("leftRockerY1", Math.round(leftRockerY1 / 255.0 * 100));
            object.put("leftRockerX2", Math.round(leftRockerX2 / 255.0 * 100));
            object.put("leftRockerY2", Math.round(leftRockerY2 / 255.0 * 100));
            object.put("leftRockerXReverse", leftRockerXReverse);
            object.put("leftRockerYReverse", leftRockerYReverse);
            object.put("rockerExchange", rockerExchange);

            object.put("rightRockerMidpointDeadZone", rightRockerMidpointDeadZone);
            object.put("rightRockerEdgeDeadZone", rightRockerEdgeDeadZone);
            object.put("rightRockerX1", Math.round(rightRockerX1 / 255.0 * 100));
            object.put("rightRockerY1", Math.round(rightRockerY1 / 255.0 * 100));
            object.put("rightRockerX2", Math.round(rightRockerX2 / 255.0 * 100));
            object.put("rightRockerY2", Math.round(rightRockerY2 / 255.0 * 100));
            object.put("rightRockerXReverse", rightRockerXReverse);
            object.put("rightRockerYReverse", rightRockerYReverse);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        Logger.print(object.toString());
        // The string that is logged is exactly the one handed to the BLE write.
        GamepadBleL735.get().writeDevRockerData(object.toString());
    }

    private void receiveRockerData(String json) {
        try {
            Logger.print(json);
            // The string is stored before parsing, so even one that fails to parse becomes the
            // revoke snapshot.
            revokeJson = json;
            JSONObject object = new JSONObject(json);

            // optInt yields 0 for a missing key or one that can't be read as a number, so a
            // partial JSON resets the absent settings to 0.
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
            e.printStackTrace();
        } finally {
            // The finally block runs setView even after a parse failure, showing whatever the
            // fields then hold. Called from the main thread, runOnUiThread runs it immediately
            // rather than posting it.
            mActivity.runOnUiThread(() -> setView());
        }

    }

    /**
     * min is the midpoint dead zone and max is the edge dead zone. Invalidating makes the view
     * redraw with the new zones at once.
     */
    private void setLeftDead(int min, int max) {
        leftRockerEdgeDeadZone = max;
        leftRockerMidpointDeadZone = min;
        leftRockerView.update(min, max);
        leftRockerView.invalidate();
    }

    private void setRightDead(int min, int max) {
        rightRockerEdgeDeadZone = max;
        rightRockerMidpointDeadZone = min;
        rightRockerView.update(min, max);
        rightRockerView.invalidate();
    }

    private void setView() {
        // The seek bars receive the midpoint first and the edge second, the same pairing
        // setLeftDead and setRightDead store.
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

        // The label takes the first preset whose points match in whole percent. If none match, the
        // label keeps its previous text, e.g. the customize text set by revoke. The points checked
        // are those of popup indices 0 to 3 and 5.
        if (isPreset(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2, 142, 142, 220, 157)) {
            leftPopSelectTv.setText("平滑");
        } else if (isPreset(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2, 35, 35, 136, 204)) {
            leftPopSelectTv.setText("快速");
        } else if (isPreset(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2, 35, 35, 219, 145)) {
            leftPopSelectTv.setText("缓慢");
        } else if (isPreset(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2, 67, 67, 72, 106)) {
            leftPopSelectTv.setText("精细");
        } else if (isPreset(leftRockerX1, leftRockerY1, leftRockerX2, leftRockerY2, 90, 90, 180, 180)) {
            leftPopSelectTv.setText("默认");
        }

        if (isPreset(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2, 142, 142, 220, 157)) {
            rightPopSelectTv.setText("平滑");
        } else if (isPreset(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2, 35, 35, 136, 204)) {
            rightPopSelectTv.setText("快速");
        } else if (isPreset(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2, 35, 35, 219, 145)) {
            rightPopSelectTv.setText("缓慢");
        } else if (isPreset(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2, 67, 67, 72, 106)) {
            rightPopSelectTv.setText("精细");
        } else if (isPreset(rightRockerX1, rightRockerY1, rightRockerX2, rightRockerY2, 90, 90, 180, 180)) {
            rightPopSelectTv.setText("默认");
        }

    }

    /** whether a curve is this preset as the pad keeps it: its points in whole percent of the 0-255 range */
    private static boolean isPreset(int x1, int y1, int x2, int y2, int... preset) {
        // Matching happens after rounding, so nearby values collide: 143 gives round(56.08) = 56
        // and matches the preset point 142, while 141 gives 55 and does not. Only the first four
        // preset values are read, so every call must pass at least four.
        int[] curve = {x1, y1, x2, y2};
        for (int i = 0; i < curve.length; i++) {
            // Example for the last preset: 90 gives 35.29, which rounds to 35, and 180 gives
            // 70.59, which rounds to 71.
            if (Math.round(curve[i] / 255.0 * 100) != Math.round(preset[i] / 255.0 * 100)) {
                return false;
            }
        }
        // True only when all four points fall in the same whole percent as the preset.
        return true;
    }
}
