/*
 * Draws one filled circle of radius 12 at a point that defaults to (128, 128), with its colour
 * taken from a colour resource.
 */
package cc.dordenix.chirp.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;

public class VerifyView extends View {

    Paint paintOval;
    Context context;

    float x = 128f;
    float y = 128f;

    public VerifyView(Context context) {
        super(context);
        init(context);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        // Overrides draw rather than onDraw, so the circle is painted over everything the base
        // view draws.
        canvas.drawCircle(x, y, 12f, paintOval);
    }

    /**
     * Replaces the paint without calling invalidate, so the new colour appears at the next redraw.
     */
    public void setColor(int resId) {
        paintOval = new Paint();
        paintOval.setStyle(Paint.Style.FILL);
        paintOval.setColor(ContextCompat.getColor(context, resId));
    }

    private void init(Context context) {
        this.context = context;
        paintOval = new Paint();
        paintOval.setStyle(Paint.Style.FILL);
        paintOval.setColor(ContextCompat.getColor(context, R.color.color_FF5B37));
    }

    public void setPoint(int x, int y) {
        // Coordinates below 128 move 12 px up or right, those above 140 move 12 px down or left,
        // and 128..140 are kept, e.g. (100, 200) becomes (112, 188).
        if (x < 128f) {
            this.x = x + 12;
        } else if (x > 140){
            this.x = x - 12;
        } else {
            this.x = x;
        }
        if (y < 128f) {
            this.y = y + 12;
        } else if(y > 140) {
            this.y = y - 12;
        }else {
            this.y = y;
        }
        invalidate();
    }
}
