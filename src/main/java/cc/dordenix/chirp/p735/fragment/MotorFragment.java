/*
 * Motor page for the P735 pad: three sliders hold left and right motor strength and the auto
 * shut-down time. After hooking two bus subscriptions, initView asks GamepadBle for the motor
 * data; each reply replaces motorData and moves the sliders. Revoke puts the last reply back on
 * the sliders, apply writes the slider values merged into a copy of that reply, and a result of
 * type 4 brings a toast and a fresh read.
 */
package cc.dordenix.chirp.p735.fragment;

import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.util.FastClick;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import org.json.JSONObject;

/**
 * 马达: left/right motor strength and the no-operation shut-down time (minutes)
 */
public class MotorFragment extends BaseFragment {

    SeekBar leftSeekbar, rightSeekbar, closeTimeSeekbar;
    JSONObject motorData;// what the pad sent, restored by revoke
    Disposable motorDisposable, writeDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_motor;
    }

    @Override
    public void onDestroyView() {
        // Assumes initView assigned both disposables; disposing ends delivery to this fragment's
        // views once they are destroyed.
        super.onDestroyView();
        motorDisposable.dispose();
        writeDisposable.dispose();
    }

    @Override
    public void initView(View view) {
        leftSeekbar = bind(view, R.id.left_motor_seekbar, R.id.left_motor_seekbar_tv, "");
        rightSeekbar = bind(view, R.id.right_motor_seekbar, R.id.right_motor_seekbar_tv, "");
        // Only this label carries a unit: progress 15 shows as 15min, and the motor labels show
        // the plain number.
        closeTimeSeekbar = bind(view, R.id.close_time_seekbar, R.id.close_time_tv, "min");
        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                showMotorData();
            }
        });
        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                writeMotorData();
            }
        });

        // The event text is parsed as a JSON object and kept whole, because both apply and revoke
        // start from it.
        motorDisposable = Across.get().toFlow().filter(carry -> "receive_device_motor_data_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
                    motorData = new JSONObject(carry.getEvent().getText());
                    showMotorData();
                });
        writeDisposable = Across.get().toFlow().filter(carry -> "write_device_motor_data_data_result_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
                    // Result types other than 4 pass silently.
                    if (carry.getEvent().getType() == 4) {
                        showToast(getString(R.string.write_finish));
                        GamepadBle.get().readDeviceMotorData();
                    }
                });
        // Requested only once both subscriptions are live, so a reply posted after this is not
        // missed.
        GamepadBle.get().readDeviceMotorData();
    }

    private SeekBar bind(View view, int seekbarId, int textId, String unit) {
        SeekBar seekBar = view.findViewById(seekbarId);
        TextView textView = view.findViewById(textId);
        // The listener reports only later changes, so the label is filled from the starting
        // progress here; setProgress from showMotorData also goes through onProgressChanged.
        textView.setText(seekBar.getProgress() + unit);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textView.setText(progress + unit);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        return seekBar;
    }

    private void showMotorData() {
        // Does nothing before the first reply; a field absent from it reads as 0 through optInt
        // and moves that slider to 0.
        if (motorData != null) {
            leftSeekbar.setProgress(motorData.optInt("motor1"));
            rightSeekbar.setProgress(motorData.optInt("motor2"));
            closeTimeSeekbar.setProgress(motorData.optInt("autoShutdownTime"));
        }
    }

    private void writeMotorData() {
        try {
            // motor3/motor4 keep what the pad sent
            JSONObject json = motorData == null ? new JSONObject() : new JSONObject(motorData.toString());
            // Working on a toString copy keeps motorData as received for revoke, and any other
            // keys in it are written back unchanged; without a reply the JSON holds just these
            // three keys.
            json.put("motor1", leftSeekbar.getProgress());
            json.put("motor2", rightSeekbar.getProgress());
            json.put("autoShutdownTime", closeTimeSeekbar.getProgress());
            GamepadBle.get().writeDeviceMotorData(json.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
