/*
 * Lays out macro steps as a horizontal strip of MacroListView columns, each column one time slot
 * with one row per key. setMacroKeyList must be called before empty() or start(), since every
 * default column's rows are built from that key list. start() resets the strip to five default
 * columns. Each column's callback asks this layout to insert a fresh default column at the index
 * and time it reports, which is how columns are added from inside the strip.
 */
package cc.dordenix.chirp.p735.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.p735.entity.MacroBornInfo;

import java.util.ArrayList;
import java.util.List;

public class MacroLayout extends LinearLayout {
    Context context;
    int itemWidth;
    int topItemWidth;
    int headerHeight;
    /**
     * Key codes supplying one row each in empty(); null until setMacroKeyList is called.
     */
    ArrayList<Integer> macroKeyList;

    public MacroLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MacroLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MacroLayout(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        this.context = context;
        setOrientation(LinearLayout.HORIZONTAL);
        itemWidth = getResources().getDimensionPixelSize(R.dimen._66dp);
        topItemWidth = getResources().getDimensionPixelSize(R.dimen._56dp);
        headerHeight = getResources().getDimensionPixelSize(R.dimen._46dp);
    }

    public void setMacroKeyList(ArrayList<Integer> macroKeyList) {
        this.macroKeyList = macroKeyList;
    }

    /**
     * Inserts at index instead of appending, so a column created from another column's callback
     * lands where that column asked.
     */
    private void addItemByManual(List<MacroBornInfo> mSequenceList, int time, int index) {
        MacroListView macroListView = new MacroListView(context, this, itemWidth, topItemWidth, headerHeight, (columnIndex, columnTime) -> {
            addItemByManual(empty(), columnTime, columnIndex);
        });
        macroListView.setListData(mSequenceList);
        macroListView.setHeadTime(time);
        macroListView.setLayoutParams(new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
        addView(macroListView, index);
    }

    /**
     * The new column's head time is never set here, so getHeadTime returns 0 until the caller sets
     * it; the returned view lets the caller drive it.
     */
    public MacroListView addItemByRecord(List<MacroBornInfo> mSequenceList) {
        MacroListView macroListView = new MacroListView(context, this, itemWidth, topItemWidth, headerHeight, (columnIndex, columnTime) -> {
            addItemByManual(empty(), columnTime, columnIndex);
        });
        macroListView.setListData(mSequenceList);
        macroListView.setLayoutParams(new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
        addView(macroListView);
        return macroListView;
    }

    public void addItemByManual(int time, List<MacroBornInfo> mSequenceList) {
        MacroListView macroListView = new MacroListView(context, this, itemWidth, topItemWidth, headerHeight, (columnIndex, columnTime) -> {
            addItemByManual(empty(), columnTime, columnIndex);
        });
        macroListView.setListData(mSequenceList);
        macroListView.setHeadTime(time);
        macroListView.setLayoutParams(new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
        addView(macroListView);
    }

    public List<MacroBornInfo> empty() {
        final List<MacroBornInfo> list = new ArrayList<>();
        // Example: keys 1, 2, 3, 13, 14, 15, 16, 20 give rows 1, 2, 3, 20 here, and the insert
        // below turns them into 1, 2, "13,14,15,16", 3, 20.
        for (int i = 0; i < macroKeyList.size(); i++) {
            int keyCode = macroKeyList.get(i);
            // keys 13-16 are grouped into a single combined entry below
            if (!(keyCode == 13 || keyCode == 14 || keyCode == 15 || keyCode == 16)) {
                list.add(new MacroBornInfo(String.valueOf(keyCode), 0, 0));
            }
        }
        // Needs at least two other keys in the list, or inserting at position 2 throws
        // IndexOutOfBoundsException.
        list.add(2, new MacroBornInfo("13,14,15,16", 0, 0));
        return list;
    }

    public void addItemByRecord2() {
        MacroListView macroListView = new MacroListView(context, this, itemWidth, topItemWidth, headerHeight, (columnIndex, columnTime) -> {
            addItemByManual(empty(), columnTime, columnIndex);
        });
        macroListView.setListData(empty());
        macroListView.setHeadTime(20);
        macroListView.setLayoutParams(new LayoutParams(itemWidth, LayoutParams.MATCH_PARENT));
        addView(macroListView);
    }

    /**
     * Clears every column first, then adds five default columns, each showing 20ms.
     */
    public void start() {
        this.removeAllViews();
        addItemByRecord2();
        addItemByRecord2();
        addItemByRecord2();
        addItemByRecord2();
        addItemByRecord2();
    }
}
