/*
 * Renders each MacroBornInfo as a 66dp by 36dp cell holding five stacked colored blocks and a
 * direction icon. The constructor prepares four GradientDrawable shapes once, and every cell's
 * blocks reuse those same instances as backgrounds. convert builds the view tree only when no
 * recycled view is passed, and keeps the children in a ViewHolder stored as the view's tag. On
 * every call it then picks the visible block from the item's status and flag, and rotates or hides
 * the icon from the item's position and direction.
 */
package cc.dordenix.chirp.p735.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseNextAdapter;
import cc.dordenix.chirp.p735.entity.MacroBornInfo;

public class MacroBornAdapter extends BaseNextAdapter<MacroBornInfo> {

    /**
     * Converted to pixels from a 16dp resource; besides rounding the blocks, it also sets the
     * width and height of the direction icon.
     */
    int cornerRadius; // 圆角半径
    /**
     * Fill color shared by every highlighted block: the status2 to status4 shapes and the plain
     * full-width block.
     */
    int highlightColor; // 高亮颜色

    // 按键方向亮块形状
    GradientDrawable status1Drawable;
    /**
     * status1 is the fully rounded block in the dim color shown for status 0, and status2 is the
     * same shape in the highlight color; status3 and status4 are highlighted and rounded on one
     * side only.
     */
    GradientDrawable status2Drawable;
    GradientDrawable status3Drawable;
    GradientDrawable status4Drawable;

    /**
     * All shapes are built once here, so every cell shares the same drawable objects, and a color
     * or radius changed here affects all cells.
     */
    public MacroBornAdapter(Context context) {
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen._16dp);
        highlightColor = ContextCompat.getColor(context, R.color.color_7EFFF9);
        status1Drawable = new GradientDrawable();
        status1Drawable.setShape(GradientDrawable.RECTANGLE);
        status1Drawable.setCornerRadius(cornerRadius);
        status1Drawable.setColor(ContextCompat.getColor(context, R.color.color_282B32));

        status2Drawable = new GradientDrawable();
        status2Drawable.setShape(GradientDrawable.RECTANGLE);
        status2Drawable.setCornerRadius(cornerRadius);
        status2Drawable.setColor(highlightColor);

        status4Drawable = new GradientDrawable();
        status4Drawable.setShape(GradientDrawable.RECTANGLE);
        // Radii run in x,y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the left corners are rounded; this shape goes on the right-pinned block, which leaves
        // its square end at the cell's right edge.
        status4Drawable.setCornerRadii(new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
        status4Drawable.setColor(highlightColor);

        status3Drawable = new GradientDrawable();
        status3Drawable.setShape(GradientDrawable.RECTANGLE);
        // Mirror of status4: only the top-right and bottom-right corners are rounded, and the
        // shape goes on the left-pinned block, so its square end meets the cell's left edge.
        status3Drawable.setCornerRadii(new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
        status3Drawable.setColor(highlightColor);
    }

    /**
     * Redraws all cells through convert, so changed statuses, flags or directions in the existing
     * items become visible.
     */
    public void update() {
        notifyDataSetChanged();
    }

    /**
     * Returns the cell for item at pos, where view is either a recycled cell from this adapter or
     * null. Visibility and rotation are set only in the branches below, so any value left unset
     * keeps whatever the recycled view last showed.
     */
    @Override
    public View convert(MacroBornInfo item, int pos, View view, Context context) {
        ViewHolder viewHolder;
        // First use: build the frame and its six children once; later calls only change
        // visibility, image and rotation.
        if (view == null) {
            FrameLayout layout = new FrameLayout(context);
            view = layout;
            // 设置布局参数
            int layoutWidth = context.getResources().getDimensionPixelSize(R.dimen._66dp);
            int layoutHeight = context.getResources().getDimensionPixelSize(R.dimen._36dp);

            int rectangleLayoutWidth = context.getResources().getDimensionPixelSize(R.dimen._50dp);
            int rectangleLayoutBottomTopWidth = context.getResources().getDimensionPixelSize(R.dimen._58dp);
            int rectangleLayoutLeftRightHeight = context.getResources().getDimensionPixelSize(R.dimen._10dp);


            FrameLayout.LayoutParams btnParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            layout.setLayoutParams(btnParams);

            // Shared by rlStatus1 and rlStatus2: a 50dp by 10dp bar centered in the 66dp cell,
            // which leaves 8dp on each side.
            FrameLayout.LayoutParams rlStatus1Params = new FrameLayout.LayoutParams(rectangleLayoutWidth, rectangleLayoutLeftRightHeight);
            rlStatus1Params.gravity = Gravity.CENTER; // 设置重力中心

            // The one-sided blocks are 58dp wide and pinned to one side, leaving the 8dp gap on
            // their rounded side only.
            FrameLayout.LayoutParams rlStatus3Params = new FrameLayout.LayoutParams(rectangleLayoutBottomTopWidth, rectangleLayoutLeftRightHeight);
            rlStatus3Params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL; // 设置重力为左边
            FrameLayout.LayoutParams rlStatus4Params = new FrameLayout.LayoutParams(rectangleLayoutBottomTopWidth, rectangleLayoutLeftRightHeight);
            rlStatus4Params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL; // 设置重力为右边

            // Full cell width, so this block touches both cell edges.
            FrameLayout.LayoutParams rlStatus5Params = new FrameLayout.LayoutParams(layoutWidth, rectangleLayoutLeftRightHeight);
            rlStatus5Params.gravity = Gravity.CENTER_VERTICAL; // 设置重力为垂直居中


            viewHolder = new ViewHolder();

            // 创建矩形亮块
            viewHolder.rlStatus1 = new LinearLayout(context);
            viewHolder.rlStatus1.setLayoutParams(rlStatus1Params);
            viewHolder.rlStatus1.setBackground(status1Drawable);

            // 创建矩形亮块
            viewHolder.rlStatus2 = new LinearLayout(context);
            viewHolder.rlStatus2.setLayoutParams(rlStatus1Params);
            viewHolder.rlStatus2.setBackground(status2Drawable);

            // 根据按键不同，矩形框形状需要改变
            viewHolder.rlStatus3 = new LinearLayout(context);
            viewHolder.rlStatus3.setLayoutParams(rlStatus3Params);
            viewHolder.rlStatus3.setBackground(status3Drawable);

            // 根据按键不同，矩形框形状需要改变
            viewHolder.rlStatus4 = new LinearLayout(context);
            viewHolder.rlStatus4.setLayoutParams(rlStatus4Params);
            viewHolder.rlStatus4.setBackground(status4Drawable);

            // 创建矩形亮块
            viewHolder.rlStatus5 = new LinearLayout(context);
            viewHolder.rlStatus5.setLayoutParams(rlStatus5Params);
            // A plain color instead of a shape, so this block has square corners at both ends.
            viewHolder.rlStatus5.setBackgroundColor(highlightColor);

            // 方向
            viewHolder.ivDirection = new AppCompatImageView(context);
            // A square icon of cornerRadius pixels (16dp), centered over the bars.
            FrameLayout.LayoutParams directionParams = new FrameLayout.LayoutParams(cornerRadius, cornerRadius);
            directionParams.gravity = Gravity.CENTER; // 设置重力中心
            viewHolder.ivDirection.setLayoutParams(directionParams);

            // Add order is draw order, so the icon, added last, sits above any visible bar.
            layout.addView(viewHolder.rlStatus1);
            layout.addView(viewHolder.rlStatus2);
            layout.addView(viewHolder.rlStatus3);
            layout.addView(viewHolder.rlStatus4);
            layout.addView(viewHolder.rlStatus5);
            layout.addView(viewHolder.ivDirection);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        int bornStatus = item.getStatus();
        int flag = item.getFlag();
        // Status 0 shows only the dim centered bar, and status 1 the highlighted one. Any other
        // status changes no visibility, so a recycled view keeps the blocks of the item it showed
        // before.
        if (bornStatus == 0) {
            viewHolder.rlStatus1.setVisibility(View.VISIBLE);
            viewHolder.rlStatus2.setVisibility(View.GONE);
            viewHolder.rlStatus3.setVisibility(View.GONE);
            viewHolder.rlStatus4.setVisibility(View.GONE);
            viewHolder.rlStatus5.setVisibility(View.GONE);
        } else if (bornStatus == 1) {
            viewHolder.rlStatus1.setVisibility(View.GONE);
            viewHolder.rlStatus2.setVisibility(View.VISIBLE);
            viewHolder.rlStatus3.setVisibility(View.GONE);
            viewHolder.rlStatus4.setVisibility(View.GONE);
            viewHolder.rlStatus5.setVisibility(View.GONE);
            // Flag 2 picks the right-pinned block rounded on its left, flag 3 the left-pinned
            // block rounded on its right, and flag 4 the full-width block; any other flag keeps
            // rlStatus2 from above.
            if (flag == 2) {
                viewHolder.rlStatus1.setVisibility(View.GONE);
                viewHolder.rlStatus2.setVisibility(View.GONE);
                viewHolder.rlStatus3.setVisibility(View.GONE);
                viewHolder.rlStatus4.setVisibility(View.VISIBLE);
                viewHolder.rlStatus5.setVisibility(View.GONE);
            } else if (flag == 3) {
                viewHolder.rlStatus1.setVisibility(View.GONE);
                viewHolder.rlStatus2.setVisibility(View.GONE);
                viewHolder.rlStatus3.setVisibility(View.VISIBLE);
                viewHolder.rlStatus4.setVisibility(View.GONE);
                viewHolder.rlStatus5.setVisibility(View.GONE);
            } else if (flag == 4) {
                viewHolder.rlStatus1.setVisibility(View.GONE);
                viewHolder.rlStatus2.setVisibility(View.GONE);
                viewHolder.rlStatus3.setVisibility(View.GONE);
                viewHolder.rlStatus4.setVisibility(View.GONE);
                viewHolder.rlStatus5.setVisibility(View.VISIBLE);
            }
        }

        int stickDirection = item.getDirection(); // 摇杆方向

        // Only positions 0, 1 and 2 get a direction icon, each with its own image (the _red, _blue
        // and _white resources).
        if(pos==0){
            viewHolder.ivDirection.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.macro_right_item_center_icon_red));
            viewHolder.ivDirection.setVisibility(View.VISIBLE);
            // Directions 1 to 8 map to (direction - 1) * 45 degrees, so 6 gives 225, and 0 hides
            // the icon. Any other value leaves the icon visible at the rotation it already had.
            if (stickDirection == 5) {
                viewHolder.ivDirection.setRotation(180);
            } else if (stickDirection == 4) {
                viewHolder.ivDirection.setRotation(135);
            } else if (stickDirection == 3) {
                viewHolder.ivDirection.setRotation(90);
            } else if (stickDirection == 2) {
                viewHolder.ivDirection.setRotation(45);
            } else if (stickDirection == 1) {
                viewHolder.ivDirection.setRotation(0);
            } else if (stickDirection == 8) {
                viewHolder.ivDirection.setRotation(315);
            } else if (stickDirection == 7) {
                viewHolder.ivDirection.setRotation(270);
            } else if (stickDirection == 6) {
                viewHolder.ivDirection.setRotation(225);
            } else if (stickDirection == 0) {
                viewHolder.ivDirection.setVisibility(View.GONE);
            }
        }else if(pos==1){
            // Same direction-to-angle mapping as position 0, only with the blue image.
            viewHolder.ivDirection.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.macro_right_item_center_icon_blue));
            viewHolder.ivDirection.setVisibility(View.VISIBLE);
            if (stickDirection == 5) {
                viewHolder.ivDirection.setRotation(180);
            } else if (stickDirection == 4) {
                viewHolder.ivDirection.setRotation(135);
            } else if (stickDirection == 3) {
                viewHolder.ivDirection.setRotation(90);
            } else if (stickDirection == 2) {
                viewHolder.ivDirection.setRotation(45);
            } else if (stickDirection == 1) {
                viewHolder.ivDirection.setRotation(0);
            } else if (stickDirection == 8) {
                viewHolder.ivDirection.setRotation(315);
            } else if (stickDirection == 7) {
                viewHolder.ivDirection.setRotation(270);
            } else if (stickDirection == 6) {
                viewHolder.ivDirection.setRotation(225);
            } else if (stickDirection == 0) {
                viewHolder.ivDirection.setVisibility(View.GONE);
            }
        }else if(pos==2){
            viewHolder.ivDirection.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.macro_right_item_center_icon_white));
            viewHolder.ivDirection.setVisibility(View.VISIBLE);
            // Position 2 handles only 1, 3, 5 and 7 (0, 90, 180 and 270 degrees) plus 0;
            // directions 2, 4, 6 and 8 keep the icon visible at its previous rotation.
            if (stickDirection == 5) {
                viewHolder.ivDirection.setRotation(180);
            } else if (stickDirection == 3) {
                viewHolder.ivDirection.setRotation(90);
            }  else if (stickDirection == 1) {
                viewHolder.ivDirection.setRotation(0);
            } else if (stickDirection == 7) {
                viewHolder.ivDirection.setRotation(270);
            } else if (stickDirection == 0) {
                viewHolder.ivDirection.setVisibility(View.GONE);
            }
        } else{
            // Any other position hides the icon, which also clears an icon left on a recycled
            // view.
            viewHolder.ivDirection.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Caches a cell's six children: rlStatus1 to rlStatus5 are the centered dim, centered
     * highlighted, left-pinned, right-pinned and full-width blocks, and ivDirection is the
     * centered icon.
     */
    static class ViewHolder {

        LinearLayout rlStatus1;
        LinearLayout rlStatus2;
        LinearLayout rlStatus3;
        LinearLayout rlStatus4;
        LinearLayout rlStatus5;

        /**
         * 方向
         */
        AppCompatImageView ivDirection;
    }
}
