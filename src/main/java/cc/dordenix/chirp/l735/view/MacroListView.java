/*
 * Builds one column of the macro timeline: a ListView whose header shows an index and a duration,
 * with rows from a MacroBornAdapter. Clicking the header opens a dialog that can remove this
 * column from its strip, ask the strip through the callback to insert a column after it, or change
 * the duration. Clicking one of the first three rows opens a direction dialog, and a later row
 * toggles its status between 0 and 1. start and stop run and halt a 20 ms counter that updates the
 * duration and tints the header.
 */
package cc.dordenix.chirp.l735.view;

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
import cc.dordenix.chirp.l735.adapter.MacroBornAdapter;
import cc.dordenix.chirp.l735.dialog.MacroCycleDialog;
import cc.dordenix.chirp.l735.dialog.MacroSequenceDialog;
import cc.dordenix.chirp.l735.entity.MacroBornInfo;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.disposables.Disposable;

import java.text.DecimalFormat;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class MacroListView extends ListView implements AdapterView.OnItemClickListener {
    private LinearLayout centerLayout;
    private Context context;

    private TextView indexText;
    private TextView timeText;

    private MacroBornAdapter bornAdapter;
    private CallBack2<Integer, Integer> callBack;

    private int time;
    private Disposable disposable;
    private int highlightColor;

    public MacroListView(Context mContext, LinearLayout mCenterLayout, int headWidth, int itemWidth, int itemHeight, CallBack2<Integer, Integer> back) {
        super(mContext);
        setOnItemClickListener(this);
        centerLayout = mCenterLayout;
        context = mContext;
        callBack = back;
        /**
         * 添加 headView item
         */
        indexText = new TextView(context);
        indexText.setTextColor(Color.WHITE);
        indexText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        indexText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._5sp));
        indexText.setGravity(Gravity.CENTER);

        timeText = new TextView(context);
        timeText.setTextColor(Color.WHITE);
        timeText.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen._4sp));
        timeText.setGravity(Gravity.CENTER);
        timeText.setPadding(0, 5, 0, 0);

        LinearLayout headItem = new LinearLayout(context);
        headItem.setOrientation(LinearLayout.VERTICAL);
        headItem.setBackgroundResource(R.mipmap.macro_top_list_item_bg);
        headItem.addView(indexText);
        headItem.addView(timeText);
        headItem.setLayoutParams(new LinearLayout.LayoutParams(itemWidth, itemHeight));
        /**
         * 创建 headView
         */
        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(headWidth, itemHeight);
        header.setGravity(Gravity.CENTER_HORIZONTAL);
        header.setLayoutParams(lp);
        header.addView(headItem);
        // As a header view this becomes position 0 in onItemClick, so adapter data index is
        // position minus 1.
        addHeaderView(header);

        bornAdapter = new MacroBornAdapter(context);
        setAdapter(bornAdapter);

        highlightColor = ContextCompat.getColor(context, R.color.color_7EFFF9);
    }

    public void start() {
        timeText.setTextColor(highlightColor);
        indexText.setTextColor(highlightColor);
        // scan emits its seed 0 first, then adds 20 per tick, so the header reads 0ms, 20ms, 40ms
        // and so on. interval ticks off the main thread, so observeOn comes before the TextViews
        // are touched.
        disposable = Observable.interval(20, TimeUnit.MILLISECONDS)
                .scan(0L, (acc, current) -> acc + 20)
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(aLong -> setHeadTime(aLong.intValue()));
    }

    public void stop() {
        // The counter freezes at its last value, which stays in time for the header dialog.
        if (disposable != null && !disposable.isDisposed()) {
            disposable.dispose();
        }
        timeText.setTextColor(Color.WHITE);
        indexText.setTextColor(Color.WHITE);
    }

    public void setListData(List<MacroBornInfo> macroBornInfos) {
        bornAdapter.setData(macroBornInfos);
        // Makes the containing strip lay out again after the rows change.
        centerLayout.requestLayout();
    }

    public MacroBornAdapter getBornAdapter() {
        return bornAdapter;
    }

    public void setHeadIndex(int index) {
        indexText.setText(String.valueOf(index));
    }

    public void setHeadTime(int num) {
        time = num;
        // Below one second shows whole milliseconds. Otherwise it shows seconds with two decimals
        // in the default locale's format, e.g. 1500 becomes "1.50s" and 20000 becomes "20.00s".
        if (num < 1000) {
            timeText.setText(num + "ms");
        } else {
            DecimalFormat format = new DecimalFormat("#.00");
            timeText.setText(format.format(num / 1000.0) + "s");
        }
    }

    public int getHeadTime() {
        return time;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (position == 0) {
            MacroCycleDialog dialog = new MacroCycleDialog(context);
            dialog.show();
            dialog.setTime(time);
            dialog.setBack((time, action) -> {
                // Action codes from MacroCycleDialog: 1 removes this column (parent is this
                // ListView) from the strip, 2 requests a new column after it, and 4 sets a new
                // duration. Other codes do nothing.
                if (action == 1) {
                    /*删除*/
                    centerLayout.removeView(parent);
                } else if (action == 2) {
                    /*添加*/
                    if (centerLayout.getChildCount() >= 32) {
                        // At 32 columns the strip is full, so nothing is added.
                        Toast.makeText(context, context.getString(R.string.for_two_step_32), Toast.LENGTH_SHORT).show();
                        return;
                    }
                    int index = centerLayout.indexOfChild(parent);
                    if (callBack != null) {
                        // MacroLayout inserts at index + 1, so the new column appears directly
                        // after this one with the time chosen in the dialog.
                        callBack.result((index + 1), Integer.valueOf(time));
                    }
                } else if (action == 4) {
                    /*修改时间*/
                    setHeadTime(Integer.valueOf(time));
                }
            });
        } else {
            // Positions 1 to 3 map to data indexes 0 to 2 and open the direction dialog. Higher
            // positions only flip status, e.g. position 5 toggles data index 4.
            if (position > 3) {
                MacroBornInfo info = bornAdapter.getData().get(position - 1);
                if (info.getStatus() == 0) {
                    info.setStatus(1);
                } else {
                    info.setStatus(0);
                }
                bornAdapter.notifyDataSetChanged();
            } else {
                int index = position - 1;
                MacroSequenceDialog dialog = new MacroSequenceDialog(context);
                dialog.show();
                dialog.setParams(index, centerLayout.indexOfChild(parent));
                dialog.setBack(direction -> {
                    // Choosing a direction also forces status to 1, using the index captured when
                    // the dialog opened.
                    bornAdapter.getData().get(index).setDirection(direction);
                    bornAdapter.getData().get(index).setStatus(1);
                    bornAdapter.notifyDataSetChanged();
                });
            }
        }
    }
}
