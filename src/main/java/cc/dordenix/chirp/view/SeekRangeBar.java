/*
 * Draws a horizontal two-thumb range selector with fixed pixel geometry, where values 0 to 100 map
 * to x = 30 + 3 × value along a track at y = 30. A touch-down hit-tests the thumbs and records
 * which one is held in position, and each later move shifts that thumb by the finger's delta since
 * the last event, but only while right − left stays at least 30, left stays within 0..60 and right
 * within 40..100. onDraw paints the track, thumbs and values from the lineSection fields, then
 * reports the current pair to the listener.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;

public class SeekRangeBar extends View {

    OnChangeListener onChangeListener;
    /**
     * Zero means the last touch-down hit neither thumb, so moves are ignored until another
     * touch-down.
     */
    int position;               // 1-左游标 ； 2-右游标
    /**
     * Last seen touch coordinates, reset on every move so each delta is relative to the previous
     * event rather than to the touch-down.
     */
    float touchX, touchY;
    float radiusSmall = 26f;
    float radiusLarge = 30f;

    /**
     * Initial thumb centres: 30 is value 0 and 330 is value 100 (30 + 3 × 100).
     */
    float lineSectionX2 = 30f, lineSectionX3 = 330f;
    /**
     * All four are set to radiusLarge in init, so the track is a straight line at y = 30,
     * mid-height of the 60 px view.
     */
    float lineSectionY1, lineSectionY2, lineSectionY3, lineSectionY4;
    Paint paintLineBoth;
    Paint paintLineMutual;
    Paint paintSliderLarge;
    Paint paintSliderSmall;
    Paint paintText;

    /**
     * 300 px is 100 value units at 3 px each, so the track ends at parentWidth + radiusLarge =
     * 330.
     */
    int parentWidth = 300;      // 父容器宽度，减去两端
    int leftValue;
    int rightValue;


    public SeekRangeBar(Context context) {
        super(context);
        init(context);
    }

    public SeekRangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SeekRangeBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed 360×60 px regardless of the measure specs: 330 for the track end plus a 30 px
        // thumb radius.
        setMeasuredDimension(360, 60);
    }

    private void init(Context context) {
        Resources r = context.getResources();
        int white = ContextCompat.getColor(context, R.color.white);
        int color_7EFFF9 = ContextCompat.getColor(context, R.color.color_7EFFF9);
        paintLineBoth = new Paint();
        paintLineBoth.setColor(white);
        paintLineBoth.setStrokeWidth(15f);
        paintLineMutual = new Paint();
        paintLineMutual.setColor(color_7EFFF9);
        paintLineMutual.setStrokeWidth(15f);
        paintSliderLarge = new Paint();
        paintSliderLarge.setStyle(Paint.Style.FILL);
        paintSliderLarge.setColor(color_7EFFF9);
        paintSliderSmall = new Paint();
        paintSliderSmall.setStyle(Paint.Style.FILL);
        paintSliderSmall.setColor(white);
        paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL);
        paintText.setTextSize(r.getDimension(R.dimen._9sp));
        paintText.setColor(Color.BLACK);
        paintText.setTextAlign(Paint.Align.CENTER);
        lineSectionY1 = radiusLarge;
        lineSectionY2 = radiusLarge;
        lineSectionY3 = radiusLarge;
        lineSectionY4 = radiusLarge;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制线
        canvas.drawLine(radiusLarge, lineSectionY1, lineSectionX2, lineSectionY2, paintLineBoth);
        // The segment between the two thumbs uses the highlight paint; the two outer segments use
        // white.
        canvas.drawLine(lineSectionX2, lineSectionY2, lineSectionX3, lineSectionY3, paintLineMutual);
        canvas.drawLine(lineSectionX3, lineSectionY3, parentWidth + radiusLarge, lineSectionY4, paintLineBoth);
        // 绘制游标
        canvas.drawCircle(lineSectionX2, lineSectionY2, radiusLarge, paintSliderLarge);
        // The white disc drawn over the larger coloured one leaves a 4 px coloured ring, and the
        // value text is centred inside it.
        canvas.drawCircle(lineSectionX2, lineSectionY2, radiusSmall, paintSliderSmall);
        canvas.drawCircle(lineSectionX3, lineSectionY3, radiusLarge, paintSliderLarge);
        canvas.drawCircle(lineSectionX3, lineSectionY3, radiusSmall, paintSliderSmall);
        // 绘制文字
        String left = String.valueOf(leftValue);
        Rect rect = new Rect();
        paintText.getTextBounds(left, 0, left.length(), rect);       // 测量文字的 宽度和高度
        float textHeight = (rect.bottom - rect.top);
        // Adding half the text height to the centre y roughly centres the glyphs vertically, since
        // drawText takes a baseline.
        canvas.drawText(left, lineSectionX2, lineSectionY2 + textHeight / 2, paintText);
        canvas.drawText(String.valueOf(rightValue), lineSectionX3, lineSectionY3 + textHeight / 2, paintText);
        // The listener fires on every draw, including draws triggered by setValue or by layout,
        // not only after drags.
        if (onChangeListener != null) {
            onChangeListener.onChange(leftValue, rightValue);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only DOWN and MOVE are handled; returning true for every action keeps the view receiving
        // the rest of the gesture.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            select(touchX, touchY);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // 选择这个时机做判断 越界判断
            if (position == 1) {
                // 拖动左bar
                float moveX = event.getX() - touchX;
                if (moveX > 0) {
                    // 向右移动边界判断
                    if (lineSectionX2 + moveX < lineSectionX3) {
                        // The candidate value is computed before moving, e.g. X2 = 120 with moveX
                        // = 3 gives round((123 − 30) / 3) = 31.
                        int left = Math.round((lineSectionX2 + moveX - radiusLarge) / 3);
                        rightValue = Math.round((lineSectionX3 - radiusLarge) / 3);
                        // The thumb moves only if the new left keeps a gap of at least 30 and
                        // stays within 0..60; otherwise it holds still.
                        if (rightValue - left >= 30 && left <= 60 && left >= 0) {
                            lineSectionX2 += moveX;
                            leftValue = left;
                            invalidate();
                        }
                    }
                } else if (moveX <= 0) {
                    // 向左移动边界判断
                    if (lineSectionX2 + moveX >= radiusLarge) {
                        // Here the thumb position changes before the range check, and the check
                        // only decides whether to redraw.
                        lineSectionX2 += moveX;
                        leftValue = Math.round((lineSectionX2 - radiusLarge) / 3);
                        rightValue = Math.round((lineSectionX3 - radiusLarge) / 3);
                        if (rightValue - leftValue >= 30 && leftValue <= 60 && leftValue >= 0) {
                            invalidate();
                        }
                    }
                }
            } else if (position == 2) {
                // 拖动右bar
                float moveX = event.getX() - touchX;
                // Rightward moves of the right thumb are capped at the track end, 330.
                if (moveX >= 0) {
                    // 向右移动边界判断
                    if (lineSectionX3 + moveX <= parentWidth + radiusLarge) {
                        lineSectionX3 += moveX;
                        leftValue = Math.round((lineSectionX2 - radiusLarge) / 3);
                        rightValue = Math.round((lineSectionX3 - radiusLarge) / 3);
                        // Right must stay within 40..100 and at least 30 above left for the redraw
                        // to happen.
                        if (rightValue - leftValue >= 30 && rightValue <= 100 && rightValue >= 40) {
                            invalidate();
                        }
                    }
                } else if (moveX < 0) {
                    // 向左移动边界判断
                    if (lineSectionX3 + moveX > lineSectionX2) {
                        leftValue = Math.round((lineSectionX2 - radiusLarge) / 3);
                        int right = Math.round((lineSectionX3 + moveX - radiusLarge) / 3);
                        // The candidate right value is checked before lineSectionX3 changes,
                        // mirroring the rightward case of the left thumb.
                        if (right - leftValue >= 30 && right <= 100 && right >= 40) {
                            lineSectionX3 += moveX;
                            rightValue = right;
                            invalidate();
                        }
                    }
                }
            }

            // Updated for every move, even rejected ones, so a blocked drag does not build up a
            // large delta.
            touchX = event.getX();
            touchY = event.getY();
        }
        return true;
    }

    /**
     * 选择左右游标
     */
    private void select(float touchX, float touchY) {
        // The left thumb is tested first, so if the thumbs overlap the left one is picked.
        if (select(touchX, touchY, lineSectionX2, lineSectionY2, radiusLarge)) {
            position = 1;
        } else if (select(touchX, touchY, lineSectionX3, lineSectionY3, radiusLarge)) {
            position = 2;
        } else {
            position = 0;
        }
    }

    /**
     * 设置分隔值
     */
    public void setValue(int left, int right) {
        // The right argument is stored inverted as 100 − right; e.g. setValue(20, 30) puts X2 at
        // 90 and X3 at 30 + 3 × 70 = 240 and shows 20 and 70.
        lineSectionX2 = radiusLarge + (3 * left);           // 每个值占3像素
        lineSectionX3 = radiusLarge + (3 * (100 - right));  // 每个值占3像素
        this.leftValue = left;
        this.rightValue = 100 - right;
        invalidate();
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    /**
     * 判断是否在游标的范围内
     */
    private boolean select(float touchX, float touchY, float originX, float originY, float radius) {
        // Compares squared distance with squared radius, avoiding a square root.
        float a = touchX - originX;
        float b = touchY - originY;
        return a * a + b * b <= radius * radius;
    }

    public interface OnChangeListener {
        void onChange(int left, int right);
    }
}
