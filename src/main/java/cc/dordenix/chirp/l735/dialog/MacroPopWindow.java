/*
 * Shows a popup list of the given strings, coloring the entry equal to the current item cyan and
 * the rest white. Tapping a row passes that row's text to the callback and closes the popup. Rows
 * wrap their text and are spaced by a top margin inside the inflated container.
 */
package cc.dordenix.chirp.l735.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.dordenix.chirp.R;

import java.util.List;

public class MacroPopWindow extends PopupWindow {
    public interface ClickBack {
        void clickText(String string);
    }

    /**
     * currentItem must be non-null whenever the list has entries, since equals is called on it; an
     * empty list produces a popup with no rows.
     */
    public MacroPopWindow(Context context, String currentItem, ClickBack clickBack, List<String> list) {
        super(context);
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_282B32)));
        LayoutInflater inflater = LayoutInflater.from(context);
        //调用加载或得到view的方法
        @SuppressLint("InflateParams") View view = inflater.inflate(R.layout.pop_macro_mlhr, null, false);
        LinearLayout layout = view.findViewById(R.id.pop_list_parent);
        for (int i = 0; i < list.size(); i++) {
            TextView textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen._12sp));
            String item = list.get(i);
            textView.setText(item);
            // The match uses exact string equality, so duplicate strings in the list are all
            // highlighted.
            if (currentItem.equals(item)) {
                textView.setTextColor(context.getResources().getColor(R.color.color_7EFFF9));
            } else {
                textView.setTextColor(context.getResources().getColor(R.color.white));
            }
            // Only the text is reported, not the index, so two rows with the same string cannot be
            // told apart by the caller.
            textView.setOnClickListener(v -> {
                clickBack.clickText(((TextView) v).getText().toString());
                dismiss();
            });

            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // The top margin puts the same gap above every row, including the first.
            params.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen._12dp), 0, 0);
            layout.addView(textView, params);
        }
        setContentView(view);
    }
}
