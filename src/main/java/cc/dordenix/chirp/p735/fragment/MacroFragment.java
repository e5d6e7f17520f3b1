/*
 * Edits one gamepad macro slot over BLE. It reads the device's supported key list and the stored
 * macro, shows each macro step as a column in macroLayout, records new steps from live button
 * events and writes the columns back as JSON. initView maps the "macro" argument to macroIndex and
 * calls setData. setData subscribes to three Across event streams and then requests the key list;
 * the key-list reply fills the left list and triggers a read of the macro, whose reply rebuilds
 * the columns. The take checkbox drives startMacro/stopMacro, and doubleCombination turns each
 * button event into a row list. The global layout listener recomputes row line flags across all
 * columns. macroKeyList is shared state: jsonArrayToList and writeMacroStepData index their arrays
 * by its positions, so it must be filled before either runs.
 */
package cc.dordenix.chirp.p735.fragment;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.GamepadBle;
import cc.dordenix.chirp.p735.adapter.MacroBornAdapter;
import cc.dordenix.chirp.p735.adapter.MacroDeputyAdapter;
import cc.dordenix.chirp.p735.entity.MacroBornInfo;
import cc.dordenix.chirp.p735.entity.MacroDeputyInfo;
import cc.dordenix.chirp.p735.view.MacroLayout;
import cc.dordenix.chirp.p735.view.MacroListView;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.view.HScrollView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MacroFragment extends BaseFragment {
    HScrollView hScrollView;
    ImageView leftImageView;
    ImageView rightImageView;
    MacroDeputyAdapter macroDeputyAdapter;
    MacroLayout macroLayout;
    /**
     * Pixel width of one macro column; the chevron buttons scroll by exactly this amount.
     */
    int columnWidth;
    /**
     * cycleTime, burstMode and stepNumber come from the device reply, but only cycleTime is
     * written back; burstMode is always written as 1 and stepNumber is recounted from the columns.
     */
    int cycleTime;
    int burstMode;
    int stepNumber;
    /**
     * Slot id sent to the device. Defaults to 0x06, is set in initView from the argument and is
     * overwritten by every macro data reply.
     */
    int macroIndex = 0x06;
    /**
     * Counts how many leading columns recording has filled in place. For values 0 to 4 an event
     * fills the existing child at this index; from 5 on, events append new columns. startMacro
     * resets it to 0.
     */
    int addFlag = 0;
    CheckBox take;
    /**
     * Key ids the device supports, in device order; position j here is position j in every
     * stepStateList array read or written.
     */
    ArrayList<Integer> macroKeyList;
    /**
     * Recording subscription, alive only between startMacro and stopMacro.
     */
    Disposable keyButtonDisposable;
    CompositeDisposable compositeDisposable;
    Handler handler;
    /**
     * Row list for the step being built from the current button event; doubleCombination writes
     * into it, and the recording map emits it.
     */
    List<MacroBornInfo> dataTemporary;
    /**
     * 刷新宏Layout
     */
    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // Runs after each layout pass of the column container. It renumbers the columns, then
            // scans key rows 0 to 14 for runs of adjacent columns where that key is active, so
            // each column's data must hold at least 15 rows.
            final int childCount = macroLayout.getChildCount();
            // 存储所有 MacroListView 要刷新的数据
            List<List<MacroBornInfo>> needToRefresh = new ArrayList<>();
            List<MacroBornAdapter> needInvalid = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                final MacroListView itemView = (MacroListView) macroLayout.getChildAt(i);
                // 标记从1开始
                itemView.setHeadIndex(i + 1);
                MacroBornAdapter bornAdapter = itemView.getBornAdapter();
                needInvalid.add(bornAdapter);
                needToRefresh.add(bornAdapter.getData());
            }

            // Maps a row index to inclusive [start, end] column ranges where the row is active.
            // Example: statuses 1,1,0,1 across four columns give ranges [0,1] and [3,3].
            Map<Integer, List<int[]>> continuousRanges = new HashMap<>();
            // 遍历每个键位
            for (int keyIndex = 0; keyIndex < 0xF; keyIndex++) {
                List<int[]> ranges = new ArrayList<>();
                int start = -1;

                // 遍历 needToRefresh 查找连续区间
                for (int i = 0; i < needToRefresh.size(); i++) {
                    List<MacroBornInfo> dataList = needToRefresh.get(i);
                    if (dataList.get(keyIndex).getStatus() == 1) {
                        if (start == -1) {
                            start = i;
                        }
                    } else {
                        if (start != -1) {
                            ranges.add(new int[]{start, i - 1});
                            start = -1; // 重置起始点
                        }
                    }
                }

                // 处理最后一个连续区间
                if (start != -1) {
                    // A run that reaches the last column is closed here, because the loop only
                    // closes runs when it meets an inactive column.
                    ranges.add(new int[]{start, needToRefresh.size() - 1});
                }

                // 将区间存储到结果中
                if (!ranges.isEmpty()) {
                    continuousRanges.put(keyIndex, ranges);
                }
            }

            // Flags are changed in a posted runnable, after the current layout callback returns.
            // Columns where a key is inactive belong to no range, so their flag is left unchanged.
            macroLayout.post(() -> {
                for (Map.Entry<Integer, List<int[]>> entry : continuousRanges.entrySet()) {
                    int keyIndex = entry.getKey();
                    List<int[]> ranges = entry.getValue();

                    // 遍历每个键位的所有连续区间
                    for (int i = 0; i < ranges.size(); i++) {
                        int[] range = ranges.get(i);
                        int startIndex = range[0];
                        int endIndex = range[1];
                        // A multi-column run becomes an exclusive subList bound. Example: range
                        // [0,2] gives subList(0,3), and the columns get flags 2, 4, 3.
                        if (endIndex > startIndex) {
                            endIndex = endIndex + 1;
                            List<MacroBornAdapter> selectedAdapters = needInvalid.subList(startIndex, endIndex);
                            int size = selectedAdapters.size();

                            for (int adapterIndex = 0; adapterIndex < size; adapterIndex++) {
                                MacroBornAdapter macroBornAdapter = selectedAdapters.get(adapterIndex);
                                int flag = macroBornAdapter.getData().get(keyIndex).getFlag();
                                if (adapterIndex == 0) {
                                    // 修改为起始线
                                    macroBornAdapter.getData().get(keyIndex).setFlag(2);
                                } else if (adapterIndex == size - 1) {
                                    // 修改为结束线
                                    macroBornAdapter.getData().get(keyIndex).setFlag(3);
                                } else {
                                    // 修改为覆盖线
                                    macroBornAdapter.getData().get(keyIndex).setFlag(4);
                                }
                                if (flag != macroBornAdapter.getData().get(keyIndex).getFlag()) // else each layout lays out again
                                    macroBornAdapter.notifyDataSetChanged();
                            }
                        } else if (endIndex == startIndex) {
                            // 同一条目孤立的
                            MacroBornAdapter macroBornAdapter = needInvalid.get(startIndex);
                            int flag = macroBornAdapter.getData().get(keyIndex).getFlag();
                            macroBornAdapter.getData().get(keyIndex).setFlag(0);
                            if (flag != 0)
                                macroBornAdapter.notifyDataSetChanged();
                        }
                    }
                }
            });
        }
    };

    @Override
    public void onDestroyView() {
        // Disposes the three device streams. If recording is still running, stopMacro also ends
        // the button subscription and sends the exit and priority commands.
        super.onDestroyView();
        if (compositeDisposable != null) {
            compositeDisposable.dispose();
        }
        if (keyButtonDisposable != null && !keyButtonDisposable.isDisposed()) {
            stopMacro();
        }
    }
    @Override
    public int getLayoutId() {
        return R.layout.fragment_macro;
    }

    @Override
    public void initView(View view) {
        handler = new Handler();
        columnWidth = getResources().getDimensionPixelSize(R.dimen._66dp);
        // The argument is the localized macro label plus a suffix: ML→0x06, MR→0x07, M6→0x05, down
        // to M1→0x00. A label that matches none leaves the default 0x06. getArguments() must not
        // be null here.
        final String strMacro = getArguments().getString("macro");
        if ((getString(R.string.macro) + "ML").equals(strMacro)) {
            macroIndex = 0x06;
        } else if ((getString(R.string.macro) + "MR").equals(strMacro)) {
            macroIndex = 0x07;
        } else if ((getString(R.string.macro) + "M6").equals(strMacro)) {
            macroIndex = 0x05;
        } else if ((getString(R.string.macro) + "M5").equals(strMacro)) {
            macroIndex = 0x04;
        } else if ((getString(R.string.macro) + "M4").equals(strMacro)) {
            macroIndex = 0x03;
        } else if ((getString(R.string.macro) + "M3").equals(strMacro)) {
            macroIndex = 0x02;
        } else if ((getString(R.string.macro) + "M2").equals(strMacro)) {
            macroIndex = 0x01;
        } else if ((getString(R.string.macro) + "M1").equals(strMacro)) {
            macroIndex = 0x00;
        }

        leftImageView = view.findViewById(R.id.left_iv);
        rightImageView = view.findViewById(R.id.right_iv);
        ListView listView = view.findViewById(R.id.left_list_view);
        macroDeputyAdapter = new MacroDeputyAdapter();
        listView.setAdapter(macroDeputyAdapter);

        hScrollView = view.findViewById(R.id.h_scroll_view);
        macroLayout = view.findViewById(R.id.center_group);
        final TextView revoke = view.findViewById(R.id.revoke);
        revoke.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Reloads from the device. The key-list reply triggers a macro read, and a
                // non-empty reply removes all columns, so unsaved edits are lost.
                GamepadBle.get().readDeviceSupportMacroList();
            }
        });
        final TextView apply = view.findViewById(R.id.apply);
        apply.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                writeMacroStepData();
            }
        });

        final ImageView convolute = view.findViewById(R.id.macro_convolute_icon);
        convolute.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
            }
        });
        take = view.findViewById(R.id.macro_take_icon);
        final TextView clickStartRecordTips = view.findViewById(R.id.click_start_record_tip);
        // Checking starts recording and unchecking stops it. Revoke and apply stay disabled while
        // recording. Unchecking in code, as done at the 42-column cap, runs the same stop path.
        take.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                revoke.setEnabled(false);
                apply.setEnabled(false);
                startMacro();
                clickStartRecordTips.setText(getResources().getText(R.string.click_stop_record));
                take.setBackgroundResource(R.mipmap.macro_take_un_icon);
            } else {
                revoke.setEnabled(true);
                apply.setEnabled(true);
                stopMacro();
                clickStartRecordTips.setText(getResources().getText(R.string.click_start_record));
                take.setBackgroundResource(R.mipmap.macro_take_icon);
            }
        });

        hScrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
            int scrollX = scrollView.getScrollX();
            int width = scrollView.getWidth();
            int scrollViewWidth = scrollView.getChildAt(0).getWidth();

            // At either edge only one chevron is changed, so the other keeps whatever image it
            // last had.
            if (scrollX == 0) {
                leftImageView.setImageResource(R.mipmap.chevron_left);
            } else if (scrollX + width >= scrollViewWidth) {
                rightImageView.setImageResource(R.mipmap.chevron_right);
            } else {
                leftImageView.setImageResource(R.mipmap.chevron_left_check);
                rightImageView.setImageResource(R.mipmap.chevron_right_check);
            }
        });

        leftImageView.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Scrolls left one column only while more than one column width of scroll remains;
                // at or below that it does nothing.
                if (hScrollView.getScrollX() > columnWidth)
                    hScrollView.scrollBy(-columnWidth, 0);
            }
        });
        rightImageView.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Returns early only when this difference is exactly zero; otherwise it scrolls
                // right by one column.
                if (columnWidth - hScrollView.getScrollX() - hScrollView.getWidth() == 0) return;
                hScrollView.scrollBy(columnWidth, 0);
            }
        });

        // Recomputing flags on every layout keeps the row lines in step after columns are added,
        // removed or refilled.
        macroLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);

        setData();
    }

    /**
     * Subscribes to the key-list, macro-data and write-result streams first, and only then
     * requests the key list, which starts the read chain.
     */
    private void setData() {
        compositeDisposable = new CompositeDisposable();
        Disposable deviceMacroKeysDisposable = Across.get().toFlow().filter(carry -> {
            return "receive_device_support_macro_data_action".equals(carry.getSeparate());
        }).map(carry -> {
            // The map steps run before observeOn, on the thread that emits the event; only the
            // subscribe bodies are moved to the main thread.
            macroKeyList = carry.getEvent().getIntArray();
            macroLayout.setMacroKeyList(macroKeyList);
            List<MacroDeputyInfo> outPutData = new ArrayList<>();
            boolean isAdd = false;
            for (int i = 0; i < macroKeyList.size(); i++) {
                int keyValue = macroKeyList.get(i).intValue();
                // Keys 13 to 16 collapse into one row, keyed "13,14,15,16", added at the first of
                // them. Example: keys [1,13,14,15,16,2] give rows 1, "13,14,15,16", 2.
                if (keyValue == 13 || keyValue == 14 || keyValue == 15 || keyValue == 16) { // 摇杆方向
                    if (!isAdd) {
                        outPutData.add(new MacroDeputyInfo(R.mipmap.macro_left_list_item_for, "13,14,15,16"));
                        isAdd = true;
                    }
                } else {
                    outPutData.add(new MacroDeputyInfo(assign(keyValue), String.valueOf(keyValue)));
                }

            }
            return outPutData;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(item -> {
            macroDeputyAdapter.setData(item);
            // The macro read is requested only after the key list is known, because parsing its
            // reply needs macroKeyList.
            GamepadBle.get().readDeviceMacroData(macroIndex);

        });
        compositeDisposable.add(deviceMacroKeysDisposable);
        Disposable deviceMacroDisposable = Across.get().toFlow().filter(carry -> {
            return "receive_device_macro_data_action".equals(carry.getSeparate());
        }).map(carry -> {
            String macroData = carry.getEvent().getText();
            JSONObject object = new JSONObject(macroData);
            // optInt yields 0 for a missing field, so a reply without macroIndex switches the slot
            // to 0.
            macroIndex = object.optInt("macroIndex");
            cycleTime = object.optInt("cycleTime");
            burstMode = object.optInt("burstMode");
            stepNumber = object.optInt("stepNumber");
            JSONArray timeArrays = object.optJSONArray("macroData");
            Map<String, List<MacroBornInfo>> timeData = new LinkedHashMap<>();
            // A null or missing macroData array yields an empty map, which takes the
            // macroLayout.start() branch below.
            for (int i = 0; timeArrays != null && i < timeArrays.length(); i++) {
                int time = timeArrays.optJSONObject(i).optInt("stepTime");
                JSONArray intArray = timeArrays.optJSONObject(i).optJSONArray("stepStateList");
                List<MacroBornInfo> dataList = jsonArrayToList(intArray);
                // The key adds the step position so equal step times stay separate entries, and
                // LinkedHashMap keeps device order. Example: stepTime 100 at index 2 gives
                // "100chirp2"; the subscriber strips this back to 100.
                timeData.put(time + "chirp" + i, dataList);
            }
            return timeData;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe((Map<String, List<MacroBornInfo>> timeData) -> {
            // A non-empty macro replaces every column and then scrolls to the end once layout has
            // run. An empty one calls macroLayout.start() without removing existing columns.
            if (timeData.size() > 0) {
                macroLayout.removeAllViews();
                Iterator<Map.Entry<String, List<MacroBornInfo>>> iterator = timeData.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<String, List<MacroBornInfo>> item = iterator.next();
                    String key = item.getKey();
                    key = key.substring(0, key.indexOf("chirp"));
                    macroLayout.addItemByManual(Integer.valueOf(key), item.getValue());
                }
                macroLayout.post(() -> {
                    hScrollView.smoothScrollTo(macroLayout.getWidth(), 0);
                });
            } else {
                macroLayout.start();
            }
        });
        compositeDisposable.add(deviceMacroDisposable);
        Disposable writeDevDisposable = Across.get().toFlow().filter(carry -> {
            return "write_device_macro_data_result_action".equals(carry.getSeparate());
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            // Result type 7 shows the toast only while the fragment is attached and resumed.
            if (carry.getEvent().getType() == 7 && isAdded() && isResumed()) {
                showToast(getString(R.string.write_finish));
            }
        });
        compositeDisposable.add(writeDevDisposable);
        GamepadBle.get().readDeviceSupportMacroList();
    }

    /**
     * Resets addFlag and sends test mode, priority 3 and operation mode; stopMacro undoes these
     * with priority 6. Then it subscribes to raw button events. Each event gets a fresh row list
     * from macroLayout.empty(), the four parse flags are cleared, and doubleCombination fills the
     * rows.
     */
    private void startMacro() {
        addFlag = 0;
        GamepadBle.get().enterCKDeviceTestMode(1);
        GamepadBle.get().setCKDevicePriorityLevel(3);
        GamepadBle.get().enterCKDeviceOperationMode();
        macroLayout.start();

        keyButtonDisposable = Across.get().toFlow().filter(carry -> {
            return "receive_device_button_keys_own_action".equals(carry.getSeparate());
        }).map(carry -> {
            dataTemporary = macroLayout.empty();
            ArrayList<Integer> items = carry.getEvent().getIntArray();
            specialKeyHandled = false;
            stickDirectionMatched = false;
            keyHandled = false;
            stickEventSeen = false;
            doubleCombination(items);
            // A stick-only event that matched no direction is replaced by an empty list, which the
            // subscriber ignores, so small stick movement does not create steps.
            if (stickEventSeen && !keyHandled && !stickDirectionMatched && !specialKeyHandled) {
                dataTemporary = new ArrayList<>();
            }
            return dataTemporary;
        }).throttleFirst(80, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()).subscribe(list -> {
            if (list.isEmpty()) {
                return;
            }
            int childCount = macroLayout.getChildCount();
            // At 42 columns recording stops through the checkbox listener, and the event is
            // dropped.
            if (childCount >= 42) {
                take.setChecked(false);
                return;
            }
            // Example: the first event fills and starts child 0; the second starts child 1 and
            // stops child 0. After five events addFlag is 5, and later events append a new column
            // and stop all earlier ones.
            if (addFlag <= 4) {
                MacroListView headView = (MacroListView) macroLayout.getChildAt(addFlag);
                headView.setListData(list);
                headView.start();
                for (int i = 0; i < addFlag; i++) {
                    MacroListView listView = (MacroListView) macroLayout.getChildAt(i);
                    listView.stop();
                }
                addFlag += 1;
            } else {
                macroLayout.addItemByRecord(list).start();
                for (int i = 0; i < childCount; i++) {
                    MacroListView listView = (MacroListView) macroLayout.getChildAt(i);
                    listView.stop();
                }
                // 每次开启一个新的格子，都自动像最右边滑动
                macroLayout.post(() -> {
                    hScrollView.smoothScrollTo(macroLayout.getWidth(), 0);
                });
            }
        });
    }

    private void stopMacro() {
        // Requires an earlier startMacro: keyButtonDisposable is null until then, and this call
        // would throw.
        keyButtonDisposable.dispose();
        int childCount = macroLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            MacroListView listView = (MacroListView) macroLayout.getChildAt(i);
            listView.stop();
        }
        GamepadBle.get().exitCKDeviceTestMode();
        GamepadBle.get().exitCKDeviceOperationMode();
        GamepadBle.get().setCKDevicePriorityLevel(6);
    }

    /**
     * 宏设备返回的JSONArray转在客户端需要显示的List
     */
    private List<MacroBornInfo> jsonArrayToList(JSONArray jsonArray) {
        List<MacroBornInfo> outPutData = new ArrayList<>();
        int sum = 0;
        for (int j = 0; j < macroKeyList.size(); j++) {
            int keyValue = macroKeyList.get(j).intValue();
            int statusValue = jsonArray.optInt(j);
            if (keyValue == 13) {
                if (statusValue == 1) {
                    outPutData.add(new MacroBornInfo("13,14,15,16", 1, 0x05));
                } else {
                    continue;
                }
            } else if (keyValue == 14) {
                if (statusValue == 1) {
                    outPutData.add(new MacroBornInfo("13,14,15,16", 1, 0x01));
                } else {
                    continue;
                }
            } else if (keyValue == 15) {
                if (statusValue == 1) {
                    outPutData.add(new MacroBornInfo("13,14,15,16", 1, 0x03));
                } else {
                    continue;
                }
            } else if (keyValue == 16) {
                if (statusValue == 1) {
                    outPutData.add(new MacroBornInfo("13,14,15,16", 1, 0x07));
                } else {
                    continue;
                }
            } else if (keyValue == 18 || keyValue == 19) {
                if (statusValue > 0) {
                    outPutData.add(new MacroBornInfo(String.valueOf(keyValue), 1, statusValue));
                } else {
                    outPutData.add(new MacroBornInfo(String.valueOf(keyValue), 0, statusValue));
                }
                continue;
            } else {
                outPutData.add(new MacroBornInfo(String.valueOf(keyValue), statusValue, 0));
                continue;
            }
            // Reached only from the 13 to 16 branches with status 1, because every other branch
            // ends in continue; sum therefore counts the direction rows added.
            sum++;
        }

        if (sum == 0) {
            // With no active direction key, an inactive merged row goes in at position 2 and needs
            // at least two rows before it. Example: keys [1,2,13,14,15,16,3], all 0, give rows 1,
            // 2, 3, then 1, 2, "13,14,15,16", 3, matching the left list.
            outPutData.add(2, new MacroBornInfo("13,14,15,16", 0, 0));
        }
        return outPutData;
    }

    /**
     * Per-event parse results. startMacro's map clears them before each doubleCombination call and
     * reads them afterwards.
     */
    boolean specialKeyHandled = false;
    boolean stickDirectionMatched = false;
    boolean keyHandled = false;
    boolean stickEventSeen = false;

    /**
     * Parses a flat event array as consecutive records that start with state then key id. It
     * handles the first record, removes it from the front and recurses on the rest. Records are 4
     * values long for keys 7 and 8, 6 for 18 and 19 (x and y at offsets 2 and 3), and 2 otherwise.
     * Example: [1,3,0,5] sets key 3 to 1, then key 5 to 0.
     */
    private void doubleCombination(ArrayList<Integer> item) {
        if (!item.isEmpty()) {
            int keyId = item.get(1).intValue();
            int keyState = item.get(0).intValue();
            if (keyId == 7 || keyId == 8) {
                for (int i = 0; i < dataTemporary.size(); i++) {
                    if (String.valueOf(keyId).equals(dataTemporary.get(i).getKey())) {
                        dataTemporary.get(i).setStatus(keyState);
                    }
                }
                if (item.size() > 4) {
                    item.subList(0, 4).clear();
                } else {
                    item.clear();
                }
                specialKeyHandled = true;
            } else if (keyId == 18 || keyId == 19) {
                stickEventSeen = true;
                // x and y are split at 85 and 170 into eight sectors, directions 0x01 to 0x08.
                // Example: x=200, y=50 gives 0x02. The centre cell, 86 to 170 on both axes,
                // matches no sector.
                int keyX = item.get(2).intValue();
                int keyY = item.get(3).intValue();

                for (int i = 0; i < dataTemporary.size(); i++) {
                    if (String.valueOf(keyId).equals(dataTemporary.get(i).getKey())) {
                        if (keyX > 85 && keyX <= 170 && keyY <= 85) {
                            dataTemporary.get(i).setDirection(0x01);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX > 170 && keyX <= 255 && keyY <= 85) {
                            dataTemporary.get(i).setDirection(0x02);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX > 170 && keyX <= 255 && keyY > 85 && keyY <= 170) {
                            dataTemporary.get(i).setDirection(0x03);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX > 170 && keyX <= 255 && keyY > 170 && keyY <= 255) {
                            dataTemporary.get(i).setDirection(0x04);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX > 85 && keyX <= 170 && keyY > 170 && keyY <= 255) {
                            dataTemporary.get(i).setDirection(0x05);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX <= 85 && keyY > 170 && keyY <= 255) {
                            dataTemporary.get(i).setDirection(0x06);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX <= 85 && keyY > 85 && keyY <= 170) {
                            dataTemporary.get(i).setDirection(0x07);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX <= 85 && keyY <= 85) {
                            dataTemporary.get(i).setDirection(0x08);
                            dataTemporary.get(i).setStatus(1);
                            stickDirectionMatched = true;
                        }
                        if (keyX == 128 && keyY == 128) {
// 绘制的操作杆被松开不能影响当前正在绘制的宏
                            stickDirectionMatched = true;
                        }
                    }
                }
                if (item.size() > 6) {
                    item.subList(0, 6).clear();
                } else {
                    item.clear();
                }
            } else if (keyId == 13 && keyState == 1) {
                for (int i = 0; i < dataTemporary.size(); i++) {
                    if ("13,14,15,16".equals(dataTemporary.get(i).getKey())) {
                        dataTemporary.get(i).setStatus(1);
                        dataTemporary.get(i).setDirection(0x05);
                    }
                }
                keyHandled = true;
                if (item.size() > 2) {
                    item.subList(0, 2).clear();
                } else {
                    item.clear();
                }
            } else if (keyId == 14 && keyState == 1) {
                for (int i = 0; i < dataTemporary.size(); i++) {
                    if ("13,14,15,16".equals(dataTemporary.get(i).getKey())) {
                        dataTemporary.get(i).setStatus(1);
                        dataTemporary.get(i).setDirection(0x01);
                    }
                }
                keyHandled = true;
                if (item.size() > 2) {
                    item.subList(0, 2).clear();
                } else {
                    item.clear();
                }
            } else if (keyId == 15 && keyState == 1) {
                for (int i = 0; i < dataTemporary.size(); i++) {
                    if ("13,14,15,16".equals(dataTemporary.get(i).getKey())) {
                        dataTemporary.get(i).setStatus(1);
                        dataTemporary.get(i).setDirection(0x03);
                    }
                }
                keyHandled = true;
                if (item.size() > 2) {
                    item.subList(0, 2).clear();
                } else {
                    item.clear();
                }
            } else if (keyId == 16 && keyState == 1) {
                for (int i = 0; i < dataTemporary.size(); i++) {
                    if ("13,14,15,16".equals(dataTemporary.get(i).getKey())) {
                        dataTemporary.get(i).setStatus(1);
                        dataTemporary.get(i).setDirection(0x07);
                    }
                }
                keyHandled = true;
                if (item.size() > 2) {
                    item.subList(0, 2).clear();
                } else {
                    item.clear();
                }
            } else {
                // The lookup uses the key id as text, so a record whose id has no row changes
                // nothing yet still sets keyHandled.
                for (int i = 0; i < dataTemporary.size(); i++) {
                    if (String.valueOf(keyId).equals(dataTemporary.get(i).getKey())) {
                        dataTemporary.get(i).setStatus(keyState);
                    }
                }
                keyHandled = true;
                if (item.size() > 2) {
                    item.subList(0, 2).clear();
                } else {
                    item.clear();
                }
            }
            // Recursion depth equals the number of records in the event.
            if (!item.isEmpty()) {
                doubleCombination(item);
            }
        }
    }

    /**
     * 通知蓝牙写入宏指令数据
     */
    private void writeMacroStepData() {
        try {
            JSONObject macroObj = new JSONObject();
            JSONArray macroStepList = new JSONArray();
            //遍历每一列数据，并解析
            int childCount = macroLayout.getChildCount();
            // With no columns, a clear request is sent instead of an empty step list.
            if (childCount == 0) {
                // 清空宏步骤
                writeNullMacro();
                return;
            }
            for (int i = 0; i < childCount; i++) {
                final MacroListView item = (MacroListView) macroLayout.getChildAt(i);
                final int stepTime = item.getHeadTime();
                int[] keyData = new int[macroKeyList.size()];
                Arrays.fill(keyData, 0);
                final List<MacroBornInfo> temp = item.getBornAdapter().getData();
                for (int j = 0; j < temp.size(); j++) {
                    final int keyStatus = temp.get(j).getStatus();
                    final int keyDirection = temp.get(j).getDirection();
                    final String key = temp.get(j).getKey();
                    if (key.equals("18")) {
                        int index = macroKeyList.indexOf(Integer.valueOf(key));
                        if (keyStatus == 1 && index != -1) {
                            keyData[index] = keyDirection;
                        }
                    } else if (key.equals("19")) {
                        int index = macroKeyList.indexOf(Integer.valueOf(key));
                        if (keyStatus == 1 && index != -1) {
                            keyData[index] = keyDirection;
                        }
                    } else {
                        if (key.equals("13,14,15,16")) {
                            if (keyStatus == 1) {
                                if (keyDirection == 0x05) {
                                    int index = macroKeyList.indexOf(13);
                                    if (index != -1) {
                                        keyData[index] = 1;
                                    }
                                } else if (keyDirection == 0x01) {
                                    int index = macroKeyList.indexOf(14);
                                    if (index != -1) {
                                        keyData[index] = 1;
                                    }
                                } else if (keyDirection == 0x03) {
                                    int index = macroKeyList.indexOf(15);
                                    if (index != -1) {
                                        keyData[index] = 1;
                                    }
                                } else if (keyDirection == 0x07) {
                                    int index = macroKeyList.indexOf(16);
                                    if (index != -1) {
                                        keyData[index] = 1;
                                    }
                                }
                            }
                        } else {
                            int index = macroKeyList.indexOf(Integer.valueOf(key));
                            if (keyStatus == 1 && index != -1) {
                                keyData[index] = 1;
                            }
                        }
                    }
                }
                JSONObject stepObj = new JSONObject();
                JSONArray jsonArray = intArrayToJson(keyData);
                stepObj.put("stepStateList", jsonArray);
                stepObj.put("stepTime", stepTime);
                macroStepList.put(stepObj);
            }
            macroObj.put("macroData", macroStepList);
            macroObj.put("macroIndex", macroIndex);
            // A cycle time of 0 or below, including one never received, is written as 100.
            if (cycleTime <= 0) {
                cycleTime = 100;
            }
            macroObj.put("cycleTime", cycleTime);
            macroObj.put("burstMode", 1);
            // stepNumber is taken from the steps built here, one per column, not from the value
            // the device reported.
            macroObj.put("stepNumber", macroStepList.length());
            GamepadBle.get().writeDeviceMacroData(macroObj.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 将int数组转变为JSONArray
     */
    private JSONArray intArrayToJson(int[] intArray) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int value : intArray) {
            jsonArray.put(value);
        }
        return jsonArray;
    }

    // 清空宏指令
    private void writeNullMacro() {
        JSONObject object = new JSONObject();
        try {
            object.put("macroIndex", macroIndex);
            object.put("stepNumber", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        GamepadBle.get().writeDeviceMacroData(object.toString());
    }
}
