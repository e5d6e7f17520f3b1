/*
 * Shows and edits the pad's turbo settings: a grid of keys whose state cycles between off, turbo
 * and auto, plus a rate chosen with a seek bar or level buttons. Data arrives in two event-bus
 * steps. readSupportTurboList asks for the supported key lists; receiveSupportTurboList stores
 * them and asks for the current states; receiveTurboData then builds the grid and a backup copy.
 * Apply encodes the grid into flag lists and writes them with the speed, and a type-5 write result
 * triggers a fresh read. The seek bar listener is detached around every programmatic progress
 * change.
 */
package cc.dordenix.chirp.p735.fragment;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.adapter.ComboAdapter;
import cc.dordenix.chirp.p735.entity.ComboEntity;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.view.DrivenView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ComboFragment extends BaseFragment {

    /**
     * Subscriptions are created in initView and disposed in onDestroyView, so initView must have
     * run before the view is destroyed.
     */
    Disposable supportTurboDisposable;
    Disposable turboDisposable;
    Disposable writeTurboDisposable;
    DrivenView levelView;
    TextView hzTv;
    SeekBar hzSeekbar;
    /**
     * Key values the pad supports, filled from the support event. Positions in these lists line up
     * with the flag lists exchanged with the pad.
     */
    ArrayList<Integer> autoList;
    ArrayList<Integer> turboList;
    int turboSpeed;// 当前速度

    /**
     * Set together with the backup list in receiveTurboData, so revoke restores the last state
     * read from the pad rather than the last applied one.
     */
    int revokeTurboSpeed;// 撤销速度
    ComboAdapter comboAdapter;
    List<ComboEntity> revokeComboDataList;// 撤销的数据列表

    @Override
    public int getLayoutId() {
        return R.layout.fragment_combo;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        supportTurboDisposable.dispose();
        turboDisposable.dispose();
        writeTurboDisposable.dispose();
    }

    @Override
    public void initView(View view) {

        // A 1dp grey stroke with 4dp corners frames the top area.
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setShape(GradientDrawable.RECTANGLE);
        borderDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen._1dp), getResources().getColor(R.color.color_999999));
        borderDrawable.setCornerRadius(getResources().getDimension(R.dimen._4dp));
        view.findViewById(R.id.combo_top_layout).setBackground(borderDrawable);

        // A 15dp white dot shown at the end of the not_have label, next to the switch icons on the
        // other two labels.
        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(getResources().getColor(R.color.white));
        int dimen = getResources().getDimensionPixelSize(R.dimen._15dp);
        dotDrawable.setSize(dimen, dimen);
        TextView textView = view.findViewById(R.id.not_have);
        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dotDrawable, null);

        TextView handMovement = view.findViewById(R.id.hand_movement);
        handMovement.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.switch_btn_open), null);

        TextView automatic = view.findViewById(R.id.automatic);
        automatic.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.combo_status_3_icon), null);

        hzTv = view.findViewById(R.id.hz_tv);
        ImageView ivLeft = view.findViewById(R.id.left_combo_strength);
        levelView = view.findViewById(R.id.left_combo_mtv);
        // The level shows 3 until device data arrives and sets it from the real speed.
        levelView.set(3);
        ImageView ivRight = view.findViewById(R.id.left_combo_weakness);
        hzSeekbar = view.findViewById(R.id.right_combo_seekbar);


        // Raises the level, then maps it to a preset progress and speed: level 1 gives progress 22
        // and speed 90, level 2 gives 10 and 200, level 3 gives 3 and 500. The listener is
        // detached so setProgress does not recompute the speed, and setListener reattaches it and
        // refreshes the label.
        ivLeft.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                removeListener();
                levelView.addCheck();
                int res = levelView.getRes();
                if (res == 1) {
                    hzSeekbar.setProgress(22);// 90
                    turboSpeed = 90;
                }
                if (res == 2) {
                    hzSeekbar.setProgress(10);// 200
                    turboSpeed = 200;
                }
                if (res == 3) {
                    hzSeekbar.setProgress(3);// 500
                    turboSpeed = 500;
                }
                setListener();
            }
        });
        // Same as the raise button, with one extra case: level 0 gives progress 26 and speed 70.
        ivRight.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                removeListener();
                levelView.subCheck();
                int res = levelView.getRes();
                if (res == 0) {
                    hzSeekbar.setProgress(26);// 70
                    turboSpeed = 70;
                }
                if (res == 1) {
                    hzSeekbar.setProgress(22);// 90
                    turboSpeed = 90;
                }
                if (res == 2) {
                    hzSeekbar.setProgress(10);// 200
                    turboSpeed = 200;
                }
                if (res == 3) {
                    hzSeekbar.setProgress(3);// 500
                    turboSpeed = 500;
                }
                setListener();
            }
        });
        // Restores the backed-up speed and grid. The grid is copied through Gson again so later
        // taps do not change the backup, which lets revoke be used repeatedly.
        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                turboSpeed = revokeTurboSpeed;
                comboAdapter.setData(new Gson().fromJson(new Gson().toJson(revokeComboDataList), new TypeToken<List<ComboEntity>>() {}.getType()));
                removeListener();
                setSpeed();
                setListener();
                // Speeds of 500 and up give level 3, 140 to 499 give 2, and 70 to 139 give 1; e.g.
                // 200 gives level 2.
                levelView.show(turboSpeed >= 500 ? 3 : turboSpeed >= 140 ? 2 : turboSpeed >= 70 ? 1 : 0);
            }
        });
        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                writeTurboData();
            }
        });
        GridView gridView = view.findViewById(R.id.combo_grid_view);
        ArrayList<ComboEntity> comboDataList = new ArrayList<>();
        // The adapter starts empty and receives its data in receiveTurboData.
        comboAdapter = new ComboAdapter(mContext, comboDataList);
        gridView.setAdapter(comboAdapter);

        // Cycles the tapped key's status within what its flags allow and redraws the grid.
        gridView.setOnItemClickListener((parent, itemView, position, id) -> {
            ComboEntity comboEntity = comboAdapter.getData().get(position);
            // A key that supports auto cycles 0 to 1 to 2 and back to 0.
            if (comboEntity.isAuto()){
                int clickStatus = comboEntity.getClickStatus();
                //判断当前是什么状态
                if (clickStatus == 0){
                    comboEntity.setClickStatus(1); // 变成手动
                }else if (clickStatus == 1){
                    comboEntity.setClickStatus(2); // 变成自动
                }else if (clickStatus == 2){
                    comboEntity.setClickStatus(0); // 变成空
                }
            }else {
                // A turbo-only key toggles between 0 and 1. A status it has no branch for, such as
                // 2, stays unchanged, as does any key with neither flag.
                if (comboEntity.isManual()){
                    int clickStatus = comboEntity.getClickStatus();
                    //判断当前是什么状态
                    if (clickStatus == 0){
                        comboEntity.setClickStatus(1); // 变成连发
                    }else if (clickStatus == 1){
                        comboEntity.setClickStatus(0); // 变成空
                    }

                }
            }
            comboAdapter.notifyDataSetChanged();
        });

        // The support event carries the supported turbo keys in intArray and the supported auto
        // keys in autoList.
        supportTurboDisposable = Across.get().toFlow().filter(carry -> "RECEIVE_DEVICE_SUPPORT_TURBO_DATA_ACTION".equals(carry.getSeparate())).subscribe(carry -> {
            Event event = carry.getEvent();
            ArrayList<Integer> supportTurboList = event.getIntArray();
            ArrayList<Integer> supportAutoList = event.getAutoList();
            receiveSupportTurboList(supportTurboList, supportAutoList);
        });

        // The turbo data event carries per-key flags in the same two lists and the speed in type.
        turboDisposable = Across.get().toFlow().filter(carry -> "RECEIVE_DEVICE_TURBO_DATA_ACTION".equals(carry.getSeparate())).subscribe(carry -> {
            Event event = carry.getEvent();
            ArrayList<Integer> turboList = event.getIntArray();
            ArrayList<Integer> autoList = event.getAutoList();
            int speed = event.getType();
            receiveTurboData(turboList, autoList, speed);
        });

        // Observed on the main thread because it shows a toast. Only result type 5 shows the toast
        // and re-reads; other types are ignored.
        writeTurboDisposable = Across.get().toFlow().filter(carry -> "WRITE_DEVICE_TURBO_DATA_RESULT_ACTION".equals(carry.getSeparate())).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            int type = carry.getEvent().getType();
            if (type == 5) {
                showToast(getString(R.string.write_finish));
                readSupportTurboList();
            }
        });

        // Starts the read chain as soon as the view is set up.
        readSupportTurboList();
    }

    public void readSupportTurboList() {
        GamepadBle.get().readDeviceSupportTurboList();
    }

    /**
     * Builds one turbo flag per grid cell, set when the status is 1 or 2, and one auto flag per
     * supported auto key, set when that key's status is 2. E.g. with supported turbo [1,2,3], auto
     * [2] and statuses [1,2,0], this sends turbo [1,1,0] and auto [1].
     */
    private void writeTurboData() {
        List<ComboEntity> data = comboAdapter.getData();
        if (turboList == null || data.size() != turboList.size()) {
            return; // the pad's turbo data has not come yet
        }

        ArrayList<Integer> turboStatusList = new ArrayList<>();
        // one bit per key of the pad's auto list, which may hold fewer keys than the turbo list
        ArrayList<Integer> autoStatusList = new ArrayList<>(Collections.nCopies(autoList.size(), 0));

        for (int i = 0; i < data.size(); i++) {
            ComboEntity comboEntity = data.get(i);
            if (comboEntity.getClickStatus() == 1 || comboEntity.getClickStatus() == 2) {
                turboStatusList.add(1);
            } else {
                turboStatusList.add(0);
            }
            if (comboEntity.getClickStatus() == 2) {
                // Status 2 is only reachable for keys present in autoList, so indexOf returns a
                // valid position here.
                autoStatusList.set(autoList.indexOf(comboEntity.getKeyValue()), 1);
            }
        }
        GamepadBle.get().writeDeviceTurboData(turboStatusList, autoStatusList, turboSpeed);
    }

    /**
     * The fields must be stored before requesting the current data, because receiveDeviceTurboData
     * reads them when that data arrives.
     */
    private void receiveSupportTurboList(ArrayList<Integer> supportTurboList, ArrayList<Integer> supportAutoList) {

        this.turboList = supportTurboList;
        this.autoList = supportAutoList;

        GamepadBle.get().readDeviceTurboData();
    }

    /**
     * The parameters hold the pad's flags, while the fields of the same names hold the supported
     * keys. For each supported key, the flags are read at that key's positions. E.g. supported
     * turbo [1,2,3], auto [2], flags turbo [0,1,1], auto [1] give statuses 0, 2 and 1.
     */
    public List<ComboEntity> receiveDeviceTurboData(ArrayList<Integer> turboList, ArrayList<Integer> autoList) {
        List<ComboEntity> groupList = new ArrayList<>();
        for (int i = 0; i < this.turboList.size(); i++) {
            int turbo = this.turboList.get(i);
            // indexOf returns the first position, so a key value listed twice reads the flags at
            // its first position for both cells.
            int indexTurbo = this.turboList.indexOf(turbo);
            int indexAuto = this.autoList.indexOf(turbo);

            boolean isManual = indexTurbo != -1;
            int manualStatus = isManual && turboList.get(indexTurbo) == 1 ? 1 : 0;

            boolean isAuto = indexAuto != -1;
            // An auto flag wins over a turbo flag: status 2 if auto is set, otherwise 1 if turbo
            // is set, otherwise 0.
            int clickStatus = isAuto && autoList.get(indexAuto) == 1 ? 2 : (manualStatus != 0 ? 1 : 0);

            // assign(turbo) supplies the value stored as the cell's icon resource id.
            groupList.add(new ComboEntity(assign(turbo), turbo, isManual, isAuto, clickStatus));
        }
        return groupList;
    }

    /**
     * Builds the grid, sets both the current and the revoke speed, updates the views, and keeps a
     * separate copy of the grid for revoke.
     */
    private void receiveTurboData(ArrayList<Integer> turboList, ArrayList<Integer> autoList, int speed) {
        List<ComboEntity> groupList = receiveDeviceTurboData(turboList, autoList);

        turboSpeed = speed;
        revokeTurboSpeed = speed;
        // This subscription has no observeOn, so view updates are posted to the UI thread.
        mActivity.runOnUiThread(new Runnable() {
            public void run() {
                comboAdapter.setData(groupList);
                removeListener();
                setSpeed();
                setListener();
                levelView.show(0);
                if (speed >= 500) {
                    levelView.show(3);
                } else if (speed >= 140) {
                    levelView.show(2);
                } else if (speed >= 70) {
                    levelView.show(1);
                } else {
                    levelView.show(0);
                }
            }
        });

        // 备份数据
        String json = new Gson().toJson(groupList);
        // A Gson round trip yields new objects, so edits made through the adapter to groupList do
        // not reach this backup.
        revokeComboDataList = new Gson().fromJson(json, new TypeToken<List<ComboEntity>> (){}.getType());
    }

    /**
     * Maps each known speed to its seek bar position; any speed not listed leaves the progress
     * unchanged. E.g. 330 sets progress 6, which the listener maps back to 330.
     */
    private void setSpeed() {
        if (turboSpeed == 1000) {
            hzSeekbar.setProgress(1);
        }
        if (turboSpeed == 500) {
            hzSeekbar.setProgress(4);
        }
        if (turboSpeed == 330) {
            hzSeekbar.setProgress(6);
        }
        if (turboSpeed == 250) {
            hzSeekbar.setProgress(8);
        }
        if (turboSpeed == 200) {
            hzSeekbar.setProgress(10);
        }
        if (turboSpeed == 160) {
            hzSeekbar.setProgress(12);
        }
        if (turboSpeed == 140) {
            hzSeekbar.setProgress(14);
        }
        if (turboSpeed == 120) {
            hzSeekbar.setProgress(16);
        }
        if (turboSpeed == 110) {
            hzSeekbar.setProgress(18);
        }

        if (turboSpeed == 100) {
            hzSeekbar.setProgress(20);
        }
        if (turboSpeed == 90) {
            hzSeekbar.setProgress(22);
        }
        if (turboSpeed == 80) {
            hzSeekbar.setProgress(24);
        }
        if (turboSpeed == 70) {
            hzSeekbar.setProgress(26);
        }
        if (turboSpeed == 60) {
            hzSeekbar.setProgress(28);
        }
        if (turboSpeed == 50) {
            hzSeekbar.setProgress(30);
        }
        if (turboSpeed == 40) {
            hzSeekbar.setProgress(32);
        }
        if (turboSpeed == 30) {
            hzSeekbar.setProgress(33);
        }
    }

    /**
     * Detaching stops programmatic setProgress calls from running the listener and overwriting
     * turboSpeed.
     */
    private void removeListener(){
        hzSeekbar.setOnSeekBarChangeListener(null);
    }

    private void setListener(){
        hzTv.setText(hzSeekbar.getProgress() + "HZ"); // the progress may have changed while no listener was set
        // Each speed covers a band of progress values ending at its setSpeed position. E.g.
        // progress 5 or 6 gives 330, 0 gives 500, and anything above 33 keeps the previous speed.
        hzSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hzTv.setText(progress + "HZ");
                if (progress == 1) {
                    turboSpeed = 1000;
                } else if (progress <= 4) {
                    turboSpeed = 500;
                } else if (progress <= 6) {
                    turboSpeed = 330;
                } else if (progress <= 8) {
                    turboSpeed = 250;
                } else if (progress <= 10) {
                    turboSpeed = 200;
                } else if (progress <= 12) {
                    turboSpeed = 160;
                } else if (progress <= 14) {
                    turboSpeed = 140;
                } else if (progress <= 16) {
                    turboSpeed = 120;
                } else if (progress <= 18) {
                    turboSpeed = 110;
                } else if (progress <= 20) {
                    turboSpeed = 100;
                } else if (progress <= 22) {
                    turboSpeed = 90;
                } else if (progress <= 24) {
                    turboSpeed = 80;
                } else if (progress <= 26) {
                    turboSpeed = 70;
                } else if (progress <= 28) {
                    turboSpeed = 60;
                } else if (progress <= 30) {
                    turboSpeed = 50;
                } else if (progress <= 32) {
                    turboSpeed = 40;
                } else if (progress <= 33) {
                    turboSpeed = 30;
                }
                // Uses the same level thresholds as revoke and receiveTurboData, so the level
                // follows the speed chosen on the seek bar.
                levelView.show(0);
                if (turboSpeed >= 500) {
                    levelView.show(3);
                } else if (turboSpeed >= 140) {
                    levelView.show(2);
                } else if (turboSpeed >= 70) {
                    levelView.show(1);
                }else{
                    levelView.show(0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
