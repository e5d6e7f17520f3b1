/*
 * Builds a gamepad settings screen whose horizontal tab strip comes from the connected device's
 * feature JSON, and shows one settings fragment below the strip for the selected tab. initData
 * reads the feature flags once and fills headInfos and macroQuantity. It then wires the adapter,
 * the chevron buttons and a scroll listener, shows the fragment for position 0 and listens for
 * connection events that close the screen. Tab clicks, chevron presses and the macro popup each
 * change the checked flags in headInfos, refresh the adapter and call updateFragment, which picks
 * the fragment by matching the tab's label text against string resources. updateStatus and the
 * scroll listener keep the chevron icons and enabled states in step with the list position.
 */
package cc.dordenix.chirp.p735.activity;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.adapter.KeyOwnHeadAdapter;
import cc.dordenix.chirp.p735.dialog.MacroPopWindow;
import cc.dordenix.chirp.p735.entity.KeyOwnHeadInfo;
import cc.dordenix.chirp.p735.fragment.ComboFragment;
import cc.dordenix.chirp.p735.fragment.LampFragment;
import cc.dordenix.chirp.p735.fragment.MacroFragment;
import cc.dordenix.chirp.p735.fragment.ModifyKeyFragment;
import cc.dordenix.chirp.p735.fragment.MotorFragment;
import cc.dordenix.chirp.p735.fragment.RemainFragment;
import cc.dordenix.chirp.p735.fragment.RockerFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyOwnActivity extends BaseActivity implements KeyOwnHeadAdapter.onItemClickerListener, View.OnClickListener {

    /**
     * Labels of the macro slots the device reports, each the macro string plus a slot suffix such
     * as "M1". It is assigned only in initData and stays null when the device's macro flag is not
     * 1.
     */
    List<String> macroQuantity;
    /**
     * Tab order is fixed by initData: modify keys, joystick, motor, combo, a single macro tab,
     * lamp light, other. Indexes here are the positions used by the adapter, the chevrons and
     * updateFragment.
     */
    List<KeyOwnHeadInfo> headInfos;
    /**
     * Subscription to connection-status events, held so onDestroy can dispose it.
     */
    Disposable connectStatusDisposable;
    KeyOwnHeadAdapter keyOwnHeadAdapter;
    LinearLayoutManager linearLayoutManager;
    RelativeLayout chevronLeftLayout,chevronRightLayout;
    ImageView chevronLeftIcon,chevronRightIcon;

    @Override
    public int getLayoutId() {
        return R.layout.act_key_settings;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v->{
            finish();
        });


        Resources resources = getResources();
        headInfos = new ArrayList<>();
        try {
            // If reading the info or parsing its JSON throws, the catch below leaves headInfos
            // with only the tabs added before the failure, possibly none.
            EssentialInfo info = GamepadBle.get().getInfo();

            JSONObject object = new JSONObject(info.getFeatureJson());

            // Modify keys is the only tab created already checked, so it starts selected when
            // present; otherwise no tab starts checked.
            if (object.optInt("isHasChangeKey",0) == 1){
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.modify_keys),
                        R.mipmap.modify_key_icon,R.mipmap.modify_key_icon_check,true));
            }
            JSONArray rockerArray = object.optJSONArray("rockerArray");
            // Index 0 of each feature array is its presence flag; a missing array or element reads
            // as 0 and the tab is skipped.
            if (rockerArray != null && rockerArray.optInt(0,0) == 1){
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.joystick),
                        R.mipmap.joystick_icon,R.mipmap.joystick_icon_check,false));
            }
            JSONArray motorArray = object.optJSONArray("motorArray");
            if (motorArray != null && motorArray.optInt(0,0) == 1){
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.motor),
                        R.mipmap.motor_icon,R.mipmap.motor_icon_check,false));
            }
            if (object.optInt("isHasTurbo",0) == 1){
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.combo),
                        R.mipmap.combo_icon,R.mipmap.combo_icon_check,false));
            }

            JSONArray macroArray = object.optJSONArray("macroArray");
            if (macroArray != null && macroArray.optInt(0,0) == 1) {
                // macroQuantity is created only here, so the null check below also guarantees
                // macroArray is non-null when its slots are read.
                macroQuantity = new ArrayList<>();
            }
            if (macroQuantity != null){
                String macro = resources.getString(R.string.macro);
                // Indexes 1 to 8 map to slots M1 to M6, ML and MR. For example, macroArray
                // [1,1,0,1] yields two labels, ending in M1 and M3.
                if (macroArray.optInt(1,0) == 1) {
                    macroQuantity.add(macro + "M1");
                }
                if (macroArray.optInt(2,0) == 1) {
                    macroQuantity.add(macro + "M2");
                }
                if (macroArray.optInt(3,0) == 1) {
                    macroQuantity.add(macro + "M3");
                }
                if (macroArray.optInt(4,0) == 1) {
                    macroQuantity.add(macro + "M4");
                }
                if (macroArray.optInt(5,0) == 1) {
                    macroQuantity.add(macro + "M5");
                }
                if (macroArray.optInt(6,0) == 1) {
                    macroQuantity.add(macro + "M6");
                }
                if (macroArray.optInt(7,0) == 1) {
                    macroQuantity.add(macro + "ML");
                }
                if (macroArray.optInt(8,0) == 1) {
                    macroQuantity.add(macro + "MR");
                }
                if (macroQuantity != null && macroQuantity.size() > 0){
                    // Only one macro tab is added, labelled with the first available slot; other
                    // slots are reached through the popup. Because the label carries the slot
                    // suffix, updateFragment finds this tab with contains rather than equals.
                    headInfos.add(new KeyOwnHeadInfo(macroQuantity.get(0),
                            R.mipmap.macro_ml_icon,R.mipmap.macro_ml_icon_check,false));
                }
            }

            JSONArray lamplightArray = object.optJSONArray("lamplightArray");
            if (lamplightArray != null && lamplightArray.optInt(0,0) == 1){
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.lamp_light),
                        R.mipmap.lamp_light_icon,R.mipmap.lamp_light_icon_check,false));
            }

            // The "other" tab is appended whenever parsing got this far, so it is always last.
            headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.other),
                    R.mipmap.other_icon,R.mipmap.other_icon_check,false));

        }catch (Exception e){
            e.printStackTrace();
        }

        keyOwnHeadAdapter = new KeyOwnHeadAdapter(this);
        keyOwnHeadAdapter.setData(headInfos);
        RecyclerView recyclerView = findViewById(R.id.tab_list_view);
        linearLayoutManager = new LinearLayoutManager(this);
        linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(keyOwnHeadAdapter);

        keyOwnHeadAdapter.setItemListener(this);

        chevronLeftLayout = findViewById(R.id.chevron_left_layout);
        chevronRightLayout = findViewById(R.id.chevron_right_layout);
        chevronLeftIcon = findViewById(R.id.chevron_left_icon);
        chevronRightIcon = findViewById(R.id.chevron_right_icon);
        chevronLeftLayout.setOnClickListener(this);
        chevronRightLayout.setOnClickListener(this);

        // Runs only when scrolling settles and sets the chevrons from the visible range rather
        // than the selection. For example, with 7 tabs and tab 6 visible, the right chevron is
        // disabled even if tab 0 is selected.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItemPosition = linearLayoutManager.findFirstVisibleItemPosition();
                    // updateStatus also sets the right chevron, but from the first visible
                    // position; the last-visible check below overwrites that.
                    updateStatus(firstVisibleItemPosition);
                    if (linearLayoutManager.findLastVisibleItemPosition() == headInfos.size() - 1){
                        chevronRightIcon.setImageResource(R.mipmap.chevron_right);
                        chevronRightLayout.setEnabled(false);
                    } else {
                        chevronRightIcon.setImageResource(R.mipmap.chevron_right_check);
                        chevronRightLayout.setEnabled(true);
                    }
                    if (firstVisibleItemPosition == 0){
                        chevronLeftIcon.setImageResource(R.mipmap.chevron_left);
                        chevronLeftLayout.setEnabled(false);
                    } else {
                        chevronLeftIcon.setImageResource(R.mipmap.chevron_left_check);
                        chevronLeftLayout.setEnabled(true);
                    }
                }
            }
        });

        // Shows the fragment for position 0 whether or not that tab is checked.
        updateFragment(0);
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry->"ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry->{
                    // Only events of type 1 on this channel end the screen; any other type is
                    // ignored.
                    if (carry.getEvent().getType() == 1){
                        showToast(R.string.bluetooth_connection_dropped);
                        finish();
                    }

                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the subscription so a later connection event cannot call finish or showToast on a
        // destroyed activity.
        connectStatusDisposable.dispose();
    }

    @Override
    public void onRecyclerItemClick(View view, KeyOwnHeadInfo item, int position, int type) {
        // Type values 0 and 3 take the select path and type 1 takes the macro popup path; any
        // other type does nothing.
        if (type == 0 || type == 3) {
            // Stays -1 only if position lies outside headInfos, in which case neither the list nor
            // the fragment is refreshed.
            int selectPosition = -1;
            for (int i = 0; i < headInfos.size(); i++) {
                KeyOwnHeadInfo temp = headInfos.get(i);
                if (i == position) {
                    if (!temp.isChecked()) {
                        temp.setChecked(true);
                    }
                    selectPosition = i;
                } else {
                    temp.setChecked(false);
                }
            }

            if (selectPosition >= 0) {
                keyOwnHeadAdapter.notifyDataSetChanged();
                updateFragment(selectPosition);
            }
        } else if (type == 1) {
            // The popup opens only when there are at least two slots to switch between.
            if (macroQuantity.size() > 1) {
                KeyOwnHeadInfo macroInfo = headInfos.get(position);
                MacroPopWindow macroPopWindow = new MacroPopWindow(this, macroInfo.getText(), macro -> {
					// Renames the macro tab to the chosen slot label. updateFragment then passes
					// that label to MacroFragment under the "macro" key, so the tab text itself
					// carries which slot is edited.
					macroInfo.setText(macro);
					keyOwnHeadAdapter.notifyDataSetChanged();
					updateFragment(position);
				}, macroQuantity);
				macroPopWindow.showAsDropDown(view);
            }
        }

    }


    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.chevron_left_layout){
            // Defaults to 0 when no tab is checked or tab 0 is checked, so the press scrolls to
            // the start and reloads the first tab's fragment.
            int selectPosition = 0;
            int headInfoSize = headInfos.size();
            for (int i = 0; i < headInfoSize; i++) {
                KeyOwnHeadInfo temp = headInfos.get(i);
                // Moves the selection one step left from the first checked tab. For example, with
                // tab 3 checked, tab 2 becomes checked and is shown.
                if (temp.isChecked() && i > 0) {
                    selectPosition = i - 1;
                    headInfos.get(selectPosition).setChecked(true);
                    temp.setChecked(false);
                    break;
                }
            }
            keyOwnHeadAdapter.notifyDataSetChanged();
            linearLayoutManager.scrollToPosition(selectPosition);
            updateStatus(selectPosition);
            updateFragment(selectPosition);
        } else if (view.getId() == R.id.chevron_right_layout) {
            // Defaults to 0 when no tab is checked, so the press then jumps to the first tab.
            int selectPosition = 0;
            int headInfoSize = headInfos.size();
            for (int i = 0; i < headInfoSize; i++) {
                KeyOwnHeadInfo temp = headInfos.get(i);
                // Moves the selection one step right. With 5 tabs and tab 4 checked, the else
                // branch keeps 4 and the same fragment is rebuilt.
                if (temp.isChecked() && i < headInfoSize - 1) {
                    selectPosition = i + 1;
                    headInfos.get(selectPosition).setChecked(true);
                    temp.setChecked(false);
                    break;
                } else if (temp.isChecked()) {
                    selectPosition = i; // the last tab stays selected
                }
            }
            keyOwnHeadAdapter.notifyDataSetChanged();
            linearLayoutManager.scrollToPosition(selectPosition);
            updateStatus(selectPosition);
            updateFragment(selectPosition);
        }
    }


    /**
     * Derives both chevrons from one position. With 5 tabs, position 4 disables right and position
     * 0 disables left; with a single tab both are disabled.
     */
    private void updateStatus(int position){
        if (position == headInfos.size() - 1){
            chevronRightIcon.setImageResource(R.mipmap.chevron_right);
            chevronRightLayout.setEnabled(false);
        } else {
            chevronRightIcon.setImageResource(R.mipmap.chevron_right_check);
            chevronRightLayout.setEnabled(true);
        }
        if (position == 0){
            chevronLeftIcon.setImageResource(R.mipmap.chevron_left);
            chevronLeftLayout.setEnabled(false);
        } else {
            chevronLeftIcon.setImageResource(R.mipmap.chevron_left_check);
            chevronLeftLayout.setEnabled(true);
        }
    }

    private void updateFragment(int position) {

        try {
            // Bounds guard. For example, with 5 tabs, position 5 gives 6 > 5 and returns before
            // any fragment is removed.
            if (position + 1 > headInfos.size() || position < 0){
                return;
            }

            FragmentManager supportFragmentManager = getSupportFragmentManager();
            // Removes every fragment in one transaction, then adds the new one in a second
            // transaction. Both commits are queued in that order.
            FragmentTransaction removeTransaction = supportFragmentManager.beginTransaction();
            List<Fragment> fragments = supportFragmentManager.getFragments();
            for (Fragment f :fragments){
                removeTransaction.remove(f);
            }
            removeTransaction.commit();
            FragmentTransaction beginTransaction = getSupportFragmentManager().beginTransaction();
            // Selection is by label text, so a tab whose text matches none of the resources
            // commits an empty transaction and leaves the container empty after the removal.
            String text = headInfos.get(position).getText();
            if (text.equals(getResources().getString(R.string.modify_keys))){
                beginTransaction.replace(R.id.fragment_layout, new ModifyKeyFragment());
            }else if (text.equals(getResources().getString(R.string.joystick))){
                beginTransaction.replace(R.id.fragment_layout, new RockerFragment());
            }else if (text.equals(getResources().getString(R.string.motor))){
                beginTransaction.replace(R.id.fragment_layout, new MotorFragment());
            }else if (text.equals(getResources().getString(R.string.combo))){
                beginTransaction.replace(R.id.fragment_layout, new ComboFragment());
            }else if (text.equals(getResources().getString(R.string.lamp_light))){
                beginTransaction.replace(R.id.fragment_layout, new LampFragment());
            }else if (text.equals(getResources().getString(R.string.other))){
                beginTransaction.replace(R.id.fragment_layout, new RemainFragment());
            }else if (text.contains(getResources().getString(R.string.macro))){
                MacroFragment macroFragment = new MacroFragment();
                Bundle bundle = new Bundle();
                bundle.putString("macro", text);
                macroFragment.setArguments(bundle);
                beginTransaction.replace(R.id.fragment_layout, macroFragment);
            }

            beginTransaction.commit();
        }catch (Exception e){
            // Any failure here is only printed, leaving the previous fragment removed or in place
            // depending on where it failed.
            e.printStackTrace();
        }
    }


}
