/*
 * Two-button confirmation dialog: cancel only dismisses, while define runs the optional ClickBack
 * first and then dismisses. setData paints the gradient title line and attaches both handlers to
 * the views of the layout named by layoutId.
 */
package cc.dordenix.chirp.p735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.util.FastClick;

public class OtherRestoreSettingsDialog extends BaseAlert {

    public interface ClickBack {
        void click();
    }

    /**
     * Optional; when unset, define still closes the dialog and does nothing else.
     */
    ClickBack clickBack;

    public void setClickBack(ClickBack clickBack) {
        this.clickBack = clickBack;
    }

    public OtherRestoreSettingsDialog(Context context) {
        super(context);
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_restore_settings;
    }

    @Override
    public void setData() {
        Resources resources = mContext.getResources();
        GradientDrawable titleLineDrawable = new GradientDrawable();
        titleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        titleLineDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // Stops run edge color, accent, edge color from left to right, putting the accent at the
        // centre of the title line.
        titleLineDrawable.setColors(new int[]{resources.getColor(R.color.color_11122C), resources.getColor(R.color.color_7EFFF9)
                , resources.getColor(R.color.color_11122C)});
        findViewById(R.id.dialog_title_line).setBackground(titleLineDrawable);
        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });
        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // The callback runs before dismiss, so it executes while the dialog is still
                // showing.
                if (clickBack != null) {
                    clickBack.click();
                }
                dismiss();
            }
        });
    }
}
