/*
 * Shows a dark popup listing the joystick options from a string array resource, followed by one
 * extra entry for the default text, and reports a tap on any row to a callback. Each row carries
 * its index as a view tag, and the click handler reads that tag back to pass the row's text and
 * position to the callback. After the callback runs, the popup closes itself. The content view
 * also gets a horizontal gradient line as its title divider.
 */
package cc.dordenix.chirp.l735.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.dordenix.chirp.R;

public class JoystickPopWindow extends PopupWindow {

    /**
     * Row listeners read this.clickBack only when a row is tapped, so a callback replaced here
     * after construction is the one that receives later taps.
     */
    public void setClickBack(ClickBack clickBack) {
        this.clickBack = clickBack;
    }

    public interface ClickBack {void clickText(String string, int position);}

    /**
     * Listeners call this without a null check, so it must be non-null by the time any row is
     * tapped.
     */
    ClickBack clickBack;

    public JoystickPopWindow(Context context, ClickBack clickBack) {
        super(context);
        this.clickBack = clickBack;
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        update();
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_282B32)));

        // Passing a null root inflates the layout without a parent, so its root layout params are
        // not resolved against any container; the lint warning for that is suppressed.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(context).inflate(R.layout.pop_joystick_list, null);


        // The three stops put the same dark color at both ends and cyan in the middle, so the line
        // fades out toward its left and right edges.
        int[] titleLineColors = new int[]{context.getResources().getColor(R.color.color_11122C), context.getResources().getColor(R.color.color_7EFFF9), context.getResources().getColor(R.color.color_11122C)};

        Resources resources = context.getResources();
        GradientDrawable titleLineDrawable = new GradientDrawable();
        titleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        titleLineDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        titleLineDrawable.setColors(titleLineColors);

        view.findViewById(R.id.pop_title_line).setBackground(titleLineDrawable);


        setContentView(view);

        LinearLayout layout = view.findViewById(R.id.pop_joystick_parent_layout);

        String[] data = resources.getStringArray(R.array.joystick_pop_list_data);
        // Each row's tag is its index in the array; for example, an array of three entries gives
        // rows tagged 0, 1 and 2.
        for (int i = 0; i < data.length; i++) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setText(data[i]);
            textView.setTextColor(resources.getColor(R.color.white));
            textView.setTag(i);
            textView.setOnClickListener(v -> {
                // The tag is a boxed Integer, so turning it into a string and parsing it back
                // gives the same index.
                int position = Integer.valueOf(String.valueOf(v.getTag()));
                this.clickBack.clickText(((TextView) v).getText().toString(), position);
                dismiss();
            });
            // getDimension already returns a scaled pixel value, so the size is applied in raw
            // pixels to avoid scaling it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._13sp));
            // Every row fills the width and has the same fixed height.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen._28dp));
            layout.addView(textView, layoutParams);
        }

        // The default entry is appended after all array rows and tagged with data.length; with
        // three array entries it reports position 3, so callers can tell it apart by the index
        // being equal to the array length.
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setText(resources.getString(R.string.default_text));
        textView.setTextColor(resources.getColor(R.color.white));
        textView.setTag(data.length);
        textView.setOnClickListener(v -> {
            int position = Integer.valueOf(String.valueOf(v.getTag()));
            this.clickBack.clickText(((TextView) v).getText().toString(), position);
            dismiss();
        });
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._13sp));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, resources.getDimensionPixelSize(R.dimen._28dp));
        layout.addView(textView, layoutParams);
    }
}
