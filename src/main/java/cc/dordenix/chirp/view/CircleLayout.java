/*
 * Clips all child drawing to the largest circle centred in the layout; the circle path is rebuilt
 * on every size change and applied around the normal child dispatch.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 圆形区域: 子 View 只在内切圆内绘制(摇杆测试区)
 */
public class CircleLayout extends RelativeLayout {

    private final Path circle = new Path();

    public CircleLayout(Context context) {
        super(context);
    }

    public CircleLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CircleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        circle.reset();
        // For a 300×200 view the centre is (150, 100) and the radius is 100, so the outer 50-pixel
        // strips on the left and right show no children.
        circle.addCircle(w / 2f, h / 2f, Math.min(w, h) / 2f, Path.Direction.CW);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // save/restore keep the clip from affecting anything drawn on this canvas afterwards.
        canvas.save();
        canvas.clipPath(circle);
        super.dispatchDraw(canvas);
        canvas.restore();
    }
}
