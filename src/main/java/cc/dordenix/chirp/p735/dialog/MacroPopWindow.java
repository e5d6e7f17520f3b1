/*
 * Popup that lists the given strings as tappable rows and highlights any row whose text equals
 * selectedText in the accent color. It hands the tapped row's text to the ClickBack before
 * dismissing. Rows are added to a LinearLayout inside the inflated layout, which is installed as
 * content once all rows exist.
 */
package cc.dordenix.chirp.p735.dialog;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import cc.dordenix.chirp.R;

import java.util.List;

public class MacroPopWindow extends PopupWindow {

    public interface ClickBack {
        void clickText(String text);
    }

    public MacroPopWindow(Context context, String selectedText, ClickBack callBack, List<String> list) {
        super(context);

        // 设置可触
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        setBackgroundDrawable(new ColorDrawable(context.getResources().getColor(R.color.color_282B32)));

        // 导入布局
        View mView = LayoutInflater.from(context).inflate(R.layout.pop_macro_mlhr, null, false);

        LinearLayout parent = mView.findViewById(R.id.pop_list_parent);

        for (int i = 0; i < list.size(); i++) {
            TextView item = new TextView(context);
            item.setTextSize(TypedValue.COMPLEX_UNIT_PX, context.getResources().getDimension(R.dimen._12sp));
            String text = list.get(i);
            item.setText(text);
            // selectedText must be non-null because equals is called on it; every row matching it
            // is highlighted, so duplicate entries are all highlighted.
            if (selectedText.equals(text)) {
                item.setTextColor(context.getResources().getColor(R.color.color_7EFFF9));
            } else {
                item.setTextColor(context.getResources().getColor(R.color.white));
            }
            item.setOnClickListener(v -> {
                callBack.clickText(((TextView) v).getText().toString());
                dismiss();
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // Only a top margin is set, which spaces each row from the one above it and the first
            // row from the container top.
            lp.setMargins(0, context.getResources().getDimensionPixelSize(R.dimen._12dp), 0, 0);
            parent.addView(item, lp);
        }

        setContentView(mView);
    }
}
