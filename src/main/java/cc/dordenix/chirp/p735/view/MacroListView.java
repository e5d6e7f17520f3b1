/*
 * Draws one macro time slot as a list column: a header cell showing the slot's index and duration,
 * then one row per key from MacroBornAdapter. Tapping the header opens a dialog to delete the
 * column, request a new column next to it through the callback, or change its time. Tapping a key
 * row either flips the row's status or opens a dialog that sets its direction. start() and stop()
 * run and halt a live timer in the header, and centerLayout is the strip that holds this column.
 */
package cc.dordenix.chirp.p735.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.call.CallBack2;
import cc.dordenix.chirp.p735.adapter.MacroBornAdapter;
import cc.dordenix.chirp.p735.dialog.MacroCycleDialog;
import cc.dordenix.chirp.p735.dialog.MacroSequenceDialog;
import cc.dordenix.chirp.p735.entity.MacroBornInfo;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MacroListView extends ListView implements AdapterView.OnItemClickListener {
    private Context context;
    private LinearLayout centerLayout;
    private TextView headIndexView;
    private TextView headTimeView;
    private MacroBornAdapter bornAdapter;
    /**
     * Given the insert position and time when the header dialog asks for a new column.
     */
    private CallBack2<Integer, Integer> callBack;
    /**
     * Last value passed to setHeadTime, in milliseconds; 0 until first set.
     */
    private int time;

    private int color_7EFFF9;

    private Disposable disposable;


    public MacroListView(Context context, LinearLayout centerLayout, int itemWidth, int topItemWidth, int headerHeight, CallBack2<Integer, Integer> callBack) {
        super(context);
        setOnItemClickListener(this);
        this.centerLayout = centerLayout;
        this.context = context;
        this.callBack = callBack;

        headIndexView = new TextView(this.context);
        headIndexView.setTextColor(Color.WHITE);
        headIndexView.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        headIndexView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._5sp));
        headIndexView.setGravity(Gravity.CENTER);

        headTimeView = new TextView(this.context);
        headTimeView.setTextColor(Color.WHITE);
        headTimeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4sp));
        headTimeView.setGravity(Gravity.CENTER);
        headTimeView.setPadding(0, 5, 0, 0);

        LinearLayout topItemLayout = new LinearLayout(this.context);
        topItemLayout.setOrientation(LinearLayout.VERTICAL);
        topItemLayout.setBackgroundResource(R.mipmap.macro_top_list_item_bg);
        topItemLayout.addView(headIndexView);
        topItemLayout.addView(headTimeView);
        topItemLayout.setLayoutParams(new LinearLayout.LayoutParams(topItemWidth, headerHeight));

        LinearLayout headItemLayout = new LinearLayout(this.context);
        headItemLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(itemWidth, headerHeight);
        headItemLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        headItemLayout.setLayoutParams(layoutParams);
        headItemLayout.addView(topItemLayout);
        // As a header view the top cell takes list position 0, so key row n sits at position n + 1
        // and maps to data index position - 1.
        addHeaderView(headItemLayout);

        bornAdapter = new MacroBornAdapter(this.context);
        this.setAdapter(bornAdapter);

        color_7EFFF9 = ContextCompat.getColor(this.context, R.color.color_7EFFF9);
    }


    public void start() {
        headTimeView.setTextColor(color_7EFFF9);
        headIndexView.setTextColor(color_7EFFF9);
        // scan emits its seed 0 immediately and then adds 20 per tick, so the header counts 0ms,
        // 20ms, 40ms and so on by tick count rather than wall-clock time.
        disposable = Observable.interval(20, TimeUnit.MILLISECONDS)
                .scan(0L, (acc, current) -> acc + 20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(
                        aLong -> {
                            setHeadTime(aLong.intValue());
                        }
                );
    }

    public void stop() {
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        headTimeView.setTextColor(Color.WHITE);
        headIndexView.setTextColor(Color.WHITE);
    }

    public void setListData(List<MacroBornInfo> data) {
        bornAdapter.setData(data);
        // Requests a new layout pass on the strip that holds this column, after the row data
        // changed.
        centerLayout.requestLayout();
    }

    public MacroBornAdapter getBornAdapter() {
        return bornAdapter;
    }

    public void setHeadIndex(int index) {
        headIndexView.setText(String.valueOf(index));
    }

    public void setHeadTime(int time) {
        this.time = time;
        // Example: 850 shows "850ms"; 1500 gives 1500 / 1000 = 1.5, formatted by "#.00" as
        // "1.50s", and 1000 shows "1.00s"; the decimal separator follows the default locale.
        if (time < 1000) {
            headTimeView.setText(time + "ms");
        } else {
            @SuppressLint("DefaultLocale") DecimalFormat format = new DecimalFormat("#.00");
            headTimeView.setText(format.format(time / 1000D) + "s");
        }
    }

    public int getHeadTime() {
        return time;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The header tap; the AdapterView passed in is this column, so parent is what gets removed
        // from or located in the strip.
        if (position == 0) {
            MacroCycleDialog macroCycleDialog = new MacroCycleDialog(context);
            macroCycleDialog.show();
            macroCycleDialog.setTime(time);
            macroCycleDialog.setBack((time, action) -> {
                // Action 1 deletes the column, 2 adds a new column after it, 4 sets this column's
                // time; other actions are ignored.
                if (action == 1) {
                    //删除
                    centerLayout.removeView(parent);
                } else if (action == 2) {
                    int count = centerLayout.getChildCount();
                    // Caps the strip at 42 columns, showing a toast instead of adding.
                    if (count >= 42) {
                        Toast.makeText(context, context.getString(R.string.for_two_step), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int index = centerLayout.indexOfChild(parent);
                    if (null != callBack) {
                        // index + 1 places the new column directly after this one, using the time
                        // returned by the dialog.
                        callBack.result(index + 1, Integer.valueOf(time));
                    }
                } else if (action == 4) {
                    setHeadTime(Integer.valueOf(time));
                }
            });
        } else if (position > 3) {
            final int index = position - 1;
            MacroBornInfo macroBornInfo = bornAdapter.getData().get(index);
            if (macroBornInfo.getStatus() == 0) {
                macroBornInfo.setStatus(1);
            } else {
                macroBornInfo.setStatus(0);
            }
            bornAdapter.notifyDataSetChanged();
        } else {
            // Positions 1 to 3, data indices 0 to 2, open the sequence dialog instead; with
            // MacroLayout.empty() index 2 is the combined "13,14,15,16" row.
            final int index = position - 1;
            MacroSequenceDialog macroSequenceDialog = new MacroSequenceDialog(context);
            macroSequenceDialog.show();
            macroSequenceDialog.setParams(index, centerLayout.indexOfChild(parent));
            macroSequenceDialog.setBack(value -> {
                // Choosing a direction also forces the row's status to 1.
                bornAdapter.getData().get(index).setDirection(value);
                bornAdapter.getData().get(index).setStatus(1);
                bornAdapter.notifyDataSetChanged();
            });
        }
    }

}
