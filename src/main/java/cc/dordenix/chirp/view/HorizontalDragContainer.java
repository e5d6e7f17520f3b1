/*
 * A frame layout that lets the user slide its children sideways by changing their left margin.
 * Because it never intercepts, children see touches first, and onTouchEvent gets only the ones
 * they leave unhandled. A down on a child picks it, each move shifts it by the finger's x delta
 * clamped inside the container, and up or cancel drops it.
 */
package cc.dordenix.chirp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class HorizontalDragContainer extends FrameLayout {

    private float lastX;
    private View draggedView;

    public HorizontalDragContainer(@NonNull Context context) {
        this(context, null);
    }

    public HorizontalDragContainer(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalDragContainer(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Returning false lets children receive touches first, so a child that consumes its own down
     * event is never dragged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return false;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on a hit keeps the following move events coming to this view,
                // while a miss falls through to the superclass.
                draggedView = findChildViewUnder(event.getX(), event.getY());
                if (draggedView != null) {
                    lastX = event.getX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (draggedView != null) {
                    float currentX = event.getX();
                    float deltaX = currentX - lastX;
                    updateViewPosition(draggedView, deltaX);
                    lastX = currentX;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                draggedView = null;
                break;
        }
        return super.onTouchEvent(event);
    }

    /**
     * After the delta is added the margin is truncated toward zero, then clamped to 0 and to the
     * container width minus the child width. For example, with a 300 px container, a 100 px child,
     * margin 180 and delta 40.5, it becomes 220 and is then capped at 200. A child wider than the
     * container makes the upper bound negative, and that bound wins.
     */
    private void updateViewPosition(View view, float deltaX) {
        MarginLayoutParams layoutParams = (MarginLayoutParams) view.getLayoutParams();
        layoutParams.leftMargin = (int) (layoutParams.leftMargin + deltaX);
        layoutParams.leftMargin = Math.max(0, layoutParams.leftMargin);
        int maxLeftMargin = getWidth() - view.getWidth();
        layoutParams.leftMargin = Math.min(layoutParams.leftMargin, maxLeftMargin);
        view.setLayoutParams(layoutParams);
    }

    /**
     * Walks children from last to first, so the topmost drawn child under the point wins; hit
     * rects are in this layout's coordinates, which match the event's x and y.
     */
    private View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            Rect hitRect = new Rect();
            child.getHitRect(hitRect);
            if (hitRect.contains((int) x, (int) y)) {
                return child;
            }
        }
        return null;
    }
}
