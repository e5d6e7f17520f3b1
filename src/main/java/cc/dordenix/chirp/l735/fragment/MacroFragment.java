/*
 * Edits and records one of two gamepad macros, ML or MR, as a row of step columns. Each column is
 * a MacroListView whose 15 rows, in order, are the left stick ("18"), the right stick ("19"), the
 * d-pad ("13,14,15,16") and the first 12 keys that the device reports. Loading is a chain over the
 * Across event bus: readDevSupportMacroList brings the key list, which triggers readMacroData,
 * whose JSON becomes columns. While recording, live button events are parsed into a flat key list
 * and folded into a fresh column template by doubleCombination. Apply encodes each column back
 * into a 24-slot state array and sends it with writeDevMacroData. After every layout pass, runs of
 * the same key pressed in adjacent columns are marked as head, middle or tail.
 */
package cc.dordenix.chirp.l735.fragment;

import android.os.Handler;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Carry;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.ble.EssentialInfo;
import cc.dordenix.chirp.ble.GamepadBleL735;
import cc.dordenix.chirp.l735.adapter.MacroBornAdapter;
import cc.dordenix.chirp.l735.adapter.MacroDeputyAdapter;
import cc.dordenix.chirp.l735.entity.MacroBornInfo;
import cc.dordenix.chirp.l735.entity.MacroDeputyInfo;
import cc.dordenix.chirp.l735.view.MacroLayout;
import cc.dordenix.chirp.l735.view.MacroListView;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.view.HScrollView;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.CompositeDisposable;
import io.reactivex.rxjava3.disposables.Disposable;
import io.reactivex.rxjava3.functions.Consumer;
import io.reactivex.rxjava3.functions.Function;
import io.reactivex.rxjava3.functions.Predicate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen state is kept in fields that are shared between the bus callbacks, the recording pipeline
 * and the apply path. The key list must arrive before any macro data is parsed or written.
 */
public class MacroFragment extends BaseFragment {
    MacroLayout macroLayout;
    ImageView leftImageView, rightImageView;
    MacroDeputyAdapter macroDeputyAdapter;
    List<MacroBornInfo> dataTemporary;
    Disposable keyButtonDisposable;
    CompositeDisposable compositeDisposable;
    /**
     * Key codes reported by the device. Index i (0..11) is the button stored in step slot i, so
     * readers and writers of step arrays depend on this order.
     */
    ArrayList<Integer> macroKeyList;
    CheckBox take;
    /**
     * 0 selects ML and 1 selects MR. It is set from the fragment argument and then overwritten by
     * the "macroIndex" of each macro read from the device.
     */
    int macroIndex = 0;
    int cycleTime, burstMode, stepNumber;
    /**
     * Number of the first columns already reused during this recording. Columns 0 to 4 are filled
     * in place before new columns are appended.
     */
    int addFlag = 0;

    HScrollView hScrollView;
    /**
     * Horizontal scroll step used by the chevron buttons: one column width, 66dp in pixels.
     */
    int columnWidth;
    Handler handler;

    //当测试界面创建完成可获取位置坐标之后，对相同时间的相同按键进行判断，相邻的合并处理

    ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            // 布局完成后收集每列的适配器与数据
            int childCount = macroLayout.getChildCount();
            // Gathers each column's adapter and its row list in child order, and gives each column
            // a 1-based header index. Every column's data must hold at least 15 rows, because the
            // loop below reads row indexes 0 to 14.
            List<List<MacroBornInfo>> allData = new ArrayList<>();
            List<MacroBornAdapter> macroBornAdapterList = new ArrayList<>();
            for (int i = 0; i < childCount; i++) {
                MacroListView macroListView = (MacroListView) macroLayout.getChildAt(i);
                macroListView.setHeadIndex(i + 1);
                macroBornAdapterList.add(macroListView.getBornAdapter());
                allData.add(macroListView.getBornAdapter().getData());
            }

            // Row index → list of [firstColumn, lastColumn] runs in which that row has status 1.
            // Only rows with at least one run are stored.
            Map<Integer, List<int[]>> flagRanges = new HashMap<>();

            // Scans the columns left to right for each of the 15 rows. A pressed column opens a
            // run, and the first unpressed column closes it at i - 1. Example: statuses [1,1,0,1]
            // give runs [0,1] and [3,3]. Only status is compared here, so two stick columns
            // pointing in different directions still join one run.
            for (int keyIndex = 0; keyIndex < 15; keyIndex++) { // 遍历MacroBornInfo中对应的15个按键索引
                List<int[]> intervals = new ArrayList<>();
                int start = -1;
                for (int i = 0; i < allData.size(); i++) {
                    List<MacroBornInfo> dataList = allData.get(i);
                    if (dataList.get(keyIndex).getStatus() == 1) {
                        if (start == -1) {
                            start = i; // 记录连续区间的起始位置
                        }
                    } else {
                        if (start != -1) {
                            intervals.add(new int[]{start, i - 1}); // 记录连续区间的结束位置
                            start = -1;
                        }
                    }
                }
                // A run that reaches the last column is never closed inside the loop, so it is
                // closed here at allData.size() - 1.
                if (start != -1) {
                    intervals.add(new int[]{start, allData.size() - 1}); // 处理结尾连续区间
                }
                if(!intervals.isEmpty()){
                    flagRanges.put(keyIndex,intervals);
                }
            }

            // 按连续区间在对应的MacroBornAdapter中设置flag
            macroLayout.post(() -> {
                // Posted to the layout's queue, so the adapters are changed after the current
                // layout pass rather than during it. Each run is applied row by row, and a column
                // can receive flags from several rows.
                for (Map.Entry<Integer, List<int[]>> entry : flagRanges.entrySet()) {
                    Integer key = entry.getKey();
                    List<int[]> intervals = entry.getValue();
                    for (int i = 0; i < intervals.size(); i++) {
                        int[] interval = intervals.get(i);
                        int startIndex = interval[0];
                        int endIndex = interval[1];

                        // A run of two or more columns is marked head 2, middle 4 and tail 3.
                        // Example: run [1,3] sets column 1 to 2, column 2 to 4 and column 3 to 3.
                        // A two-column run gets only head and tail.
                        if(endIndex > startIndex){
                            List<MacroBornAdapter> subList = macroBornAdapterList.subList(startIndex, endIndex + 1);
                            int subListSize = subList.size();
                            for (int j = 0; j < subListSize; j++) {
                                MacroBornAdapter macroBornAdapter = subList.get(j);
                                int flag = macroBornAdapter.getData().get(key).getFlag();
                                if (j == 0) {
                                    macroBornAdapter.getData().get(key).setFlag(2); // 头部连击按键
                                } else if (j == subListSize - 1) {
                                    macroBornAdapter.getData().get(key).setFlag(3); // 尾部连击按键
                                } else {
                                    macroBornAdapter.getData().get(key).setFlag(4); // 中间连击按键
                                }
                                if (flag != macroBornAdapter.getData().get(key).getFlag()) // else each layout lays out again
                                    macroBornAdapter.notifyDataSetChanged();
                            }
                        }else if(endIndex ==  startIndex){
                            // A single-column run is an isolated press, so its flag is reset to 0.
                            // Columns outside any run keep whatever flag they already had.
                            MacroBornAdapter macroBornAdapter =  macroBornAdapterList.get(startIndex);
                            int flag = macroBornAdapter.getData().get(key).getFlag();
                            macroBornAdapter.getData().get(key).setFlag(0); //连续区间只有一个item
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
        // Drops all three bus subscriptions. If recording is still active, it is stopped as well,
        // which also sends test mode 2 to the device.
        super.onDestroyView();
        if (compositeDisposable != null)
            compositeDisposable.dispose();
        if (keyButtonDisposable != null && !keyButtonDisposable.isDisposed())
            stopMacro();
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_macro_l735;
    }

    @Override
    public void initView(View view) {
        handler = new Handler();
        columnWidth = getResources().getDimensionPixelSize(R.dimen._66dp);
        // getArguments() must be non-null here. The "macro" string is compared with the localized
        // macro label plus "ML" or "MR". Any other value leaves macroIndex at its default of 0.
        String macroKey = getArguments().getString("macro");
        if ((getString(R.string.macro) + "ML").equals(macroKey)) {
            macroIndex = 0;
        } else if ((getString(R.string.macro) + "MR").equals(macroKey)) {
            macroIndex = 1;
        }
        leftImageView = view.findViewById(R.id.left_iv);
        rightImageView = view.findViewById(R.id.right_iv);
        ListView leftListView = view.findViewById(R.id.left_list_view);
        macroDeputyAdapter = new MacroDeputyAdapter();
        leftListView.setAdapter(macroDeputyAdapter);
        hScrollView = view.findViewById(R.id.h_scroll_view);
        macroLayout = view.findViewById(R.id.center_group);
        TextView revokeTv = view.findViewById(R.id.revoke);
        revokeTv.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Undoes local edits by reloading from the device. This restarts the key-list →
                // readMacroData → rebuild chain handled in setData.
                GamepadBleL735.get().readDevSupportMacroList();
            }
        });
        TextView applyTv = view.findViewById(R.id.apply);
        applyTv.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                writeMacroStepData();
            }
        });
        ImageView convolute = view.findViewById(R.id.macro_convolute_icon);
        convolute.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
            }
        });
        TextView startRecordTv = view.findViewById(R.id.click_start_record_tip);
        take = view.findViewById(R.id.macro_take_icon);
        // The checkbox drives recording. Checking it starts the pipeline and disables revoke and
        // apply, so the columns cannot be reloaded or written while they are being filled.
        // Unchecking it, by the user or by the 32-column cap, calls stopMacro.
        take.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                revokeTv.setEnabled(false);
                applyTv.setEnabled(false);
                startMacro();
                take.setBackgroundResource(R.mipmap.macro_take_un_icon);
                startRecordTv.setText(getResources().getText(R.string.click_stop_record));
            } else {
                revokeTv.setEnabled(true);
                applyTv.setEnabled(true);
                stopMacro();
                startRecordTv.setText(getResources().getText(R.string.click_start_record));
                take.setBackgroundResource(R.mipmap.macro_take_icon);
            }
        });

        // Updates the chevrons from the scroll position. At the left edge only the left icon
        // changes, and at the right end only the right icon changes. In between, both icons show
        // their active variant.
        hScrollView.setScrollViewListener((scrollView, x, y, oldx, oldy) -> {
            int scrollX = scrollView.getScrollX();
            int width = scrollView.getWidth();
            int scrollViewWidth = scrollView.getChildAt(0).getWidth();
            if (scrollX == 0) {
                leftImageView.setImageResource(R.mipmap.chevron_left);
                return;
            }
            if (scrollX + width >= scrollViewWidth) {
                rightImageView.setImageResource(R.mipmap.chevron_right);
                return;
            }
            leftImageView.setImageResource(R.mipmap.chevron_left_check);
            rightImageView.setImageResource(R.mipmap.chevron_right_check);
        });
        leftImageView.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Scrolls one column left only while more than one column width is still scrolled
                // off. Nearer the start, the click does nothing.
                if (hScrollView.getScrollX() > columnWidth) {
                    hScrollView.scrollBy(-columnWidth, 0);
                }
            }
        });
        rightImageView.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                if ((columnWidth - hScrollView.getScrollX() - hScrollView.getWidth()) != 0) {
                    hScrollView.scrollBy(columnWidth, 0);
                }
            }
        });
        // The listener runs on every layout of the column row, so the run flags are recomputed
        // whenever columns are added, removed or changed.
        macroLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
        setData();
    }

    private void setData() {
        // Sets up three bus subscriptions, each filtered by the event's separate string. It then
        // shows loading and requests the supported key list, which starts the loading chain.
        compositeDisposable = new CompositeDisposable();
        Disposable deviceMacroKeysDisposable = Across.get().toFlow().filter(carry -> {
            String separate = carry.getSeparate();
            return "receive_device_support_macro_data_action".equals(separate);
        }).map(carry -> {
            // The map step runs on the thread that emits the bus event; only the subscriber is
            // moved to the main thread. The key list is stored in a field, and later parsing and
            // writing index into it.
            macroKeyList = carry.getEvent().getIntArray();
            macroLayout.setMacroKeyList(macroKeyList);
            List<MacroDeputyInfo> macroDeputyList = new ArrayList<>(14);
            macroDeputyList.add(new MacroDeputyInfo(assign(18), String.valueOf(18)));
            macroDeputyList.add(new MacroDeputyInfo(assign(19), String.valueOf(19)));
            macroDeputyList.add(new MacroDeputyInfo(R.mipmap.macro_left_list_item_for, "13,14,15,16"));
            // Requires at least 12 reported keys. The left legend is built as stick 18, stick 19,
            // d-pad, then keys 0..11, which is the same row order that jsonArrayToList produces
            // for every column.
            List<Integer> rowKeys = macroKeyList.subList(0, 12);
            for (int i = 0; i < rowKeys.size(); i++) {
                macroDeputyList.add(new MacroDeputyInfo(assign(macroKeyList.get(i)), String.valueOf(macroKeyList.get(i))));
            }
            return macroDeputyList;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(macroDeputyList -> {
            macroDeputyAdapter.setData(macroDeputyList);
            // Requested only after the legend and macroKeyList are in place. The macro data
            // handler depends on macroKeyList to label its button rows.
            GamepadBleL735.get().readMacroData(macroIndex);
        });
        compositeDisposable.add(deviceMacroKeysDisposable);

        Disposable deviceMacroDisposable = Across.get().toFlow().filter(carry -> {
            String separate = carry.getSeparate();
            return "receive_device_macro_data_action".equals(separate);
        }).map(carry -> {
            String macroData = carry.getEvent().getText();
            JSONObject jsonObject = new JSONObject(macroData);
            // The device's reply replaces macroIndex, cycleTime, burstMode and stepNumber. Missing
            // fields read as 0 through optInt.
            macroIndex = jsonObject.optInt("macroIndex");
            cycleTime = jsonObject.optInt("cycleTime");
            burstMode = jsonObject.optInt("burstModel");
            stepNumber = jsonObject.optInt("stepNumber");
            JSONArray macroDataArray = jsonObject.optJSONArray("macroData");
            Map<String, List<MacroBornInfo>> map = new LinkedHashMap<>();
            for (int i = 0; i < macroDataArray.length(); i++) {
                int stepTime = macroDataArray.optJSONObject(i).optInt("stepTime");
                JSONArray stepStateListArray = macroDataArray.optJSONObject(i).optJSONArray("stepStateList");
                List<MacroBornInfo> dataList = jsonArrayToList(stepStateListArray);
                // The loop index is appended so that steps sharing a stepTime stay distinct.
                // Example: stepTime 120 at i=3 gives "120chirp3". The LinkedHashMap keeps device
                // step order.
                map.put(stepTime + "chirp" + i, dataList);
            }
            return map;
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(map -> {
            hideLoading();
            // Every column is replaced by the device's steps, so unsaved edits are discarded.
            macroLayout.removeAllViews();
            for (Map.Entry<String, List<MacroBornInfo>> entry : map.entrySet()) {
                String key = entry.getKey();
                int i = key.indexOf("chirp");
                // Recovers the step time from the text before "chirp". Example: "120chirp3" → 120.
                Integer time = Integer.valueOf(key.substring(0, i));
                macroLayout.addItemByManual(time, entry.getValue());
            }
            // Posted so the scroll uses the width after the new columns have been laid out. The
            // view then shows the last step.
            macroLayout.post(() -> hScrollView.smoothScrollTo(macroLayout.getWidth(), 0));
        });
        compositeDisposable.add(deviceMacroDisposable);

        Disposable writeDevDisposable = Across.get().toFlow().filter(carry -> {
            String separate = carry.getSeparate();
            return "write_device_macro_data_result_action".equals(separate);
        }).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            hideLoading();
            int type = carry.getEvent().getType();
            // Only result type 8 is treated as a finished write. It shows a toast and re-reads
            // everything from the device. Any other type just hides the loading indicator.
            if (type == 8) {
                showToast(mActivity.getString(R.string.write_finish));
                showLoading();
                GamepadBleL735.get().readDevSupportMacroList();
            }
        });
        compositeDisposable.add(writeDevDisposable);

        showLoading();
        GamepadBleL735.get().readDevSupportMacroList();
        // Feature flags come from the connected device's JSON. Any exception here, including
        // unparsable JSON, is printed and skipped, so the screen still loads without the step
        // list.
        try {
            EssentialInfo essentialInfo = GamepadBleL735.get().getInfo();
            String featureJson = essentialInfo.getFeatureJson();
            JSONObject jsonObject = new JSONObject(featureJson);
            int isSupportMacroStepExpansion = jsonObject.optInt("isSupportMacroStepExpansion", 0);
            if (isSupportMacroStepExpansion == 1) {
                // When step expansion is supported, the step list is requested 800 ms later, after
                // the key-list request that was sent just before.
                new Handler().postDelayed(() -> {
                    GamepadBleL735.get().readDevSupportStepList();
                }, 800);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns one live button report into a flat list that doubleCombination consumes from the
     * front. It contains twelve (status, keyCode) pairs for the d-pad and buttons, then [status,
     * 18, LX, LY, rawLX, rawLY], then [status, 19, rawRX, rawRY]. Missing fields read as 0.
     */
    private ArrayList<Integer> parseKeyEvent(String keyCodeJsonItem) throws Exception {
        ArrayList<Integer> keyCodeList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(keyCodeJsonItem);
        int keyValue = jsonObject.optInt("keyValue");
        // d-pad bits in keyValue: bit 0 up, bit 1 right, bit 2 down, bit 3 left. Bits 4 to 7
        // become key codes 1 to 4. Example: keyValue 0x11 sets up and code 1.
        int up = keyValue & 0x01;
        int right = (keyValue >> 1) & 0x01;
        int left = (keyValue >> 3) & 0x01;
        int down = (keyValue >> 2) & 0x01;
        // The pairs are emitted as down 13, up 14, right 15, left 16. doubleCombination applies
        // them in this order, so the later pressed direction wins.
        if (down == 1) {
            keyCodeList.add(1);
            keyCodeList.add(13);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(13);
        }
        if (up == 1) {
            keyCodeList.add(1);
            keyCodeList.add(14);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(14);
        }
        if (right == 1) {
            keyCodeList.add(1);
            keyCodeList.add(15);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(15);
        }
        if (left == 1) {
            keyCodeList.add(1);
            keyCodeList.add(16);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(16);
        }
        int aKey = (keyValue >> 4) & 0x01;
        if (aKey == 1) {
            keyCodeList.add(1);
            keyCodeList.add(1);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(1);
        }
        int bKey = (keyValue >> 5) & 0x01;
        if (bKey == 1) {
            keyCodeList.add(1);
            keyCodeList.add(2);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(2);
        }
        int xKey = (keyValue >> 6) & 0x01;
        if (xKey == 1) {
            keyCodeList.add(1);
            keyCodeList.add(3);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(3);
        }
        int yKey = (keyValue >> 7) & 0x01;
        if (yKey == 1) {
            keyCodeList.add(1);
            keyCodeList.add(4);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(4);
        }
        // key2Value bits 0 to 7 map to key codes 5, 6, 93, 94, 11, 12, 7 and 8 in that order.
        int key2Value = jsonObject.optInt("key2Value");
        int l1 = key2Value & 0x01;
        if (l1 == 1) {
            keyCodeList.add(1);
            keyCodeList.add(5);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(5);
        }
        int r1 = (key2Value >> 1) & 0x01;
        if (r1 == 1) {
            keyCodeList.add(1);
            keyCodeList.add(6);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(6);
        }
        int minus = (key2Value >> 2) & 0x01;
        if (minus == 1) {
            keyCodeList.add(1);
            keyCodeList.add(93);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(93);
        }
        int plus = (key2Value >> 3) & 0x01;
        if (plus == 1) {
            keyCodeList.add(1);
            keyCodeList.add(94);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(94);
        }
        int l3 = (key2Value >> 4) & 0x01;
        if (l3 == 1) {
            keyCodeList.add(1);
            keyCodeList.add(11);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(11);
        }
        int r3 = (key2Value >> 5) & 0x01;
        if (r3 == 1) {
            keyCodeList.add(1);
            keyCodeList.add(12);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(12);
        }
        int l2 = (key2Value >> 6) & 0x01;
        if (l2 == 1) {
            keyCodeList.add(1);
            keyCodeList.add(7);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(7);
        }
        int r2 = (key2Value >> 7) & 0x01;
        if (r2 == 1) {
            keyCodeList.add(1);
            keyCodeList.add(8);
        } else {
            keyCodeList.add(0);
            keyCodeList.add(8);
        }
        int LXValue = jsonObject.optInt("LXValue");
        int LYValue = jsonObject.optInt("LYValue");
        // An axis counts as centred at 127, 128 or 129. The stick status is 1 as soon as either
        // axis leaves that band. Example: LX 128 with LY 200 gives status 1.
        boolean lxCentred = LXValue == 128 || LXValue == 127 || LXValue == 129;
        boolean lyCentred = (LYValue == 128 || LYValue == 127 || LYValue == 129);
        if (lxCentred && lyCentred) {
            keyCodeList.add(0);
        } else {
            keyCodeList.add(1);
        }
        // doubleCombination reads the left stick's position from the filtered LX and LY at offsets
        // 2 and 3. The raw values that follow are consumed but not read.
        keyCodeList.add(18);
        keyCodeList.add(LXValue);
        keyCodeList.add(LYValue);
        int rawLXValue = jsonObject.optInt("Raw_LXValue");
        int rawLYValue = jsonObject.optInt("Raw_LYValue");
        keyCodeList.add(rawLXValue);
        keyCodeList.add(rawLYValue);

        int RXValue = jsonObject.optInt("RXValue");
        int RYValue = jsonObject.optInt("RYValue");
        boolean rxCentred = RXValue == 128 || RXValue == 127 || RXValue == 129;
        boolean ryCentred = (RYValue == 128 || RYValue == 127 || RYValue == 129);
        if (rxCentred && ryCentred) {
            keyCodeList.add(0);
        } else {
            keyCodeList.add(1);
        }
        // The right stick group carries only raw coordinates, so its direction is taken from
        // Raw_RXValue and Raw_RYValue.
        keyCodeList.add(19);
        int rawRXValue = jsonObject.optInt("Raw_RXValue");
        int rawRYValue = jsonObject.optInt("Raw_RYValue");

        keyCodeList.add(rawRXValue);
        keyCodeList.add(rawRYValue);
        return keyCodeList;
    }

    private void startMacro() {
        // Reuse restarts at column 0 for each recording. Test level 1 is requested before
        // subscribing to the live button events, and stopMacro sends level 2.
        addFlag = 0;
        GamepadBleL735.get().enterDevTestLevelModel(1);
        macroLayout.start();
        keyButtonDisposable = Across.get().toFlow()
                .filter(new Predicate<Carry>() {
                    @Override
                    public boolean test(Carry carry) throws Throwable {
                        String separate = carry.getSeparate();
                        return "receive_device_button_keys_own_action".equals(separate);
                    }
                })
                .map(new Function<Carry, ArrayList<Integer>>() {
                    @Override
                    public ArrayList<Integer> apply(Carry carry) throws Throwable {
                        String keyCodeJsonItem = carry.getEvent().getText();
                        ArrayList<Integer> keyCodeList = parseKeyEvent(keyCodeJsonItem);
                        return keyCodeList;
                    }
                })
                .map(new Function<ArrayList<Integer>, List<MacroBornInfo>>() {
                    @Override
                    public List<MacroBornInfo> apply(ArrayList<Integer> keyCodeList) throws Throwable {
                        // Each event starts from an empty template of rows supplied by the layout.
                        // doubleCombination then marks the pressed rows in it, and the handled
                        // flags are cleared so they describe only this event.
                        dataTemporary = macroLayout.empty();

                        handledSpecialKey = false;
                        handledStickDirection = false;
                        handledDirectKey = false;
                        handledStickCombo = false;
                        doubleCombination(keyCodeList);
                        // An event in which only a stick group was handled, with no button, d-pad
                        // or stick direction, becomes an empty list. The subscriber then ignores
                        // it.
                        if (handledStickCombo && !handledDirectKey && !handledStickDirection && !handledSpecialKey) {
                            dataTemporary = new ArrayList<>();
                        }
                        return dataTemporary;
                    }
                })
                .throttleFirst(80, TimeUnit.MILLISECONDS)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Consumer<List<MacroBornInfo>>() {
                    // Events reach here after throttleFirst. Only the first event in each 80 ms
                    // window becomes a step, although every event is parsed and folded before the
                    // throttle.
                    @Override
                    public void accept(List<MacroBornInfo> list) throws Throwable {
                        // An empty list is an event that was filtered out above, so it adds no
                        // step.
                        if (list.isEmpty()) {
                            return;
                        }
                        int childCount = macroLayout.getChildCount();
                        // At most 32 columns are recorded. Reaching the cap unchecks the checkbox,
                        // whose listener stops recording and re-enables the buttons.
                        if (childCount >= 32) {
                            take.setChecked(false);
                            return;
                        }
                        // The first five steps fill the existing columns 0 to 4 in place, so the
                        // layout must already hold at least five children. Only the new column is
                        // started; the earlier ones are stopped.
                        if (addFlag <= 4) {
                            MacroListView macroListView = (MacroListView) macroLayout.getChildAt(addFlag);
                            macroListView.setListData(list);
                            macroListView.start();
                            for (int i = 0; i < addFlag; i++) {
                                MacroListView listView = (MacroListView) macroLayout.getChildAt(i);
                                listView.stop();
                            }
                            addFlag++;
                        } else {
                            // From the sixth step on, a column is appended, and all columns before
                            // it are stopped. The scroll is posted so that it runs after the new
                            // column has been measured.
                            MacroListView macroListView = macroLayout.addItemByRecord(list);
                            macroListView.start();
                            for (int i = 0; i < childCount; i++) {
                                MacroListView listView = (MacroListView) macroLayout.getChildAt(i);
                                listView.stop();
                            }
                            macroLayout.post(() -> {
                                hScrollView.smoothScrollTo(macroLayout.getWidth(), 0);
                            });
                        }
                    }
                });
    }

    private void stopMacro() {
        // Requires a prior startMacro, because keyButtonDisposable is dereferenced without a
        // check. All columns are stopped, and the device is returned from test mode with level 2.
        keyButtonDisposable.dispose();
        int childCount = macroLayout.getChildCount();
        for (int i = 0; i < childCount; i++) {
            MacroListView macroListView = (MacroListView) macroLayout.getChildAt(i);
            macroListView.stop();
        }
        GamepadBleL735.get().enterDevTestLevelModel(2);
    }

    // 判断方向函数（判断方向）
    public static int getDirection(List<Integer> buttons) {
        // Input order is up, down, left, right. The result counts clockwise from up: 1 up, 2
        // up-right, 3 right, 4 down-right, 5 down, 6 down-left, 7 left, 8 up-left, 0 none.
        // Diagonals are tested first, so up plus left gives 8.
        boolean up = buttons.get(0) == 1;
        boolean down = buttons.get(1) == 1;
        boolean left = buttons.get(2) == 1;
        boolean right = buttons.get(3) == 1;
        if (up && left) return 8; // 上左
        if (up && right) return 2; // 上右
        if (down && left) return 6; // 下左
        if (down && right) return 4; // 下右
        if (up) return 1; // 上
        if (down) return 5; // 下
        if (left) return 7; // 左
        if (right) return 3; // 右
        return 0; // 未按下任何方向键
    }

    public static int getStepDirection(List<Integer> buttons) {
        // Same 1 to 8 numbering, but the input follows the step array's slot order: left, down,
        // right, up. This is the layout that writeMacroStepData writes. Example: [1,1,0,0] → 6.
        boolean left = buttons.get(0) == 1;
        boolean down = buttons.get(1) == 1;
        boolean right = buttons.get(2) == 1;
        boolean up = buttons.get(3) == 1;
        if (left && up) return 8; // 上左
        if (right && up) return 2; // 上右
        if (left && down) return 6; // 下左
        if (down && right) return 4; // 下右
        if (left) return 7; // 左
        if (down) return 5; // 下
        if (right) return 3; // 右
        if (up) return 1; // 上
        return 0; // 未按下任何方向键
    }

    private List<MacroBornInfo> jsonArrayToList(JSONArray jsonArray) {
        List<MacroBornInfo> macroBornInfos = new ArrayList<>();
        List<Integer> list = new ArrayList<>();
        // The step array holds 12 button states aligned with macroKeyList[0..11], then d-pad slots
        // 12 to 15, left stick 16 to 19 and right stick 20 to 23. It must have at least 24
        // entries, and macroKeyList must already be set.
        for (int i = 0; i < jsonArray.length(); i++) {
            list.add(jsonArray.optInt(i));
        }
        // Rows are built as 18, 19, d-pad, then the 12 buttons. A zero direction stores status 0
        // and direction 0.
        int leftStickDirection = getStepDirection(list.subList(16, 20));
        if (leftStickDirection > 0) {
            macroBornInfos.add(new MacroBornInfo("18", 1, leftStickDirection));
        } else {
            macroBornInfos.add(new MacroBornInfo("18", 0, 0));
        }
        int rightStickDirection = getStepDirection(list.subList(20, 24));
        if (rightStickDirection > 0) {
            macroBornInfos.add(new MacroBornInfo("19", 1, rightStickDirection));
        } else {
            macroBornInfos.add(new MacroBornInfo("19", 0, 0));
        }

        int dpadDirection = getStepDirection(list.subList(12, 16));
        if (dpadDirection > 0) {
            macroBornInfos.add(new MacroBornInfo("13,14,15,16", 1, dpadDirection));
        } else {
            macroBornInfos.add(new MacroBornInfo("13,14,15,16", 0, 0));
        }

        // Button rows keep the raw slot value as status and have no direction.
        List<Integer> rowStates = list.subList(0, 12);
        List<Integer> rowKeys = macroKeyList.subList(0, 12);
        for (int i = 0; i < rowKeys.size(); i++) {
            int key = rowKeys.get(i);
            int status = rowStates.get(i);
            macroBornInfos.add(new MacroBornInfo(String.valueOf(key), status, 0));
        }
        return macroBornInfos;
    }

    /**
     * Per-event markers that doubleCombination sets and the recording pipeline reads. They are
     * instance fields, so only one event may be folded at a time.
     */
    boolean handledSpecialKey = false;
    boolean handledStickDirection = false;
    boolean handledDirectKey = false;
    boolean handledStickCombo = false;

    /**
     * Consumes the parsed key list from the front, one group per call, and writes each group into
     * the matching rows of dataTemporary. It then recurses on what is left, so there is one call
     * per group.
     */
    private void doubleCombination(ArrayList<Integer> allChildData) {
        if (allChildData.isEmpty()) {
            return;
        }
        // Every group starts with [status, keyCode]. The key code decides the size of the group
        // and which rows are changed.
        int keyCodeValue = allChildData.get(1);
        int value = allChildData.get(0);
        // Codes 7 and 8 set rows "7" or "8" to the status and advance four entries, not two.
        if (keyCodeValue == 7 || keyCodeValue == 8) {
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if (String.valueOf(keyCodeValue).equals(key)) {
                    dataTemporary.get(i).setStatus(value);
                }
            }
            if (allChildData.size() > 4) {
                allChildData.subList(0, 4).clear();
            } else {
                allChildData.clear();
            }
            handledSpecialKey = true;
        } else if (keyCodeValue == 18 || keyCodeValue == 19) {
            handledStickCombo = true;
            // The stick position is split into thirds at 85 and 170 on each axis, where a small y
            // means up. Example: x=200, y=40 → direction 2 with status 1. The centre cell
            // (85,170]×(85,170] matches no direction.
            int x = allChildData.get(2);
            int y = allChildData.get(3);
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if (String.valueOf(keyCodeValue).equals(key)) {
                    //按摇杆坐标区域划分为 8 个方向
                    if (x > 85 && x <= 170 && y <= 85) {
                        dataTemporary.get(i).setDirection(1);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x > 170 && x <= 255 && y <= 85) {
                        dataTemporary.get(i).setDirection(2);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x > 170 && x <= 255 && y > 85 && y <= 170) {
                        dataTemporary.get(i).setDirection(3);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x > 170 && x <= 255 && y > 170 && y <= 255) {
                        dataTemporary.get(i).setDirection(4);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x > 85 && x <= 170 && y > 170 && y <= 255) {
                        dataTemporary.get(i).setDirection(5);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x <= 85 && y > 170 && y <= 255) {
                        dataTemporary.get(i).setDirection(6);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x <= 85 && y > 85 && y <= 170) {
                        dataTemporary.get(i).setDirection(7);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    if (x <= 85 && y <= 85) {
                        dataTemporary.get(i).setDirection(8);
                        dataTemporary.get(i).setStatus(1);
                        handledStickDirection = true;
                    }
                    // A stick resting exactly at 128,128 still counts as a handled direction, even
                    // though no row is changed.
                    if (x == 128 && y == 128) {
                        handledStickDirection = true;
                    }
                }
            }
            // A stick group is six entries long. The right stick group has only four entries and
            // comes last, so the list is simply cleared.
            if (allChildData.size() > 6) {
                allChildData.subList(0, 6).clear();
            } else {
                allChildData.clear();
            }
        } else if (keyCodeValue == 13 && value == 1) {
            // A pressed d-pad pair sets the combined d-pad row: 13 → 5 down, 14 → 1 up, 15 → 3
            // right, 16 → 7 left. A released d-pad pair falls through to the generic branch below.
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if ("13,14,15,16".equals(key)) {
                    dataTemporary.get(i).setStatus(1);
                    dataTemporary.get(i).setDirection(5);
                }
            }
            if (allChildData.size() > 2) {
                allChildData.subList(0, 2).clear();
            } else {
                allChildData.clear();
            }
            handledDirectKey = true;

        } else if (keyCodeValue == 14 && value == 1) {
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if ("13,14,15,16".equals(key)) {
                    dataTemporary.get(i).setStatus(1);
                    dataTemporary.get(i).setDirection(1);
                }
            }
            if (allChildData.size() > 2) {
                allChildData.subList(0, 2).clear();
            } else {
                allChildData.clear();
            }
            handledDirectKey = true;
        } else if (keyCodeValue == 15 && value == 1) {
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if ("13,14,15,16".equals(key)) {
                    dataTemporary.get(i).setStatus(1);
                    dataTemporary.get(i).setDirection(3);
                }
            }
            if (allChildData.size() > 2) {
                allChildData.subList(0, 2).clear();
            } else {
                allChildData.clear();
            }
            handledDirectKey = true;
        } else if (keyCodeValue == 16 && value == 1) {
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if ("13,14,15,16".equals(key)) {
                    dataTemporary.get(i).setStatus(1);
                    dataTemporary.get(i).setDirection(7);
                }
            }
            if (allChildData.size() > 2) {
                allChildData.subList(0, 2).clear();
            } else {
                allChildData.clear();
            }
            handledDirectKey = true;
        } else {
            // All other pairs set the status of the row whose key equals the code. A code with no
            // matching row changes nothing but still counts as a handled key.
            for (int i = 0; i < dataTemporary.size(); i++) {
                String key = dataTemporary.get(i).getKey();
                if (String.valueOf(keyCodeValue).equals(key)) {
                    dataTemporary.get(i).setStatus(value);
                }
            }
            if (allChildData.size() > 2) {
                allChildData.subList(0, 2).clear();
            } else {
                allChildData.clear();
            }
            handledDirectKey = true;
        }
        // Stops when every group has been consumed. An empty list also returns at the top, which
        // ends the recursion.
        if (!allChildData.isEmpty()) {
            doubleCombination(allChildData);
        }
    }

    /**
     * Encodes every column in order into a state array, with "stepTime" taken from the column
     * header, and sends the whole macro. The write result arrives later through the
     * write_device_macro_data_result_action subscription, which hides loading.
     */
    private void writeMacroStepData() {
        try {
            showLoading();
            JSONObject allData = new JSONObject();
            JSONArray jsonArray = new JSONArray();
            int childCount = macroLayout.getChildCount();
            // With no columns, a step-less payload is sent instead of an empty "macroData".
            if (childCount == 0) {
                writeNullMacro();
                return;
            }
            for (int i = 0; i < childCount; i++) {
                MacroListView macroListView = (MacroListView) macroLayout.getChildAt(i);
                int headTime = macroListView.getHeadTime();
                // The array length is the number of reported keys. The stick slots go up to index
                // 23, so the key list must hold at least 24 entries. Unpressed rows leave their
                // slots at 0.
                int[] bodyData = new int[macroKeyList.size()];
                Arrays.fill(bodyData, 0);
                List<MacroBornInfo> data = macroListView.getBornAdapter().getData();
                for (int index = 0; index < data.size(); index++) {
                    int status = data.get(index).getStatus();
                    int direction = data.get(index).getDirection();
                    String key = data.get(index).getKey();

                    // Stick direction → slots (left, down, right, up) at 16 to 19, or at 20 to 23
                    // for stick 19. This is the inverse of getStepDirection. Example: direction 4
                    // → 0,1,1,0.
                    if (key.equals("18")) {
                        if (status == 1) {
                            if (direction == 1) { //上
                                bodyData[16] = 0;
                                bodyData[17] = 0;
                                bodyData[18] = 0;
                                bodyData[19] = 1;
                            } else if (direction == 2) { //上右
                                bodyData[16] = 0;
                                bodyData[17] = 0;
                                bodyData[18] = 1;
                                bodyData[19] = 1;
                            } else if (direction == 3) { //右
                                bodyData[16] = 0;
                                bodyData[17] = 0;
                                bodyData[18] = 1;
                                bodyData[19] = 0;
                            } else if (direction == 4) { //右下
                                bodyData[16] = 0;
                                bodyData[17] = 1;
                                bodyData[18] = 1;
                                bodyData[19] = 0;
                            } else if (direction == 5) { //下
                                bodyData[16] = 0;
                                bodyData[17] = 1;
                                bodyData[18] = 0;
                                bodyData[19] = 0;
                            } else if (direction == 6) { //左下
                                bodyData[16] = 1;
                                bodyData[17] = 1;
                                bodyData[18] = 0;
                                bodyData[19] = 0;
                            } else if (direction == 7) { //左
                                bodyData[16] = 1;
                                bodyData[17] = 0;
                                bodyData[18] = 0;
                                bodyData[19] = 0;
                            } else if (direction == 8) { //左上
                                bodyData[16] = 1;
                                bodyData[17] = 0;
                                bodyData[18] = 0;
                                bodyData[19] = 1;
                            }
                        }
                    } else if (key.equals("19")) {
                        if (status == 1) {
                            if (direction == 1) { //上
                                bodyData[20] = 0;
                                bodyData[21] = 0;
                                bodyData[22] = 0;
                                bodyData[23] = 1;
                            } else if (direction == 2) { //上右
                                bodyData[20] = 0;
                                bodyData[21] = 0;
                                bodyData[22] = 1;
                                bodyData[23] = 1;
                            } else if (direction == 3) { //右
                                bodyData[20] = 0;
                                bodyData[21] = 0;
                                bodyData[22] = 1;
                                bodyData[23] = 0;
                            } else if (direction == 4) { //右下
                                bodyData[20] = 0;
                                bodyData[21] = 1;
                                bodyData[22] = 1;
                                bodyData[23] = 0;
                            } else if (direction == 5) { //下
                                bodyData[20] = 0;
                                bodyData[21] = 1;
                                bodyData[22] = 0;
                                bodyData[23] = 0;
                            } else if (direction == 6) { //左下
                                bodyData[20] = 1;
                                bodyData[21] = 1;
                                bodyData[22] = 0;
                                bodyData[23] = 0;
                            } else if (direction == 7) { //左
                                bodyData[20] = 1;
                                bodyData[21] = 0;
                                bodyData[22] = 0;
                                bodyData[23] = 0;
                            } else if (direction == 8) { //左上
                                bodyData[20] = 1;
                                bodyData[21] = 0;
                                bodyData[22] = 0;
                                bodyData[23] = 1;
                            }
                        }
                    } else if (key.equals("13,14,15,16")) {
                        // The d-pad is encoded only for the four main directions. Any other
                        // direction leaves slots 12 to 15 at 0.
                        if (status == 1) {
                            if (direction == 5) { //下
                                bodyData[12] = 0;
                                bodyData[13] = 1;
                                bodyData[14] = 0;
                                bodyData[15] = 0;
                            } else if (direction == 1) { //上
                                bodyData[12] = 0;
                                bodyData[13] = 0;
                                bodyData[14] = 0;
                                bodyData[15] = 1;
                            } else if (direction == 3) { //右
                                bodyData[12] = 0;
                                bodyData[13] = 0;
                                bodyData[14] = 1;
                                bodyData[15] = 0;
                            } else if (direction == 7) { //左
                                bodyData[12] = 1;
                                bodyData[13] = 0;
                                bodyData[14] = 0;
                                bodyData[15] = 0;
                            }
                        }
                    } else {
                        // A button row is written at its key's position in macroKeyList. Example:
                        // key "5" at index 4 sets slot 4. A key that cannot be parsed as an
                        // integer throws, and the catch below hides loading.
                        int keyIndex = macroKeyList.indexOf(Integer.valueOf(key));
                        if (status == 1 && keyIndex != -1) {
                            bodyData[keyIndex] = 1;
                        }
                    }
                }

                JSONObject jsonObject = new JSONObject();
                jsonObject.put("stepStateList", intArrayToJson(bodyData));
                jsonObject.put("stepTime", headTime);
                jsonArray.put(jsonObject);
            }
            allData.put("macroData", jsonArray);
            allData.put("macroIndex", macroIndex);
            // A cycle time of 0 or less, which includes a value never read from the device, is
            // sent as 100.
            if(cycleTime <=0){
                cycleTime = 100;
            }
            allData.put("cycleTime", cycleTime);
            // burstModel is always sent as 1, whatever was read. stepNumber is the number of steps
            // actually encoded.
            allData.put("burstModel", 1);
            allData.put("stepNumber", jsonArray.length());
            GamepadBleL735.get().writeDevMacroData(allData.toString());
        } catch (Exception e) {
            e.printStackTrace();
            hideLoading();
        }

    }

    /**
     * Copies the ints into a JSONArray in index order, so slot i becomes element i.
     */
    private JSONArray intArrayToJson(int[] array) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int value : array) {
            jsonArray.put(value);
        }
        return jsonArray;
    }

    /**
     * Sends only macroIndex with stepNumber 0 and no "macroData". The loading indicator stays up
     * until the write result event arrives.
     */
    private void writeNullMacro() {
        JSONObject allData = new JSONObject();
        try {
            allData.put("macroIndex", macroIndex);
            allData.put("stepNumber", 0);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        GamepadBleL735.get().writeDevMacroData(allData.toString());
    }
}
