/*
 * Draws a fixed 280 by 280 pixel curve editor: a white polyline runs from the bottom-left corner
 * through two draggable handles to the top-right corner. A down event picks the handle within 25
 * px, and each move shifts that handle by the move's delta. The first handle stays at least 24 px
 * left of and below the second, and both stay in the 12 to 268 range. getX1 through getY2 turn
 * handle positions into values with y flipped so that up grows, and update maps such values back.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;

public class JoystickView extends View {

    /**
     * Side length in pixels that onMeasure sets regardless of the measure specs; the 12 px inset
     * on each side leaves a 256 px span for the handles.
     */
    private int wh = 280;
    /**
     * 0 when no handle is grabbed, 1 for the (x1, y1) handle and 2 for the (x2, y2) handle; set
     * again on each down event.
     */
    private int selectedPoint;
    /**
     * Becomes true the first time any handle is grabbed and is never reset by this class.
     */
    private boolean drag;

    /**
     * 线条画笔
     */
    private Paint paintLine;
    /**
     * 外部点画笔
     */
    private Paint paintOuter;
    /**
     * 内部点画笔
     */
    private Paint paintInner;

    /**
     * Handle centers in view pixels; the defaults put both handles on the top edge, at its left
     * and right ends.
     */
    private float x1 = 12.0F;
    private float y1 = 12.0F;
    private float x2 = 268.0F;
    private float y2 = 12.0F;

    private float touchX;
    private float touchY;

    private boolean showPointer = true;

    public JoystickView(Context context) {
        super(context);
        init(context);
    }

    public JoystickView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public JoystickView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(wh, wh);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        // The fixed endpoints (12, 268) and (268, 12) are the corners inset by the 12 px handle
        // radius.
        canvas.drawLine(12.0F, 268.0F, x1, y1, paintLine);
        canvas.drawLine(x1, y1, x2, y2, paintLine);
        canvas.drawLine(x2, y2, 268.0F, 12.0F, paintLine);

        if (showPointer) {
            canvas.drawCircle(x1, y1, 12.0F, paintOuter);
            canvas.drawCircle(x1, y1, 6.0F, paintInner);
            canvas.drawCircle(x2, y2, 12.0F, paintOuter);
            canvas.drawCircle(x2, y2, 6.0F, paintInner);
        }
    }

    private void init(Context context) {
        setBackgroundColor(Color.TRANSPARENT);

        paintLine = new Paint();
        paintLine.setColor(Color.WHITE);
        paintLine.setStrokeWidth(4.0F);

        paintInner = new Paint();
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setColor(ContextCompat.getColor(context, R.color.color_7EFFF9));

        paintOuter = new Paint();
        paintOuter.setStyle(Paint.Style.FILL);
        paintOuter.setColor(ContextCompat.getColor(context, R.color.white));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // With the handles hidden, touches are declined so nothing can be dragged.
        if (!showPointer) {
            return false;
        }
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            touchX = event.getX();
            touchY = event.getY();
            select(touchX, touchY);
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (selectedPoint == 1) {
                float moveX = event.getX() - touchX;
                float moveY = event.getY() - touchY;

                if (moveX > 0) {
                    // Clamp example: with x2 at 268, x1 at 250 and moveX 10, the sum 260 passes
                    // 244, so x1 becomes 244.
                    if (x1 + moveX >= x2 - 24.0F) {
                        x1 = x2 - 24.0F;
                    } else {
                        x1 = x1 + moveX;
                    }
                } else if (moveX < 0) {
                    if (x1 + moveX <= 12.0F) {
                        x1 = 12.0F;
                    } else {
                        x1 = x1 + moveX;
                    }
                }
                if (moveY > 0) {
                    if (y1 + moveY >= 268.0F) {
                        y1 = 268.0F;
                    } else {
                        y1 = y1 + moveY;
                    }
                } else if (moveY < 0) {
                    // y1 must stay at least 24 px below y2, which keeps handle 1 under handle 2.
                    if (y1 + moveY <= y2 + 24.0F) {
                        y1 = y2 + 24.0F;
                    } else {
                        y1 = y1 + moveY;
                    }
                }
                invalidate();
            } else if (selectedPoint == 2) {
                float moveX = event.getX() - touchX;
                float moveY = event.getY() - touchY;
                if (moveX > 0) {
                    if (x2 + moveX >= 268.0F) {
                        x2 = 268.0F;
                    } else {
                        x2 = x2 + moveX;
                    }
                } else if (moveX < 0) {
                    if (x2 + moveX <= x1 + 24.0F) {
                        x2 = x1 + 24.0F;
                    } else {
                        x2 = x2 + moveX;
                    }
                }
                if (moveY > 0) {
                    if (y2 + moveY >= y1 - 24.0F) {
                        y2 = y1 - 24.0F;
                    } else {
                        y2 = y2 + moveY;
                    }
                } else if (moveY < 0) {
                    if (y2 + moveY <= 12.0F) {
                        y2 = 12.0F;
                    } else {
                        y2 = y2 + moveY;
                    }
                }
                invalidate();
            }
            // Refreshing the touch point after every move makes each delta relative to the
            // previous event rather than to the down point.
            touchX = event.getX();
            touchY = event.getY();
        }
        // Always consuming the event keeps move events arriving after the down.
        return true;
    }

    /**
     * 选择拖动哪一个
     */
    private void select(float x, float y) {
        // Handle 1 is tested first, so where the two 25 px hit circles overlap it takes the touch.
        if (select(x, y, x1, y1, 25.0F)) {
            selectedPoint = 1;
        } else if (select(x, y, x2, y2, 25.0F)) {
            selectedPoint = 2;
        } else {
            selectedPoint = 0;
        }
        drag |= selectedPoint != 0;
    }

    public void setShowPointer(boolean showPointer) {
        this.showPointer = showPointer;
    }

    public boolean isDrag() {
        return drag;
    }

    /**
     * 判断点(x0,y0)是否在以(x, y)为圆心，以z为半径的圆上或内部
     */
    private boolean select(float x0, float y0, float x, float y, float z) {
        float dx = x0 - x;
        float dy = y0 - y;
        return dx * dx + dy * dy <= z * z;
    }

    public int getX1() {
        // Maps x1 from 12..268 to 0..256; for example, x1 = 140 gives 128.
        return Math.round(x1 - 12.0F);
    }

    public int getY1() {
        // Flips y so the bottom edge reads 0: y1 = 268 gives 0 and y1 = 12 gives 256.
        return Math.round(280.0F - y1 - 12.0F);
    }

    public int getX2() {
        return Math.min(255, Math.round(x2 - 12.0F)); // the far edge lies 256 px off; the pad takes 0-255
    }

    public int getY2() {
        return Math.min(255, Math.round(280.0F - y2 - 12.0F));
    }

    /**
     * Inverse of the getters: a value v becomes v + 12 on x and 268 - v on y, so y1 = 0 puts
     * handle 1 on the bottom edge. No clamping is applied here.
     */
    public void update(int x1, int y1, int x2, int y2) {
        this.x1 = x1 + 12;
        this.y1 = 280 - (y1 + 12);
        this.x2 = x2 + 12;
        this.y2 = 280 - (y2 + 12);
        invalidate();
    }
}
