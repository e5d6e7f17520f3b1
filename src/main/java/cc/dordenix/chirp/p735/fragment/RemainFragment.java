/*
 * Gives the pad two one-shot actions, entering sensor calibration and a factory reset, each sent
 * from the confirm callback of its own dialog. Replies arrive as bus messages, subscribed in
 * initView and disposed in onDestroyView, and each ends in a toast.
 */
package cc.dordenix.chirp.p735.fragment;

import android.view.View;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.dialog.OtherCalibrationDialog;
import cc.dordenix.chirp.p735.dialog.OtherRestoreSettingsDialog;
import cc.dordenix.chirp.util.FastClick;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * 其他: sensor calibration and restoring the factory settings
 */
public class RemainFragment extends BaseFragment {

    Disposable calibrationDisposable, resetDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_other;
    }

    @Override
    public void onDestroyView() {
        // Both disposables come from initView, which must have run before this.
        super.onDestroyView();
        calibrationDisposable.dispose();
        resetDisposable.dispose();
    }

    @Override
    public void initView(View view) {
        view.findViewById(R.id.calibration).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                OtherCalibrationDialog dialog = new OtherCalibrationDialog(mContext);
                // The request is made only when the user confirms in the dialog.
                dialog.setClickBack(() -> GamepadBle.get().enterCKDeviceSensorCalibration());
                dialog.show();
            }
        });
        view.findViewById(R.id.restore_factory_settings).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                OtherRestoreSettingsDialog dialog = new OtherRestoreSettingsDialog(mContext);
                dialog.setClickBack(() -> GamepadBle.get().writeCKDeviceResetFactory());
                dialog.show();
            }
        });

        // Every message with this name shows the same toast, whatever its event holds.
        calibrationDisposable = Across.get().toFlow().filter(carry -> "receive_device_sensor_calibration_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> showToast(getString(R.string.already_entered_calibration_mode)));
        resetDisposable = Across.get().toFlow().filter(carry -> "receive_device_reset_factory_success_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
                    // Success only when the text is exactly the string success; a null text or any
                    // other string shows the failure toast.
                    if ("success".equals(carry.getEvent().getText())) {
                        showToast(getString(R.string.successfully_restored_appearance_settings));
                    } else {
                        showToast(getString(R.string.fail_restored_appearance_settings));
                    }
                });
    }
}
