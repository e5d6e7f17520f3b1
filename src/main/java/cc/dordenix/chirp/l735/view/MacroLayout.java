/*
 * Holds a horizontal strip of MacroListView columns that form an editable macro timeline. Every
 * column gets the same pixel sizes, read once in init. Each also gets a callback that inserts a
 * fresh default column when that column's header dialog asks to add one. Default contents come
 * from empty(), which reads the list given to setMacroKeyList, so that list must be set before
 * start() or any add request. start() resets the strip to five default columns.
 */
package cc.dordenix.chirp.l735.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.l735.entity.MacroBornInfo;

import java.util.ArrayList;
import java.util.List;

public class MacroLayout extends LinearLayout {
    public MacroLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MacroLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public MacroLayout(Context context) {
        super(context);
        init(context);
    }

    Context context;
    /**
     * Column width, then header tile width and height, shared by every column built here.
     */
    int headWidth;
    int itemWidth;
    int itemHeight;
    ArrayList<Integer> macroKeyList;

    private void init(Context context) {
        this.context = context;
        this.setOrientation(LinearLayout.HORIZONTAL);
        headWidth = getResources().getDimensionPixelSize(R.dimen._66dp);
        itemWidth = getResources().getDimensionPixelSize(R.dimen._56dp);
        itemHeight = getResources().getDimensionPixelSize(R.dimen._46dp);
    }

    public void setMacroKeyList(ArrayList<Integer> macroKeyList) {
        this.macroKeyList = macroKeyList;
    }

    /**
     * Inserts at keyIndex instead of appending. MacroListView passes its own child index plus one,
     * so clicking add on the column at index 2 places the new column at index 3, carrying the time
     * chosen in that dialog.
     */
    private void addItemByManual(List<MacroBornInfo> macros, int time, int keyIndex) {
        MacroListView listView = new MacroListView(context,
                MacroLayout.this, headWidth, itemWidth, itemHeight,
                (columnIndex, columnTime) -> addItemByManual(empty(), columnTime, columnIndex));
        listView.setListData(macros);
        listView.setHeadTime(time);
        LayoutParams params = new LayoutParams(headWidth, LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        addView(listView, keyIndex);
    }

    /**
     * Unlike the manual variants, appends without setting a head time and returns the new column
     * to the caller.
     */
    public MacroListView addItemByRecord(List<MacroBornInfo> macros) {
        MacroListView listView = new MacroListView(context,
                MacroLayout.this, headWidth, itemWidth, itemHeight,
                (columnIndex, columnTime) -> addItemByManual(empty(), columnTime, columnIndex));
        listView.setListData(macros);
        LayoutParams params = new LayoutParams(headWidth, LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        addView(listView);
        return listView;
    }

    public void addItemByManual(int headTime, List<MacroBornInfo> manual) {
        MacroListView listView = new MacroListView(context,
                MacroLayout.this, headWidth, itemWidth, itemHeight,
                (columnIndex, columnTime) -> addItemByManual(empty(), columnTime, columnIndex));
        listView.setListData(manual);
        listView.setHeadTime(headTime);
        LayoutParams params = new LayoutParams(headWidth, LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        addView(listView);
    }

    /**
     * Builds 15 entries, all with zeros for both numeric arguments: three fixed key strings
     * followed by the first 12 values of macroKeyList. That list must hold at least 12 items, or
     * subList throws.
     */
    public List<MacroBornInfo> empty() {
        List<MacroBornInfo> macros = new ArrayList<>();
        macros.add(new MacroBornInfo("18", 0, 0));
        macros.add(new MacroBornInfo("19", 0, 0));
        macros.add(new MacroBornInfo("13,14,15,16", 0, 0));

        List<Integer> countList = macroKeyList.subList(0, 12);
        for (int i = 0; i < countList.size(); i++) {
            int num = countList.get(i);
            macros.add(new MacroBornInfo(String.valueOf(num), 0, 0));
        }

        System.out.print(macros);

        return macros;
    }

    public void addItemByRecord2() {
        MacroListView listView = new MacroListView(context,
                MacroLayout.this, headWidth, itemWidth, itemHeight,
                (columnIndex, columnTime) -> addItemByManual(empty(), columnTime, columnIndex));
        listView.setListData(empty());
        // Default columns start at 20, which MacroListView shows as "20ms".
        listView.setHeadTime(20);
        LayoutParams params = new LayoutParams(headWidth, LayoutParams.MATCH_PARENT);
        listView.setLayoutParams(params);
        addView(listView);
    }

    public void start() {
        removeAllViews();
        addItemByRecord2();
        addItemByRecord2();
        addItemByRecord2();
        addItemByRecord2();
        addItemByRecord2();
    }
}
