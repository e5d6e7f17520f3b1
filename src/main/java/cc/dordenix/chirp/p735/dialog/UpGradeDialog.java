/*
 * Shows the upgrade dialog laid out by dialog_upgrade. It decorates the title line with the same
 * dark-light-dark horizontal gradient as the key-selection dialog and attaches a click listener to
 * the define button.
 */
package cc.dordenix.chirp.p735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.util.FastClick;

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
        // The three colour stops make the line light in the middle and dark at both edges.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        Resources resources = mContext.getResources();
        gradientDrawable.setColors(new int[]{resources.getColor(R.color.color_11122C), resources.getColor(R.color.color_7EFFF9), resources.getColor(R.color.color_11122C)});
        findViewById(R.id.dialog_title_line).setBackground(gradientDrawable);
        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
            }
        });
    }
}
