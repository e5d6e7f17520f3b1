/*
 * Lets the user remap gamepad keys in a grid and writes the mapping back over BLE. Reading is a
 * two-step chain: readDeviceBeforeKeyChangeList triggers a "before" event, whose handler stores
 * the original key codes and requests the "after" list, and the "after" handler pairs both lists
 * into entities for the grid. Edits change only each entity's update value. Apply sends the before
 * codes together with those values, and a successful write restarts the read chain.
 */
package cc.dordenix.chirp.p735.fragment;

import android.view.View;
import android.widget.GridView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.adapter.ModifyKeysAdapter;
import cc.dordenix.chirp.p735.dialog.SelectKeysDialog;
import cc.dordenix.chirp.p735.entity.ModifyKeysEntity;
import cc.dordenix.chirp.util.FastClick;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

public class ModifyKeyFragment extends BaseFragment {

    /**
     * Original key codes from the last read; its order defines which key each written value
     * applies to.
     */
    ArrayList<Integer> beforeList = new ArrayList<>();
    ArrayList<Integer> afterList = new ArrayList<>();
    List<ModifyKeysEntity> dataList = new ArrayList<>();
    /**
     * Separate copies of the read entities, kept apart from the adapter's list so edits never
     * reach it and revoke can restore it repeatedly.
     */
    List<ModifyKeysEntity> restoredList = new ArrayList<>();
    ModifyKeysAdapter adapter;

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
        GridView grid = view.findViewById(R.id.modify_keys_grid_view);
        adapter = new ModifyKeysAdapter(mContext, new ArrayList<>());
        grid.setAdapter(adapter);
        grid.setOnItemClickListener((parent, itemView, position, id) -> {
            SelectKeysDialog dialog = new SelectKeysDialog(mContext);
            dialog.setClickBack(value -> {
                List<ModifyKeysEntity> entities = new ArrayList<>(adapter.getData());
                // position indexes the adapter's current list, which is built in the same order as
                // beforeList.
                entities.get(position).setUpdateValue(value);
                entities.get(position).setRightResId(assign(value));
                adapter.setData(entities);
            });
            dialog.show();
        });
        view.findViewById(R.id.revoke).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Deep copy of the last mapping read from the device
                List<ModifyKeysEntity> list = new Gson().fromJson(new Gson().toJson(restoredList), new TypeToken<List<ModifyKeysEntity>>(){}.getType());
                adapter.setData(list);
            }
        });
        view.findViewById(R.id.apply).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Values are collected in grid order so modifyList lines up index by index with
                // beforeList.
                List<ModifyKeysEntity> entities = adapter.getData();
                ArrayList<Integer> modifyList = new ArrayList<>();
                for (int i = 0; i < entities.size(); i++) {
                    modifyList.add(entities.get(i).getUpdateValue());
                }
                GamepadBle.get().writeDeviceKeyChangeData(beforeList, modifyList);
            }
        });

        beforeDisposable = Across.get().toFlow().filter(data -> {
            return "receive_device_modify_keys_before_data_action".equals(data.getSeparate());
        }).subscribe(carry -> receiveBeforeChangeKeyListData(carry.getEvent().getIntArray()));
        afterDisposable = Across.get().toFlow().filter(data -> {
            return "receive_device_modify_keys_after_data_action".equals(data.getSeparate());
        }).subscribe(carry -> receiveAfterChangeKeyListData(carry.getEvent().getIntArray()));
        writeDisposable = Across.get().toFlow().filter(data -> {
            return "write_device_modify_keys_data_action".equals(data.getSeparate());
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            // Only event type 1 is treated as success; the chain is re-read so the grid and
            // restoredList show what the device stored.
            if (carry.getEvent().getType() == 1) {
                showToast(R.string.Successfully_changed_keys);
                readDeviceBeforeKeyChangeList();
            }
        });
        readDeviceBeforeKeyChangeList();
    }


    private void readDeviceBeforeKeyChangeList() {
        GamepadBle.get().readDeviceBeforeKeyChangeList();
    }

    private void receiveBeforeChangeKeyListData(ArrayList<Integer> values) {
        beforeList.clear();
        beforeList.addAll(values);
        GamepadBle.get().readDeviceAfterKeyChangeList();
    }

    private void receiveAfterChangeKeyListData(ArrayList<Integer> values) {
        mActivity.runOnUiThread(() -> {
            afterList.clear();
            afterList.addAll(values);
            dataList.clear();
            restoredList.clear();

            // Pairs entries by index and expects beforeList to be at least as long as afterList.
            // For example, before [5,6] and after [5,9] yield two entities, the second showing key
            // 6 mapped to 9.
            for (int i = 0; i < afterList.size(); i++) {
                dataList.add(new ModifyKeysEntity(assign(beforeList.get(i)), assign(afterList.get(i)), beforeList.get(i), afterList.get(i)));
                restoredList.add(new ModifyKeysEntity(assign(beforeList.get(i)), assign(afterList.get(i)), beforeList.get(i), afterList.get(i)));
            }
            // A copy is passed so the adapter's list and dataList are separate lists.
            adapter.setData(new ArrayList<>(dataList));
            adapter.notifyDataSetChanged();
        });
    }

}
