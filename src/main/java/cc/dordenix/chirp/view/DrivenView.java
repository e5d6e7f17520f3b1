/*
 * Shows a horizontal row of disabled check boxes as a bar of filled and empty segments. set builds
 * the boxes and must run before show, getRes, addCheck or subCheck, since those read the list it
 * creates. show fills the first count segments, getRes counts the checked ones, and addCheck and
 * subCheck step that count by one through show.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;

import java.util.ArrayList;
import java.util.List;

public class DrivenView extends LinearLayout {

    private Context mContext;
    private List<AppCompatCheckBox> boxes;
    private int width, height;


    public DrivenView(Context context) {
        super(context);
        init(context);
    }

    public DrivenView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public DrivenView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Each box is disabled so touches cannot toggle it, and its button drawable is removed so only
     * the background image shows its state. The listener is attached before setChecked(true), so
     * the first check already swaps in the checked background.
     */
    private AppCompatCheckBox getCheckBox(Context context) {
        AppCompatCheckBox checkBox = new AppCompatCheckBox(context);
        checkBox.setEnabled(false);
        checkBox.setButtonDrawable(null);
        checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (isChecked) {
                buttonView.setBackground(ContextCompat.getDrawable(context, R.mipmap.motor_item_check));
            } else {
                buttonView.setBackground(ContextCompat.getDrawable(context, R.mipmap.motor_item_unchecked));
            }
        });
        checkBox.setChecked(true);
        return checkBox;
    }

    private void init(Context context) {
        setOrientation(LinearLayout.HORIZONTAL);
        mContext = context;
        // Every box built by set is laid out with this width and height in pixels.
        width = context.getResources().getDimensionPixelSize(R.dimen._35dp);
        height = context.getResources().getDimensionPixelSize(R.dimen._10dp);
    }

    public void set(int count) {
        boxes = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            AppCompatCheckBox box = getCheckBox(mContext);
            addView(box, new LayoutParams(width, height));
            boxes.add(box);
        }
    }

    /**
     * Clears every box, then checks the indices below count. With five boxes, count 3 leaves boxes
     * 0 to 2 checked, a count above the size fills all of them, and zero or less leaves none.
     */
    public void show(int count) {
        for (int i = 0; i < boxes.size(); i++) {
            boxes.get(i).setChecked(false);
        }
        for (int i = 0; i < boxes.size(); i++) {
            if (i < count) {
                boxes.get(i).setChecked(true);
            }
        }
    }

    public int getRes() {
        int count = 0;
        for (int i = 0; i < boxes.size(); i++) {
            if (boxes.get(i).isChecked()) {
                count++;
            }
        }
        return count;
    }

    public void addCheck() {
        show(getRes() + 1);
    }

    /**
     * Stepping past either end is harmless: at a full bar addCheck passes size + 1 and still fills
     * all, and at zero subCheck passes -1 and leaves all empty.
     */
    public void subCheck() {
        show(getRes() - 1);
    }
}
