/*
 * Shows a key picker: setData paints the title line, fills a grid with sixteen key entries (icon,
 * checked flag, key value), keeps at most one entry checked as the user taps, and on confirm
 * passes the checked entry's key value to the registered ClickBack before dismissing. Cancel
 * closes the dialog without any callback. The callback must be set with setClickBack before
 * confirm is pressed, since confirm reads the field at that moment.
 */
package cc.dordenix.chirp.l735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.l735.adapter.DialogSelectKeysAdapter;
import cc.dordenix.chirp.l735.entity.DialogSelectKeysEntity;
import cc.dordenix.chirp.util.FastClick;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明: 选择按键弹窗
 */
public class SelectKeysDialog extends BaseAlert {


    /**
     * Receiver for the confirmed choice; clickText gets the key value stored in the checked entry,
     * not its grid position.
     */
    public interface ClickBack {

        /**
         * 回传选中按键的键值
         */
        void clickText(int keyValue);
    }

    ClickBack clickBack;

    public void setClickBack(ClickBack clickBack) {
        this.clickBack = clickBack;
    }

    public SelectKeysDialog(Context context) {
        super(context);
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_select_keys;
    }

    @Override
    public void setData() {
        // Three-stop left-to-right gradient whose two ends share one color, so the middle color of
        // the title line stands out from its edges.
        Resources resources = mContext.getResources();
        int[] lineColors = new int[3];
        GradientDrawable lineDrawable = new GradientDrawable();
        lineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        lineDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        lineColors[0] = resources.getColor(R.color.color_11122C);
        lineColors[1] = resources.getColor(R.color.color_7EFFF9);
        lineColors[2] = resources.getColor(R.color.color_11122C);
        lineDrawable.setColors(lineColors);
        findViewById(R.id.dialog_title_line).setBackground(lineDrawable);
        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                cancel();
            }
        });

        // Grid position equals list index, but key values are not in index order: position 8 holds
        // 13 and position 12 holds 11, so callers must use the stored value rather than the
        // position.
        List<DialogSelectKeysEntity> list = new ArrayList<>();
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_a_icon, false, 1));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_b_icon, false, 2));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_x_icon, false, 3));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_y_icon, false, 4));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_l1_icon, false, 5));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_r1_icon, false, 6));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_l2_icon, false, 7));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_r2_icon, false, 8));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_bottom_icon, false, 13));
        list.add(new DialogSelectKeysEntity(R.mipmap.mk_top_icon, false, 14));
        list.add(new DialogSelectKeysEntity(R.mipmap.mkl_right_icon, false, 15));
        list.add(new DialogSelectKeysEntity(R.mipmap.mkl_left_icon, false, 16));
        list.add(new DialogSelectKeysEntity(R.mipmap.mkl_l3_icon, false, 11));
        list.add(new DialogSelectKeysEntity(R.mipmap.mkl_r3_icon, false, 12));
        list.add(new DialogSelectKeysEntity(R.mipmap.mkl_jian_icon, false, 93));
        list.add(new DialogSelectKeysEntity(R.mipmap.mkl_add_icon, false, 94));
        GridView gridView = findViewById(R.id.keys_list);
        DialogSelectKeysAdapter adapter = new DialogSelectKeysAdapter(mContext, list);
        gridView.setAdapter(adapter);
        // Checks the tapped entry and clears every other one; tapping an already checked entry
        // keeps it checked, so a choice can be changed but not undone. notifyDataSetChanged
        // redraws the grid with the new flags.
        gridView.setOnItemClickListener((parent, view, position, id) -> {
            for (int i = 0; i < list.size(); i++) {
                DialogSelectKeysEntity temp = list.get(i);
                if (i == position) {
                    if (!temp.isChecked())
                        temp.setChecked(true);
                } else {
                    temp.setChecked(false);
                }
            }
            adapter.notifyDataSetChanged();
        });

        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // Scans for checked entries; with none checked, or no callback set, it only
                // dismisses. The tap handler leaves at most one entry checked, so clickText runs
                // at most once per confirm.
                for (int i = 0; i < list.size(); i++) {
                    DialogSelectKeysEntity temp = list.get(i);
                    if (temp.isChecked() && clickBack != null) {
                        clickBack.clickText(temp.getTypicalValue());
                    }
                }
                dismiss();
            }
        });


    }
}
