/*
 * Renders a round stick-position display on a SurfaceView from its own drawing thread.
 * surfaceCreated starts a thread that redraws about every 33 ms until surfaceDestroyed clears the
 * volatile flag. Each frame paints a background, a reference ring, two filled discs with a center
 * cross, and lines from the center to two points. setPoint and update only store values, and the
 * next frame picks them up, so neither needs an invalidate.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewOutlineProvider;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;

public class RockerView extends SurfaceView implements SurfaceHolder.Callback, Runnable {

    private SurfaceHolder mSurfaceHolder;
    private Canvas canvas;

    private Paint mPaintCC;
    private Paint paintOuter;
    private Paint paintInner;
    private Paint paintLine;
    private Paint paintPoint1;
    private Paint paintPoint2;

    /**
     * Written by the surface callbacks and read by the drawing thread's loop, hence volatile.
     */
    private volatile boolean mIsDrawing;

    private RectF rectFH;
    private RectF rectFV;

    /**
     * Points are in view pixels; 12 + 128 = 140 is the center of the 280 px view, so both points
     * start on the center.
     */
    private float pointX1 = 12 + 128;
    private float pointY1 = 12 + 128;
    private float pointX2 = 12 + 128;
    private float pointY2 = 12 + 128;
    /**
     * Both radii stay 0 until update is called, so the discs are not visible before then.
     */
    private float outerRadius;
    private float innerRadius;

    private float centerX = 12 + 128;
    private float centerY = 12 + 128;

    public RockerView(Context context) {
        super(context);
        init(context);
    }

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RockerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(280, 280);
    }

    private void init(Context context) {
        // A corner radius of 140 is half of 280, so the view clips to a circle.
        setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                Rect rect = new Rect(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
                outline.setRoundRect(rect, 140.0F);
            }
        });
        setClipToOutline(true);

        mPaintCC = new Paint();
        mPaintCC.setColor(getResources().getColor(R.color.color_999999));
        mPaintCC.setStyle(Paint.Style.STROKE);
        mPaintCC.setStrokeWidth(2);
        mPaintCC.setAntiAlias(true);

        paintLine = new Paint();
        paintLine.setColor(Color.WHITE);
        Resources resources = context.getResources();
        paintLine.setStrokeWidth(resources.getDimension(R.dimen._1dp));

        paintPoint1 = new Paint();
        paintPoint1.setColor(Color.WHITE);
        paintPoint1.setStyle(Paint.Style.FILL);

        paintPoint2 = new Paint();
        paintPoint2.setStyle(Paint.Style.FILL);
        paintPoint2.setColor(ContextCompat.getColor(context, R.color.color_FF452C));

        paintInner = new Paint();
        paintInner.setStyle(Paint.Style.FILL);
        paintInner.setColor(ContextCompat.getColor(context, R.color.color_0F0F27));

        paintOuter = new Paint();
        paintOuter.setStyle(Paint.Style.FILL);
        paintOuter.setColor(ContextCompat.getColor(context, R.color.color_254746));

        float _33dp = resources.getDimension(R.dimen._33dp);
        float _1dp = resources.getDimension(R.dimen._1dp);

        // A horizontal bar and a vertical bar through the center form a cross, sized from two
        // dimension resources.
        rectFH = new RectF(centerX - _33dp / 2, centerY - _1dp / 2, centerX + _33dp / 2, centerY + _1dp / 2);
        rectFV = new RectF(centerX - _1dp / 2, centerY - _33dp / 2, centerX + _1dp / 2, centerY + _33dp / 2);

        mSurfaceHolder = getHolder();
        mSurfaceHolder.addCallback(this);

        setFocusable(true);
        setKeepScreenOn(true);
        setFocusableInTouchMode(true);
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Each creation starts a new thread; after surfaceDestroyed the running thread leaves its
        // loop at the next flag check.
        mIsDrawing = true;
        new Thread(this).start();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mIsDrawing = false;
    }

    @Override
    public void run() {
        while (mIsDrawing) {
            draw();
            try {
                // About 30 frames per second; an interrupt is printed and the loop continues while
                // the flag stays set.
                Thread.sleep(33);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void draw() {
        try {
            // lockCanvas can return null while the surface is not ready, and then the frame is
            // skipped; any exception is printed and the loop keeps going.
            synchronized (mSurfaceHolder) {
                canvas = mSurfaceHolder.lockCanvas();
                if (canvas != null) {
                    drawRocker();
                    mSurfaceHolder.unlockCanvasAndPost(canvas);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void drawRocker() {
        canvas.drawColor(getResources().getColor(R.color.color_0F0F27));
        //参考线？
        canvas.drawCircle(centerX, centerY, 127.0F, mPaintCC);
        //外圆
        canvas.drawCircle(centerX, centerY, outerRadius, paintOuter);
        //内圆
        canvas.drawCircle(centerX, centerY, innerRadius, paintInner);
        canvas.drawRect(rectFH, paintInner);
        canvas.drawRect(rectFV, paintInner);

        //这个是线
        canvas.drawLine(centerX, centerY, pointX1, pointY1, paintLine);
        canvas.drawLine(centerX, centerY, pointX2, pointY2, paintLine);

        // Point 1 is drawn last, so it covers point 2 where the two meet.
        canvas.drawCircle(pointX2, pointY2, 12.0F, paintPoint2);
        canvas.drawCircle(pointX1, pointY1, 12.0F, paintPoint1);
    }

    /**
     * Inputs in a 0..256 range are shifted by 12 into view pixels, and reversing an axis mirrors
     * it. For example, x 0 maps to 12 normally and to 268 when reversed, while x 128 maps to 140
     * either way.
     */
    public void setPoint(float xPointLeft, float yPointLeft, float xPointRight, float yPointRight, boolean isReverseX, boolean isReverseY) {
        if (isReverseX) {//X轴反转
            pointX1 = 256.0F - xPointLeft + 12.0F;
            pointX2 = 256.0F - xPointRight + 12.0F;
        } else {//不反转
            pointX1 = xPointLeft + 12.0F;
            pointX2 = xPointRight + 12.0F;
        }
        if (isReverseY) {//Y轴反转
            pointY1 = 256.0F - yPointLeft + 12.0F;
            pointY2 = 256.0F - yPointRight + 12.0F;
        } else {
            pointY1 = yPointLeft + 12.0F;
            pointY2 = yPointRight + 12.0F;
        }
    }

    /**
     * r1 sets the inner disc radius directly, and the outer disc shrinks as r2 grows; for example,
     * r2 = 28 gives an outer radius of 100.
     */
    public void update(int r1, int r2) {
        innerRadius = r1;
        outerRadius = 128 - r2;
    }
}
