/*
 * Builds a two-thumb range selector from an inflated layout, placing each thumb by its left margin
 * along a line whose width is only read after a posted layout pass. That pass sets cell to value
 * units per pixel (100 / lineWidth), moves the right thumb to the line end and only then attaches
 * the drag listeners. The two value TextViews are the shared state: each drag parses the other
 * thumb's text to enforce a gap of at least 30, a left of at most 60 and a right of at least 40,
 * then writes its own text and notifies the listener.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import cc.dordenix.chirp.R;

public class SeekRangeBar2 extends FrameLayout {

    private LinearLayout leftSlider;
    private TextView leftSliderValue;
    private LinearLayout rightSlider;
    private TextView rightSliderValue;
    /**
     * Value units per pixel; stays 0 until the posted layout pass runs, which setValue uses to
     * detect that layout is not ready.
     */
    private float cell;
    private int lineWidth;
    OnChangeListener onChangeListener;

    public SeekRangeBar2(@NonNull Context context) {
        super(context);
        init(context);
    }

    public SeekRangeBar2(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekRangeBar2(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        View root = LayoutInflater.from(context).inflate(R.layout.seek_range_bar, this, false);
        // The inflated root is given a fixed width from a dimension resource, so lineWidth depends
        // on that resource and the layout.
        LayoutParams params = new LayoutParams(context.getResources().getDimensionPixelSize(R.dimen._124dp), LayoutParams.WRAP_CONTENT);
        addView(root, params);
        View whiteLine = root.findViewById(R.id.white_line);
        leftSlider = root.findViewById(R.id.left_slider);
        leftSliderValue = root.findViewById(R.id.left_slider_value);
        leftSliderValue.setText("0");
        rightSlider = root.findViewById(R.id.right_slider);
        rightSliderValue = root.findViewById(R.id.right_slider_value);
        rightSliderValue.setText("100");
        // 等待界面初始化完毕
        post(() -> {
            lineWidth = whiteLine.getWidth();
            // For example, a 200 px line gives cell = 0.5, so a 40 px margin means value 20.
            cell = 100.0f / lineWidth;
            ViewGroup.MarginLayoutParams rightSliderLayoutParams = (ViewGroup.MarginLayoutParams) rightSlider.getLayoutParams();
            rightSliderLayoutParams.leftMargin = lineWidth;
            rightSlider.setLayoutParams(rightSliderLayoutParams);
            setListener();
        });
    }

    private void setListener() {
        // This params object is captured once and mutated on every move, so the margin accumulates
        // across events.
        ViewGroup.MarginLayoutParams rightLayoutParmas = (ViewGroup.MarginLayoutParams) rightSlider.getLayoutParams();
        rightSlider.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    // 防止越界
                    rightLayoutParmas.leftMargin += event.getX();
                    int leftValue = Integer.parseInt(leftSliderValue.getText().toString());
                    // 右游标至少比左游标大30，且不小于40
                    if (leftValue <= 10) {
                        rightLayoutParmas.leftMargin = (int) Math.max(40 / cell, rightLayoutParmas.leftMargin);
                    }else {
                        rightLayoutParmas.leftMargin = (int) Math.max((leftValue + 30) / cell, rightLayoutParmas.leftMargin);
                    }
                    // 防止超过线宽
                    rightLayoutParmas.leftMargin = Math.min(rightLayoutParmas.leftMargin, lineWidth);

                    v.setLayoutParams(rightLayoutParmas);
                    // Converts the pixel margin back to a value, e.g. a 100 px margin with cell
                    // 0.5 gives 50.
                    int value = Math.round(rightLayoutParmas.leftMargin * cell);
                    rightSliderValue.setText(String.valueOf(value));
                    if (onChangeListener != null) {
                        onChangeListener.onChange(leftValue, value);
                    }
                    break;
            }
            return true;
        });

        ViewGroup.MarginLayoutParams leftLayoutParmas = (ViewGroup.MarginLayoutParams) leftSlider.getLayoutParams();
        leftSlider.setOnTouchListener((v, event) -> {
            switch (event.getAction()) {
                case MotionEvent.ACTION_MOVE:
                    leftLayoutParmas.leftMargin += event.getX();
                    // 防止越界
                    leftLayoutParmas.leftMargin = Math.max(0, leftLayoutParmas.leftMargin);
                    int rightValue = Integer.parseInt(rightSliderValue.getText().toString());
                    // Right values of 90 or more cap left at 60; below that left is capped at
                    // rightValue − 30.
                    if (rightValue >= 90) {
                        leftLayoutParmas.leftMargin = (int) Math.min(leftLayoutParmas.leftMargin, 60 / cell);
                    }else {
                        leftLayoutParmas.leftMargin = (int) Math.min(leftLayoutParmas.leftMargin, (rightValue - 30) / cell);
                    }

                    v.setLayoutParams(leftLayoutParmas);
                    int value = Math.round(leftLayoutParmas.leftMargin * cell);
                    leftSliderValue.setText(String.valueOf(value));

                    if (onChangeListener != null) {
                        onChangeListener.onChange(value, rightValue);
                    }
                    break;
            }
            return true;
        });
    }

    public void setValue(int left, int right) {
        if (cell == 0) { // the line's width is not known yet: place the cursors after init's post
            post(() -> setValue(left, right));
            return;
        }
        ViewGroup.MarginLayoutParams leftLayoutParmas = (ViewGroup.MarginLayoutParams) leftSlider.getLayoutParams();
        // 左游标
        leftLayoutParmas.leftMargin = Math.round(left / cell);
        leftSlider.setLayoutParams(leftLayoutParmas);
        // Text updates are posted, so a drag that parses the value texts right after setValue may
        // still read the old values.
        leftSlider.post(() -> {
            leftSliderValue.setText("" + left);
        });

        // 右游标
        ViewGroup.MarginLayoutParams rightLayoutParmas = (ViewGroup.MarginLayoutParams) rightSlider.getLayoutParams();
        // As in SeekRangeBar, the right argument is inverted: right 30 places the thumb at value
        // 70 and shows 70.
        rightLayoutParmas.leftMargin = Math.round((100 - right) / cell);
        rightSlider.setLayoutParams(rightLayoutParmas);
        rightSlider.post(() -> {
            rightSliderValue.setText("" + (100 - right));
        });
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    public interface OnChangeListener {
        void onChange(int left, int right);
    }
}
