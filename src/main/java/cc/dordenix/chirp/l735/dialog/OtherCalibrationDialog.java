/*
 * Shows a dialog with a faded gradient title line and a single define button, which calls the
 * optional callback and then closes the dialog. No cancel button is wired here.
 */
package cc.dordenix.chirp.l735.dialog;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.util.FastClick;

public class OtherCalibrationDialog extends BaseAlert {

    ClickBack clickBack;

    public void setClickBack(ClickBack clickBack) {
        this.clickBack = clickBack;
    }

    public interface ClickBack {
        void click();
    }

    public OtherCalibrationDialog(Context context) {
        super(context);
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_other_calibration;
    }

    @Override
    public void setData() {
        // The same dark color at both ends with cyan in the middle makes the line fade toward its
        // edges.
        int[] titleLineColors = new int[]{mContext.getResources().getColor(R.color.color_11122C),
                mContext.getResources().getColor(R.color.color_7EFFF9), mContext.getResources().getColor(R.color.color_11122C)};
        GradientDrawable titleLineDrawable = new GradientDrawable();
        titleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        titleLineDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        titleLineDrawable.setColors(titleLineColors);
        findViewById(R.id.dialog_title_line).setBackground(titleLineDrawable);

        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // The dialog is dismissed whether or not a callback was set, and the callback runs
                // first.
                if(clickBack != null){
                    clickBack.click();
                }
                dismiss();
            }
        });
    }
}
