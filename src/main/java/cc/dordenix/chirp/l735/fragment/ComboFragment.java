/*
 * Shows the pad's turbo settings per key, lets the user edit them with the grid, the two level
 * buttons and the speed bar, and writes them back on apply. Data arrives as events:
 * readSupportTurboList starts it, the support event stores the key lists and asks for current
 * turbo data, and the turbo event builds the grid rows, speed and level display and a revoke copy.
 * turboSpeed is shared by the buttons, the seek bar listener, revoke and apply, so the listener is
 * detached whenever progress is set in code. A write result of type 5 shows a toast and reads
 * everything again.
 */
package cc.dordenix.chirp.l735.fragment;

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
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.adapter.ComboAdapter;
import cc.dordenix.chirp.l735.entity.ComboEntity;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.view.DrivenView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明:连发
 */
public class ComboFragment extends BaseFragment {


    TextView hzTv;
    SeekBar hzSeekbar;

    /**
     * Speed value sent on apply. revokeTurboSpeed keeps the speed last reported by the pad so
     * revoke can restore it.
     */
    int turboSpeed;
    int revokeTurboSpeed;

    ComboAdapter comboAdapter;


    /**
     * Supported turbo keys in device order; grid rows follow it and the device's on/off flags are
     * indexed by a key's place in it. Null until the support event arrives.
     */
    ArrayList<Integer> turboList;

    /**
     * Keys that support auto; the device's auto flags are indexed by a key's place in this list,
     * which is separate from turboList.
     */
    ArrayList<Integer> autoList;

    DrivenView levelView;


    /**
     * Separate copy of the rows as last received, untouched by grid taps, used by revoke.
     */
    List<ComboEntity> revokeComboDataList;

    /**
     * Subscriptions to the Across event flow, created in initView and disposed in onDestroyView.
     */
    Disposable supportTurboDisposable;

    Disposable turboDisposable;

    Disposable writeTurboDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_combo;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Disposing stops later device events from reaching views that no longer exist.
        supportTurboDisposable.dispose();
        turboDisposable.dispose();
        writeTurboDisposable.dispose();
    }

    @Override
    public void initView(View mView) {
        GradientDrawable borderDrawable = new GradientDrawable();
        borderDrawable.setShape(GradientDrawable.RECTANGLE);
        borderDrawable.setStroke(getResources().getDimensionPixelSize(R.dimen._1dp), getResources().getColor(R.color.color_999999));
        borderDrawable.setCornerRadius(getResources().getDimension(R.dimen._4dp));
        mView.findViewById(R.id.combo_top_layout).setBackground(borderDrawable);


        GradientDrawable dotDrawable = new GradientDrawable();
        dotDrawable.setShape(GradientDrawable.OVAL);
        dotDrawable.setColor(getResources().getColor(R.color.white));
        int size = getResources().getDimensionPixelSize(R.dimen._15dp);
        dotDrawable.setSize(size, size);
        ((TextView) mView.findViewById(R.id.not_have)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, dotDrawable, null);
        ((TextView) mView.findViewById(R.id.hand_movement)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.switch_btn_open), null);
        ((TextView) mView.findViewById(R.id.automatic)).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, getResources().getDrawable(R.mipmap.combo_status_3_icon), null);

        hzTv = mView.findViewById(R.id.hz_tv);
        ImageView left = mView.findViewById(R.id.left_combo_strength);
        levelView = mView.findViewById(R.id.left_combo_mtv);
        levelView.set(3);
        ImageView right = mView.findViewById(R.id.left_combo_weakness);
        hzSeekbar = mView.findViewById(R.id.right_combo_seekbar);
        left.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Level up: the listener is detached so setProgress cannot recompute turboSpeed,
                // then the level read back picks both values (1: 22 and 90, 2: 10 and 200, 3: 3
                // and 500). Level 0 leaves them as they were, and setListener refreshes the Hz
                // label.
                removeListener();
                levelView.addCheck();
                int showRes = levelView.getRes();
                if (showRes == 1) {
                    hzSeekbar.setProgress(22);
                    turboSpeed = 90;
                }
                if (showRes == 2) {
                    hzSeekbar.setProgress(10);
                    turboSpeed = 200;
                }
                if (showRes == 3) {
                    hzSeekbar.setProgress(3);
                    turboSpeed = 500;
                }
                setListener();
            }
        });

        right.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Level down handles all four levels, 0 giving progress 26 and speed 70; each pair
                // agrees with the listener's mapping, e.g. progress 26 maps back to 70.
                removeListener();
                levelView.subCheck();
                int showRes = levelView.getRes();
                if (showRes == 0) {
                    hzSeekbar.setProgress(26);
                    turboSpeed = 70;
                }
                if (showRes == 1) {
                    hzSeekbar.setProgress(22);
                    turboSpeed = 90;
                }
                if (showRes == 2) {
                    hzSeekbar.setProgress(10);
                    turboSpeed = 200;
                }
                if (showRes == 3) {
                    hzSeekbar.setProgress(3);
                    turboSpeed = 500;
                }
                setListener();
            }
        });

        mView.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Restores the last reported speed and a fresh Gson copy of revokeComboDataList,
                // so further grid taps never alter the saved copy. Example: a saved speed of 200
                // puts the bar at 10 and the level at 2.
                turboSpeed = revokeTurboSpeed;
                comboAdapter.setData(new Gson().fromJson(new Gson().toJson(revokeComboDataList), new TypeToken<List<ComboEntity>>() {}.getType()));
                removeListener();
                setSpeed();
                setListener();
                levelView.show(turboSpeed >= 500 ? 3 : turboSpeed >= 140 ? 2 : turboSpeed >= 70 ? 1 : 0);
            }
        });

        mView.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                writeTurboData();
            }
        });

        GridView gridView = mView.findViewById(R.id.combo_grid_view);
        ArrayList<ComboEntity> comboDataList = new ArrayList<>();

        comboAdapter = new ComboAdapter(mContext, comboDataList);
        gridView.setAdapter(comboAdapter);
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            // The state cycle depends on support: auto-capable keys go 0, 1, 2, 0; turbo-only keys
            // toggle between 0 and 1; keys with neither flag never change.
            ComboEntity comboEntity = comboAdapter.getData().get(position);
            if (comboEntity.isAuto()) {
                int clickStatus = comboEntity.getClickStatus();
                if (clickStatus == 0) {
                    comboEntity.setClickStatus(1);
                } else if (clickStatus == 1) {
                    comboEntity.setClickStatus(2);
                } else if (clickStatus == 2) {
                    comboEntity.setClickStatus(0);
                }
            }
            if (!comboEntity.isAuto() && comboEntity.isManual()) {
                int clickStatus = comboEntity.getClickStatus();
                if (clickStatus == 0) {
                    comboEntity.setClickStatus(1);
                } else if (clickStatus == 1) {
                    comboEntity.setClickStatus(0);
                }
            }
            comboAdapter.notifyDataSetChanged();
        });

        // The support and turbo subscriptions have no observeOn, so receiveTurboData posts its
        // view work to the UI thread itself; the write result subscription switches to the main
        // thread before its toast.
        supportTurboDisposable = Across.get().toFlow().filter(carry -> "RECEIVE_DEVICE_SUPPORT_TURBO_DATA_ACTION".equals(carry.getSeparate())).subscribe(carry -> {
            Event event = carry.getEvent();
            receiveSupportTurboList(event.getIntArray(), event.getAutoList());
        });

        turboDisposable = Across.get().toFlow().filter(carry -> "RECEIVE_DEVICE_TURBO_DATA_ACTION".equals(carry.getSeparate())).subscribe(carry -> {
            Event event = carry.getEvent();
            receiveTurboData(event.getIntArray(), event.getAutoList(), event.getType());
        });

        writeTurboDisposable = Across.get().toFlow().filter(carry -> "WRITE_DEVICE_TURBO_DATA_RESULT_ACTION".equals(carry.getSeparate())).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            Event event = carry.getEvent();
            // 5 表示写入成功
            if (event.getType() == 5) {
                showToast(getString(R.string.write_finish));
                // Reading again after a successful write refreshes the grid and the revoke copy
                // from the pad.
                readSupportTurboList();
            }
        });

        // Starts the chain: support list, then turbo data, each request issued by the handler of
        // the previous reply.
        readSupportTurboList();
    }

    /**
     * 读取支持的连发列表
     */
    public void readSupportTurboList() {
        GamepadBleL735.get().readDevSupportTurboList();
    }

    /**
     * 写入连发数据
     */
    private void writeTurboData() {
        List<ComboEntity> data = comboAdapter.getData();
        if (turboList == null || data.size() != turboList.size()) {
            return; // the pad's turbo data has not come yet
        }
        ArrayList<Integer> writeTurboList = new ArrayList<>();
        ArrayList<Integer> writeAutoList = new ArrayList<>();
        // Each row yields one entry in both lists: status 1 or 2 sets the turbo flag, only 2 sets
        // the auto flag. Example: statuses 0, 1, 2 give turbo 0, 1, 1 and auto 0, 0, 1.
        for (int i = 0; i < data.size(); i++) {
            ComboEntity comboEntity = data.get(i);
            if (comboEntity.getClickStatus() == 1 || comboEntity.getClickStatus() == 2) {
                writeTurboList.add(1);
            } else {
                writeTurboList.add(0);
            }
            if (comboEntity.getClickStatus() == 2) {
                writeAutoList.add(1);
            } else {
                writeAutoList.add(0);
            }
        }
        GamepadBleL735.get().writeDevTurboData(writeTurboList, writeAutoList, turboSpeed);
    }

    /**
     * 收到支持的turbo列表
     */
    private void receiveSupportTurboList(ArrayList<Integer> turboList, ArrayList<Integer> autoList) {
        this.turboList = turboList;
        this.autoList = autoList;
        // The lists are stored before asking for turbo data because receiveDeviceTurboData reads
        // them when that reply comes.
        GamepadBleL735.get().readDevTurboData();
    }

    /**
     * 拿数据源
     */
    public List<ComboEntity> receiveDeviceTurboData(ArrayList<Integer> dataTurbo, ArrayList<Integer> dataAuto) {
        // Builds one row per entry of the stored turboList; dataTurbo and dataAuto are the pad's
        // 0/1 flags, read at the key's first index in turboList and autoList, so duplicate keys
        // share the first entry's flag. Requires the support event to have set both lists.
        List<ComboEntity> list = new ArrayList<>();
        for (int i = 0; i < turboList.size(); i++) {
            int turbo = turboList.get(i);
            boolean isExistTurbo = turboList.indexOf(turbo) != -1;
            boolean isTurbo;
            boolean isAuto;
            // A key missing from autoList is not auto-capable and its auto flag is false.
            boolean isExistAuto = autoList.indexOf(turbo) != -1;
            if (isExistTurbo) {
                isTurbo = dataTurbo.get(turboList.indexOf(turbo)) == 1;
            } else {
                isTurbo = false;
            }

            if (isExistAuto) {
                isAuto = dataAuto.get(autoList.indexOf(turbo)) == 1;
            } else {
                isAuto = false;
            }

            int clickStatus;
            // Auto outranks turbo: a key with auto flag 1 gets status 2 whatever its turbo flag,
            // turbo 1 alone gives 1, neither gives 0.
            if (isAuto) {
                clickStatus = 2;
            } else if (isTurbo) {
                clickStatus = 1;
            } else {
                clickStatus = 0;
            }

            // Support flags become isManual and isAuto, which decide how a grid tap cycles this
            // row.
            ComboEntity comboEntity = new ComboEntity(assign(turbo), turbo, isExistTurbo, isExistAuto, clickStatus);
            list.add(comboEntity);
        }
        return list;
    }

    /**
     * 收到turbo数据
     */
    private void receiveTurboData(ArrayList<Integer> turboList, ArrayList<Integer> autoList, int turboSpeed) {
        //拿到数据源
        List<ComboEntity> receiveDataList = receiveDeviceTurboData(turboList, autoList);
        // Here turboSpeed is the parameter: both the working speed and the revoke speed take the
        // pad's value.
        this.turboSpeed = turboSpeed;
        this.revokeTurboSpeed = turboSpeed;
        // The view updates run on the UI thread because this method is called from the event
        // subscription, which has no observeOn.
        mActivity.runOnUiThread(() -> {
            //赋值数据源
            comboAdapter.setData(receiveDataList);

            //赋值速度
            //0 不亮 1 亮一个 2 亮二个 3 亮三个
            removeListener();
            setSpeed();
            setListener();

            levelView.show(0);
            // Level thresholds: 500 and above shows 3, 140 to 499 shows 2, 70 to 139 shows 1,
            // lower shows 0; e.g. 200 gives 2 and 50 gives 0.
            if (turboSpeed >= 500) {
                levelView.show(3);
            } else if (turboSpeed >= 140) {
                levelView.show(2);
            } else if (turboSpeed >= 70) {
                levelView.show(1);
            } else {
                levelView.show(0);
            }
        });

        //赋值撤销数据源
        String json = new Gson().toJson(receiveDataList);
        // The Gson round trip makes new ComboEntity objects, so taps that change the adapter's
        // rows leave the revoke copy as received.
        revokeComboDataList = new Gson().fromJson(json, new TypeToken<List<ComboEntity>>() {
        }.getType());
    }

    /**
     * 设置速度
     */
    private void setSpeed() {
        // Maps only exact speeds to bar positions; any other speed leaves the progress where it
        // was. The listener maps each position back to the same speed, e.g. 330 to 6 to 330.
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
     * 移除监听
     */
    private void removeListener() {
        // Detaching stops programmatic setProgress calls from running onProgressChanged, which
        // would rewrite turboSpeed and the level display.
        hzSeekbar.setOnSeekBarChangeListener(null);
    }

    /**
     * 设置监听
     */
    private void setListener() {
        hzTv.setText(hzSeekbar.getProgress() + "HZ"); // the progress may have changed while no listener was set
        hzSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                hzTv.setText(progress + "HZ");
                // Progress bands map to speeds, e.g. 15 falls in 13 to 16 and gives 120, which
                // shows level 1. Progress 0 or above 33 matches no band, so turboSpeed keeps its
                // previous value while the label still shows the raw progress.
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
                //0 不亮 1 亮一个 2 亮二个 3 亮三个
                levelView.show(0);
                if (turboSpeed >= 500) {
                    levelView.show(3);
                } else if (turboSpeed >= 140) {
                    levelView.show(2);
                } else if (turboSpeed >= 70) {
                    levelView.show(1);
                } else {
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
