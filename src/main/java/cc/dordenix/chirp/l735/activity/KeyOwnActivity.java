/*
 * Builds a settings screen for a connected gamepad: a horizontal tab strip whose tabs are chosen
 * from the device's feature JSON, with one content fragment shown below for the selected tab. The
 * tab list is shared state. Each tab's checked flag marks the selection, and its text is matched
 * in updateFragment to pick the fragment class. Tab clicks, the two chevron buttons and the scroll
 * listener all change the selection or the chevron states, then call updateStatus and
 * updateFragment. A bus subscription closes the screen when a connection-status event of type 1
 * arrives.
 */
package cc.dordenix.chirp.l735.activity;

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

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.adapter.KeyOwnHeadAdapter;
import cc.dordenix.chirp.l735.dialog.MacroPopWindow;
import cc.dordenix.chirp.l735.entity.KeyOwnHeadInfo;
import cc.dordenix.chirp.l735.fragment.ComboFragment;
import cc.dordenix.chirp.l735.fragment.LampFragment;
import cc.dordenix.chirp.l735.fragment.MacroFragment;
import cc.dordenix.chirp.l735.fragment.ModifyKeyFragment;
import cc.dordenix.chirp.l735.fragment.MotorFragment;
import cc.dordenix.chirp.l735.fragment.RemainFragment;
import cc.dordenix.chirp.l735.fragment.RockerFragment;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class KeyOwnActivity extends BaseActivity implements KeyOwnHeadAdapter.onItemClickerListener, View.OnClickListener {

    /**
     * Ordered tabs. At most one is expected to be checked, and the text of the tab at a given
     * index decides which fragment updateFragment creates for that index.
     */
    List<KeyOwnHeadInfo> headInfos;
    KeyOwnHeadAdapter keyOwnHeadAdapter;
    RelativeLayout chevronLeftLayout, chevronRightLayout;
    LinearLayoutManager linearLayoutManager;
    /**
     * Labels of the available macro slots. It stays null unless the first element of macroArray is
     * 1, and its first entry becomes the single macro tab's initial text.
     */
    List<String> macroQuantity;
    ImageView chevronLeftIcon, chevronRightIcon;
    /**
     * Held so onDestroy can dispose the connection-status subscription.
     */
    Disposable connectStatusDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.act_key_settings;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        Resources resources = getResources();
        headInfos = new ArrayList<>();
        // Any exception, such as malformed feature JSON, stops tab building at that point. Tabs
        // already added are kept, and the trailing "other" tab is skipped.
        try {
            EssentialInfo info = GamepadBleL735.get().getInfo();
            JSONObject object = new JSONObject(info.getFeatureJson());
            if (object.optInt("isHasChangeKey", 0) == 1) {
                // Only this tab is created checked. When the device lacks key remapping, no tab
                // starts checked, even though updateFragment(0) still shows the first tab's
                // fragment.
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.modify_keys), R.mipmap.modify_key_icon, R.mipmap.modify_key_icon_check, true));
            }
            JSONArray rockArray = object.optJSONArray("rockArray");
            if (rockArray != null && rockArray.optInt(0, 0) == 1) {
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.joystick), R.mipmap.joystick_icon, R.mipmap.joystick_icon_check, false));
            }
            JSONArray motorArray = object.optJSONArray("motorArray");
            if (motorArray != null && motorArray.optInt(0, 0) == 1) {
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.motor), R.mipmap.motor_icon, R.mipmap.motor_icon_check, false));
            }

            if (object.optInt("isHasTurbo", 0) == 1) {
                headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.combo), R.mipmap.combo_icon, R.mipmap.combo_icon_check, false));
            }

            // Element 0 of macroArray is the master flag. Elements 1 to 8 each enable one slot,
            // labelled M1 to M6, ML and MR in that order.
            JSONArray macroArray = object.optJSONArray("macroArray");
            if (macroArray != null && macroArray.optInt(0, 0) == 1) {
                macroQuantity = new ArrayList<>();
            }

            // Reaching this branch implies macroArray is non-null, because macroQuantity is only
            // created when macroArray exists and its flag is set.
            if (macroQuantity != null) {
                String macro = resources.getString(R.string.macro);
                if (macroArray.optInt(1, 0) == 1) {
                    macroQuantity.add(macro + "M1");
                }
                if (macroArray.optInt(2, 0) == 1) {
                    macroQuantity.add(macro + "M2");
                }
                if (macroArray.optInt(3, 0) == 1) {
                    macroQuantity.add(macro + "M3");
                }
                if (macroArray.optInt(4, 0) == 1) {
                    macroQuantity.add(macro + "M4");
                }
                if (macroArray.optInt(5, 0) == 1) {
                    macroQuantity.add(macro + "M5");
                }
                if (macroArray.optInt(6, 0) == 1) {
                    macroQuantity.add(macro + "M6");
                }
                if (macroArray.optInt(7, 0) == 1) {
                    macroQuantity.add(macro + "ML");
                }
                if (macroArray.optInt(8, 0) == 1) {
                    macroQuantity.add(macro + "MR");
                }
                // Only one macro tab is added, whatever the slot count. For example,
                // [1,0,1,0,0,0,0,1,0] gives the slots macro+"M2" and macro+"ML", and the tab
                // starts as macro+"M2"; the other slots are reached through the popup in
                // onRecyclerItemClick.
                if (macroQuantity != null && macroQuantity.size() > 0) {
                    headInfos.add(new KeyOwnHeadInfo(macroQuantity.get(0), R.mipmap.macro_ml_icon, R.mipmap.macro_ml_icon_check, false));
                }
            }

            JSONArray lamplightArray = object.optJSONArray("lamplightArray");
            // The lamp tab is left out for any device whose name contains "M735", even when the
            // feature JSON advertises lamplight.
            if (!App.bleName.contains("M735")) {
                if (lamplightArray != null && lamplightArray.optInt(0, 0) == 1) {
                    headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.lamp_light), R.mipmap.lamp_light_icon, R.mipmap.lamp_light_icon_check, false));
                }
            }


            headInfos.add(new KeyOwnHeadInfo(resources.getString(R.string.other), R.mipmap.other_icon, R.mipmap.other_icon_check, false));
        } catch (Exception e) {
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

        // Arrow states are recomputed only when scrolling settles, so flings do not repaint the
        // chevrons on every frame.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                    // updateStatus sets both arrows from the first visible index. The right arrow
                    // is then overridden using the last visible index, so it disables as soon as
                    // the final tab is on screen.
                    updateStatus(firstVisibleItem);
                    int endIndex = linearLayoutManager.findLastVisibleItemPosition();
                    if (endIndex == headInfos.size() - 1) {
                        chevronRightIcon.setImageResource(R.mipmap.chevron_right);
                        chevronRightLayout.setEnabled(false);
                    } else {
                        chevronRightIcon.setImageResource(R.mipmap.chevron_right_check);
                        chevronRightLayout.setEnabled(true);
                    }
                    if (firstVisibleItem == 0) {
                        chevronLeftIcon.setImageResource(R.mipmap.chevron_left);
                        chevronLeftLayout.setEnabled(false);
                    } else {
                        chevronLeftIcon.setImageResource(R.mipmap.chevron_left_check);
                        chevronLeftLayout.setEnabled(true);
                    }
                }
            }
        });
        // Shows the content for index 0 whether or not that tab is checked. An empty tab list
        // returns early inside updateFragment.
        updateFragment(0);
        // The event bus is filtered to connection-status events and observed on the main thread,
        // because the handler shows a toast and finishes the activity.
        connectStatusDisposable = Across.get().toFlow()
                .filter(carry -> "ble_connect_status_action".equals(carry.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(carry -> {
                    if (carry.getEvent().getType() == 1) {
                        showToast(R.string.bluetooth_connection_dropped);
                        finish();
                    }
                });

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Without disposal the subscription would outlive the activity and could call finish on a
        // destroyed screen.
        connectStatusDisposable.dispose();
    }

    @Override
    public void onRecyclerItemClick(View view, KeyOwnHeadInfo model, int position, int type) {
        // Types 0 and 3 select the tab at position. Every other tab is unchecked, and the fragment
        // is rebuilt only when position fell inside the list.
        if (type == 0 || type == 3) {
            KeyOwnHeadInfo info;
            int selectPosition = -1;
            for (int i = 0; i < headInfos.size(); i++) {
                info = headInfos.get(i);
                if (i == position) {
                    if (!info.isChecked()) {
                        info.setChecked(true);
                    }
                    selectPosition = i;
                } else {
                    info.setChecked(false);
                }
            }
            if (selectPosition >= 0) {
                keyOwnHeadAdapter.notifyDataSetChanged();
                updateFragment(selectPosition);
            }
        } else if (type == 1) {
            if (macroQuantity.size() > 1) {
                KeyOwnHeadInfo headInfo = headInfos.get(position);
                new MacroPopWindow(this, headInfo.getText(), macro -> {
                    headInfo.setText(macro);
                    keyOwnHeadAdapter.notifyDataSetChanged();
                    updateFragment(position);
                }, macroQuantity).showAsDropDown(view);
            }
        }

    }


    @Override
    public void onClick(View v) {
        // Moves the selection one tab left from the first checked tab. If the first tab is
        // checked, or none is, targetIndex stays 0 and tab 0's fragment is shown. For example, a
        // checked tab at 2 becomes 1.
        if (v.getId() == R.id.chevron_left_layout) {
            int size = headInfos.size();
            KeyOwnHeadInfo info;
            int targetIndex = 0;
            for (int i = 0; i < size; i++) {
                info = headInfos.get(i);
                if (info.isChecked()) {
                    if (i > 0) {
                        targetIndex = i - 1;
                        headInfos.get(targetIndex).setChecked(true);
                        info.setChecked(false);
                        break;
                    }
                }
            }
            keyOwnHeadAdapter.notifyDataSetChanged();
            linearLayoutManager.scrollToPosition(targetIndex);
            updateStatus(targetIndex);
            updateFragment(targetIndex);
        } else if (v.getId() == R.id.chevron_right_layout) {
            int size = headInfos.size();
            int targetIndex = 0;
            KeyOwnHeadInfo info;
            for (int i = 0; i < size; i++) {
                info = headInfos.get(i);
                if (info.isChecked()) {
                    if (i < size - 1) {
                        targetIndex = i + 1;
                        headInfos.get(targetIndex).setChecked(true);
                        info.setChecked(false);
                        break;
                    } else {
                        targetIndex = i; // the last tab stays selected
                    }
                }
            }
            keyOwnHeadAdapter.notifyDataSetChanged();
            linearLayoutManager.scrollToPosition(targetIndex);
            // Here the arrows follow the selected index, not the first visible one, which differs
            // from the scroll listener's rule.
            updateStatus(targetIndex);
            updateFragment(targetIndex);

        }
    }


    /**
     * Sets the arrows from a single index. With 5 tabs, index 4 disables the right arrow, index 0
     * disables the left one, and a single-tab list disables both.
     */
    private void updateStatus(int firstVisibleItem) {
        if (firstVisibleItem == headInfos.size() - 1) {
            chevronRightIcon.setImageResource(R.mipmap.chevron_right);
            chevronRightLayout.setEnabled(false);
        } else {
            chevronRightIcon.setImageResource(R.mipmap.chevron_right_check);
            chevronRightLayout.setEnabled(true);
        }
        if (firstVisibleItem == 0) {
            chevronLeftIcon.setImageResource(R.mipmap.chevron_left);
            chevronLeftLayout.setEnabled(false);
        } else {
            chevronLeftIcon.setImageResource(R.mipmap.chevron_left_check);
            chevronLeftLayout.setEnabled(true);
        }
    }


    private void updateFragment(int position) {
        try {
            // Accepts only 0 <= position < size, so a -1 from an unmatched click or an empty list
            // shows nothing.
            if (position + 1 > headInfos.size() || position < 0) {
                return;
            }
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // 遍历并移除所有的 Fragment
            List<Fragment> fragments = fragmentManager.getFragments();
            // Every fragment currently held by the manager is removed and committed before the new
            // one is added. Both transactions are queued and run in commit order.
            for (Fragment fragment : fragments) {
                fragmentTransaction.remove(fragment);
            }
            fragmentTransaction.commit();

            fragmentTransaction = getSupportFragmentManager().beginTransaction();
            // Routing is by display text, so renaming a string resource or a tab changes which
            // fragment opens. Exact matches are tried first, and the macro check uses contains
            // because macro labels carry a slot suffix.
            String text = headInfos.get(position).getText();
            if (text.equals(getResources().getString(R.string.modify_keys))) {
                fragmentTransaction.replace(R.id.fragment_layout, new ModifyKeyFragment());
            } else if (text.equals(getResources().getString(R.string.joystick))) {
                fragmentTransaction.replace(R.id.fragment_layout, new RockerFragment());
            } else if (text.equals(getResources().getString(R.string.motor))) {
                fragmentTransaction.replace(R.id.fragment_layout, new MotorFragment());
            } else if (text.equals(getResources().getString(R.string.combo))) {
                fragmentTransaction.replace(R.id.fragment_layout, new ComboFragment());
            } else if (text.equals(getResources().getString(R.string.lamp_light))) {
                fragmentTransaction.replace(R.id.fragment_layout, new LampFragment());
            } else if (text.equals(getResources().getString(R.string.other))) {
                fragmentTransaction.replace(R.id.fragment_layout, new RemainFragment());
            } else if (text.contains(getResources().getString(R.string.macro))) {
                MacroFragment macroFragment = new MacroFragment();
                Bundle bundle = new Bundle();
                // The full label, for example macro+"M3", is passed to the fragment under the key
                // "macro".
                bundle.putString("macro", text);
                macroFragment.setArguments(bundle);
                fragmentTransaction.replace(R.id.fragment_layout, macroFragment);
            }
            // If the text matched no branch, this commits an empty transaction and the container
            // stays empty after the earlier removal.
            fragmentTransaction.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


}
