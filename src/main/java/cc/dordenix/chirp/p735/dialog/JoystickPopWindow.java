/*
 * Shows a dropdown popup listing joystick options from a string array resource, followed by a
 * trailing default entry. When a row is tapped, it reports the row's text and index to a ClickBack
 * and then closes. The constructor does all the work: it sets the window flags and background,
 * inflates the content layout and paints its gradient title line. It then appends one fixed-height
 * TextView per entry into a LinearLayout. Each row carries its index as a view tag, which its
 * click handler reads back as the reported position.
 */
package cc.dordenix.chirp.p735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.dordenix.chirp.R;

public class JoystickPopWindow extends PopupWindow {

    public interface ClickBack {
        void clickText(String text, int position);
    }

    /**
     * Set by the constructor and replaceable with setClickBack; the row handlers read this field
     * at tap time, so a replacement applies to later taps.
     */
    ClickBack clickBack;

    public void setClickBack(ClickBack clickBack) {
        this.clickBack = clickBack;
    }

    public JoystickPopWindow(Context context, ClickBack callBack) {
        super(context);
        clickBack = callBack;

        // 设置可触
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        update();

        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_282B32)));
        // 导入布局
        View mMenuView = LayoutInflater.from(context).inflate(R.layout.pop_joystick_list, null);
        Resources resources = context.getResources();
        GradientDrawable titleLineDrawable = new GradientDrawable();
        titleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        titleLineDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        // Three color stops laid left to right, so the line runs from the edge color to the accent
        // color at its middle and back to the edge color.
        titleLineDrawable.setColors(new int[]{resources.getColor(R.color.color_11122C), resources.getColor(R.color.color_7EFFF9)
                , resources.getColor(R.color.color_11122C)});
        mMenuView.findViewById(R.id.pop_title_line).setBackground(titleLineDrawable);
        setContentView(mMenuView);

        LinearLayout popJoystickParentLayout = mMenuView.findViewById(R.id.pop_joystick_parent_layout);

        String[] strArray = resources.getStringArray(R.array.joystick_pop_list_data);
        // Row i gets tag i; for a three-entry array the rows are tagged 0, 1 and 2.
        for (int i = 0; i < strArray.length; i++) {
            TextView textView = new TextView(context);
            textView.setGravity(Gravity.CENTER);
            textView.setText(strArray[i]);
            textView.setTextColor(resources.getColor(R.color.white));
            textView.setTag(i);
            textView.setOnClickListener(v -> {
                // setTag boxed the index as an Integer; it is read back through its string form to
                // recover the position passed to the callback.
                int position = Integer.valueOf(String.valueOf(v.getTag()));
                clickBack.clickText(((TextView) v).getText().toString(), position);
                dismiss();
            });
            // getDimension already returns pixels scaled for the sp unit, so the size is applied
            // as raw pixels to avoid scaling it a second time.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._13sp));
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    resources.getDimensionPixelSize(R.dimen._28dp));
            popJoystickParentLayout.addView(textView, layoutParams);
        }

        TextView item = new TextView(context);
        item.setGravity(Gravity.CENTER);
        item.setText(resources.getString(R.string.default_text));
        item.setTextColor(resources.getColor(R.color.white));
        // The default entry takes the next index after the array rows, so with three array entries
        // it reports position 3.
        item.setTag(strArray.length);
        item.setOnClickListener(v -> {
            int position = Integer.valueOf(String.valueOf(v.getTag()));
            clickBack.clickText(((TextView) v).getText().toString(), position);
            dismiss();
        });
        item.setTextSize(TypedValue.COMPLEX_UNIT_PX, resources.getDimension(R.dimen._13sp));
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                resources.getDimensionPixelSize(R.dimen._28dp));
        popJoystickParentLayout.addView(item, layoutParams);
    }

}
