/*
 * Shows the gamepad's key remapping in a grid, lets the user pick a new key for each slot, and
 * writes the mapping to the device. Reading takes two steps: the reply to the first request fills
 * beforeList and asks for the second list, and that reply pairs both lists by index into entities.
 * The entities go to the adapter, and a separately built copy goes to restoredList. Tapping a cell
 * updates that cell through SelectKeysDialog, revoke puts back a deep copy of restoredList, and
 * apply sends beforeList with the current update values. A write event of type 1 shows a toast and
 * restarts the two-step read.
 */
package cc.dordenix.chirp.l735.fragment;

import android.view.View;
import android.widget.GridView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.adapter.ModifyKeysAdapter;
import cc.dordenix.chirp.l735.dialog.SelectKeysDialog;
import cc.dordenix.chirp.l735.entity.ModifyKeysEntity;
import cc.dordenix.chirp.util.FastClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ModifyKeyFragment extends BaseFragment {
    ModifyKeysAdapter adapter;
    /**
     * Parallel lists: index i of beforeList belongs with index i of afterList.
     */
    ArrayList<Integer> beforeList = new ArrayList<>(), afterList = new ArrayList<>();
    List<ModifyKeysEntity> dataList = new ArrayList<>();
    /**
     * Holds its own entity objects, separate from dataList, so grid edits never change it.
     */
    List<ModifyKeysEntity> restoredList = new ArrayList<>();
    Disposable beforeDisposable, afterDisposable, writeDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.fragment_modify_keys;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        beforeDisposable.dispose();
        afterDisposable.dispose();
        writeDisposable.dispose();
    }

    @Override
    public void initView(View view) {
        GridView gridView = view.findViewById(R.id.modify_keys_grid_view);
        // Starts empty until the device's second reply arrives.
        gridView.setAdapter(adapter = new ModifyKeysAdapter(mContext, new ArrayList<>()));
        gridView.setOnItemClickListener((parent, itemView, position, id) -> {
            SelectKeysDialog selectKeysDialog = new SelectKeysDialog(mContext);
            selectKeysDialog.setClickBack(value -> {
                // The list is copied but its entities are not, so the change lands on the entity
                // the adapter already holds, and setData then refreshes the grid.
                List<ModifyKeysEntity> entityList = new ArrayList<>(adapter.getData());
                entityList.get(position).setUpdateValue(value);
                entityList.get(position).setRightResId(assign(value));
                adapter.setData(entityList);
            });
            selectKeysDialog.show();
        });
        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // The Gson round trip makes a deep copy, so later edits change the copy and not
                // restoredList, and revoke keeps working after repeated use.
                adapter.setData(new Gson().fromJson(new Gson().toJson(restoredList), new TypeToken<List<ModifyKeysEntity>>() {}));
            }
        });
        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                List<ModifyKeysEntity> keysEntityList = adapter.getData();
                ArrayList<Integer> modifyList = new ArrayList<>();
                // Update values are collected in grid order, so each chosen key lines up with the
                // original key at the same index in beforeList. Example: beforeList [3,5] with
                // updates [3,7] sends [3,5] and [3,7].
                for (int i = 0; i < keysEntityList.size(); i++) {
                    modifyList.add(keysEntityList.get(i).getUpdateValue());
                }
                GamepadBleL735.get().writeDevKeyChangeData(beforeList, modifyList);
            }
        });
        // This subscription and the next have no observeOn: the first handler touches no view, and
        // the second moves to the UI thread itself.
        beforeDisposable = Across.get().toFlow()
                .filter(e -> "receive_device_modify_keys_before_data_action".equals(e.getSeparate()))
                .subscribe(e -> receiveBeforeChangeKeyListData(e.getEvent().getIntArray()));
        afterDisposable = Across.get().toFlow()
                .filter(e -> "receive_device_modify_keys_after_data_action".equals(e.getSeparate()))
                .subscribe(e -> receiveAfterChangeKeyListData(e.getEvent().getIntArray()));
        writeDisposable = Across.get().toFlow().filter(e -> "write_device_modify_keys_data_action".equals(e.getSeparate()))
                .observeOn(AndroidSchedulers.mainThread()).subscribe(e -> {
            // Only type 1 counts as success and starts a fresh read.
            if (e.getEvent().getType() == 1) {
                showToast(R.string.Successfully_changed_keys);
                readDeviceBeforeKeyChangeList();
            }
        });
        readDeviceBeforeKeyChangeList();
    }

    /**
     * Swaps the first occurrences of e1 and e2, found with equals. Example: [a,b,c] with e1=a and
     * e2=c becomes [c,b,a]. If either is absent, the list is unchanged and false is returned.
     */
    public static <T> boolean swapByElement(List<T> list, T e1, T e2) {
        int index1 = list.indexOf(e1), index2 = list.indexOf(e2);
        if (index1 == -1 || index2 == -1) return false;
        Collections.swap(list, index1, index2);
        return true;
    }

    private void readDeviceBeforeKeyChangeList(){
        GamepadBleL735.get().readDevBeforeKeyChangeList();
    }

    private void receiveBeforeChangeKeyListData(ArrayList<Integer> newDataList) {
        // 保存修改前的键位列表，写入时使用
        beforeList.clear();
        beforeList.addAll(newDataList);
        // The second request is sent only after beforeList is filled, so the second reply can pair
        // against it.
        GamepadBleL735.get().readDevAfterKeyChangeList();
    }

    private void receiveAfterChangeKeyListData(ArrayList<Integer> afterDataList) {
        mActivity.runOnUiThread(() -> {
            afterList.clear();
            afterList.addAll(afterDataList);
            dataList.clear();
            restoredList.clear();
            // beforeList must hold at least as many entries as afterList, or get throws.
            for (int i = 0; i < afterList.size(); i++) {
                dataList.add(new ModifyKeysEntity(assign(beforeList.get(i)), assign(afterList.get(i)),
                        beforeList.get(i), afterList.get(i)));
                // Built as separate objects from the dataList entries, so the two lists share no
                // entities.
                restoredList.add(new ModifyKeysEntity(assign(beforeList.get(i)), assign(afterList.get(i)),
                        beforeList.get(i), afterList.get(i)));
            }
            adapter.setData(new ArrayList<>(dataList));
            adapter.notifyDataSetChanged();
        });
    }
}
