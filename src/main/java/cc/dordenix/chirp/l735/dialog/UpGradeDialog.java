/*
 * Shows the upgrade reminder from the dialog_upgrade layout and gives its title line a
 * left-to-right three-color gradient whose two ends share one color.
 */
package cc.dordenix.chirp.l735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.util.FastClick;

/**
 * 说明: 升级提醒弹窗
 */
public class UpGradeDialog extends BaseAlert {


    public UpGradeDialog(Context context) {
        super(context);
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_upgrade;
    }

    @Override
    public void setData() {
        // Same title-line gradient as the key picker: the middle color sits between two equal end
        // colors, spread evenly across the width of the line.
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



        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
            }
        });


    }
}
