/*
 * Renders each MacroBornInfo item as a 66dp by 36dp cell built in code: a FrameLayout with five
 * 10dp-high bars, of which status and flag leave one visible, and a 16dp direction arrow drawn on
 * top. The constructor builds four GradientDrawables once. Every cell that convert builds reuses
 * those same instances, so changing one restyles all cells. convert creates the view tree only
 * when no recycled view is passed in and keeps the children in a ViewHolder stored as the view's
 * tag. On every call it reapplies bar visibility, arrow image and rotation from the item and its
 * position.
 */
package cc.dordenix.chirp.l735.adapter;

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
import cc.dordenix.chirp.l735.entity.MacroBornInfo;

public class MacroBornAdapter extends BaseNextAdapter<MacroBornInfo> {
    
    /**
     * Shared backgrounds. 1 is a fully rounded bar in color_282B32 and 2 is a fully rounded accent
     * bar. 3 is an accent bar rounded only on its left corners, and 4 is one rounded only on its
     * right corners.
     */
    GradientDrawable statusBackground1, statusBackground2,
            statusBackground3, statusBackground4;

    /**
     * Radius read from _16dp. convert also uses it as the width and height of the direction icon.
     */
    int cornerRadius;
    int accentColor;

    public MacroBornAdapter(Context context) {
        cornerRadius = context.getResources().getDimensionPixelSize(R.dimen._16dp);
        accentColor = ContextCompat.getColor(context, R.color.color_7EFFF9);

        statusBackground1 = new GradientDrawable();
        statusBackground1.setShape(GradientDrawable.RECTANGLE);
        statusBackground1.setCornerRadius(cornerRadius);
        statusBackground1.setColor(ContextCompat.getColor(context, R.color.color_282B32));

        statusBackground2 = new GradientDrawable();
        statusBackground2.setShape(GradientDrawable.RECTANGLE);
        statusBackground2.setCornerRadius(cornerRadius);
        statusBackground2.setColor(accentColor);

        statusBackground3 = new GradientDrawable();
        statusBackground3.setShape(GradientDrawable.RECTANGLE);
        // Radii come in x/y pairs per corner, clockwise from top-left, so this rounds only the
        // top-left and bottom-left corners.
        statusBackground3.setCornerRadii(
                new float[]{cornerRadius, cornerRadius, 0, 0, 0, 0, cornerRadius, cornerRadius});
        statusBackground3.setColor(accentColor);

        statusBackground4 = new GradientDrawable();
        statusBackground4.setShape(GradientDrawable.RECTANGLE);
        // Mirror of the array above: only top-right and bottom-right are rounded.
        statusBackground4.setCornerRadii(
                new float[]{0, 0, cornerRadius, cornerRadius, cornerRadius, cornerRadius, 0, 0});
        statusBackground4.setColor(accentColor);
    }

    /**
     * Redraws the cells through notifyDataSetChanged. Call it after changing items' status, flag
     * or direction in place, since convert reads those values afresh on each call.
     */
    public void update() {
        notifyDataSetChanged();
    }

    @Override
    public View convert(MacroBornInfo info, int position, View convertView, Context context) {
        ViewHolder holder;
        // A null convertView means there is no recycled cell, so the whole tree is built here.
        // Otherwise the holder is taken from the tag and only the state below is reapplied.
        if (convertView == null) {
            FrameLayout frameLayout = new FrameLayout(context);
            convertView = frameLayout;
            
            // Sizes in use: the cell is 66x36dp, the centred bar is 50dp wide, the side bars are
            // 58dp and the full bar is 66dp, and all bars are 10dp high.
            int width = context.getResources().getDimensionPixelSize(R.dimen._66dp);
            int height = context.getResources().getDimensionPixelSize(R.dimen._36dp);
            int rectangleLayoutWidth = context.getResources().getDimensionPixelSize(R.dimen._50dp);
            int rectangleLayoutBottomTopWidth = context.getResources().getDimensionPixelSize(R.dimen._58dp);
            int rectangleLayoutLeftRightHeight = context.getResources().getDimensionPixelSize(R.dimen._10dp);
            
            frameLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(width, height));

            FrameLayout.LayoutParams rlStatus1Params =
                    new FrameLayout.LayoutParams(rectangleLayoutWidth
                            , rectangleLayoutLeftRightHeight);
            rlStatus1Params.gravity = Gravity.CENTER;

            FrameLayout.LayoutParams rlStatus3Params = new FrameLayout.LayoutParams(rectangleLayoutBottomTopWidth
                    , rectangleLayoutLeftRightHeight);
            // Docked to the left, this 58dp bar ends 8dp short of the 66dp cell's right edge.
            // rlStatus4Params is the same on the right.
            rlStatus3Params.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;

            FrameLayout.LayoutParams rlStatus4Params = new FrameLayout.LayoutParams(rectangleLayoutBottomTopWidth
                    , rectangleLayoutLeftRightHeight);
            rlStatus4Params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;

            FrameLayout.LayoutParams rlStatus5Params = new FrameLayout.LayoutParams(width
                    , rectangleLayoutLeftRightHeight);
            rlStatus5Params.gravity = Gravity.CENTER_VERTICAL;
            
            holder = new ViewHolder();
            holder.rlStatus1 = new LinearLayout(context);
            holder.rlStatus1.setLayoutParams(rlStatus1Params);
            holder.rlStatus1.setBackground(statusBackground1);

            holder.rlStatus2 = new LinearLayout(context);
            // rlStatus2 shares the same LayoutParams instance as rlStatus1, so both are the same
            // centred 50dp bar and differ only in colour.
            holder.rlStatus2.setLayoutParams(rlStatus1Params);
            holder.rlStatus2.setBackground(statusBackground2);

            holder.rlStatus3 = new LinearLayout(context);
            holder.rlStatus3.setLayoutParams(rlStatus3Params);
            // The bar docked at the left edge gets the right-rounded drawable, so only its inner
            // end is round. rlStatus4 below is the mirror image with the left-rounded drawable.
            holder.rlStatus3.setBackground(statusBackground4);

            holder.rlStatus4 = new LinearLayout(context);
            holder.rlStatus4.setLayoutParams(rlStatus4Params);
            holder.rlStatus4.setBackground(statusBackground3);

            holder.rlStatus5 = new LinearLayout(context);
            holder.rlStatus5.setLayoutParams(rlStatus5Params);
            // The full-width bar gets a plain colour with no rounding, since it runs to both cell
            // edges.
            holder.rlStatus5.setBackgroundColor(accentColor);

            holder.ivDirection = new AppCompatImageView(context);
            FrameLayout.LayoutParams ivDirectionParams =
                    new FrameLayout.LayoutParams(cornerRadius, cornerRadius);
            ivDirectionParams.gravity = Gravity.CENTER;
            holder.ivDirection.setLayoutParams(ivDirectionParams);

            // FrameLayout draws children in the order they are added, so the icon, added last,
            // sits on top of whichever bar is visible.
            frameLayout.addView(holder.rlStatus1);
            frameLayout.addView(holder.rlStatus2);
            frameLayout.addView(holder.rlStatus3);
            frameLayout.addView(holder.rlStatus4);
            frameLayout.addView(holder.rlStatus5);
            frameLayout.addView(holder.ivDirection);

            // Storing the holder as the tag is what lets a recycled cell skip the build step.
            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        int status = info.getStatus();
        int flag = info.getFlag();
        // Only status 0 and 1 set the bars' visibility. Status 0 shows the neutral centred bar,
        // and status 1 shows the accent centred bar unless the flag picks another.
        if (status == 0) {
            holder.rlStatus1.setVisibility(View.VISIBLE);
            holder.rlStatus2.setVisibility(View.GONE);
            holder.rlStatus3.setVisibility(View.GONE);
            holder.rlStatus4.setVisibility(View.GONE);
            holder.rlStatus5.setVisibility(View.GONE);
        } else if (status == 1) {
            holder.rlStatus1.setVisibility(View.GONE);
            holder.rlStatus2.setVisibility(View.VISIBLE);
            holder.rlStatus3.setVisibility(View.GONE);
            holder.rlStatus4.setVisibility(View.GONE);
            holder.rlStatus5.setVisibility(View.GONE);

            // The flag selects which segment is highlighted instead
            if (flag == 2){
                // Flag 2 shows the right-docked bar, 3 the left-docked bar and 4 the full-width
                // bar. Any other flag keeps the centred accent bar set just above.
                holder.rlStatus1.setVisibility(View.GONE);
                holder.rlStatus2.setVisibility(View.GONE);
                holder.rlStatus3.setVisibility(View.GONE);
                holder.rlStatus4.setVisibility(View.VISIBLE);
                holder.rlStatus5.setVisibility(View.GONE);
            }else if (flag == 3){
                holder.rlStatus1.setVisibility(View.GONE);
                holder.rlStatus2.setVisibility(View.GONE);
                holder.rlStatus3.setVisibility(View.VISIBLE);
                holder.rlStatus4.setVisibility(View.GONE);
                holder.rlStatus5.setVisibility(View.GONE);
            }else if (flag == 4){
                holder.rlStatus1.setVisibility(View.GONE);
                holder.rlStatus2.setVisibility(View.GONE);
                holder.rlStatus3.setVisibility(View.GONE);
                holder.rlStatus4.setVisibility(View.GONE);
                holder.rlStatus5.setVisibility(View.VISIBLE);
            }
        }
        // Direction codes 1 to 8 run clockwise from straight up in 45-degree steps, so the
        // rotation is (code - 1) * 45. For example, code 6 gives 225 degrees, and code 0 hides the
        // arrow.
        int direction = info.getDirection();
        // Only the first three positions get an arrow: red, blue and white in that order. The icon
        // is made visible first because a recycled cell may have hidden it.
        if (position == 0) {
            holder.ivDirection.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.macro_right_item_center_icon_red));
            holder.ivDirection.setVisibility(View.VISIBLE);
            if (direction == 5) {// 下
                holder.ivDirection.setRotation(180f);
            } else if (direction == 4) {// 右下
                holder.ivDirection.setRotation(135f);
            } else if (direction == 3) {// 右
                holder.ivDirection.setRotation(90f);
            } else if (direction == 2) {// 右上
                holder.ivDirection.setRotation(45f);
            } else if (direction == 1) {// 正上
                holder.ivDirection.setRotation(0f);
            } else if (direction == 8) {// 左上
                holder.ivDirection.setRotation(315f);
            } else if (direction == 7) {// 左
                holder.ivDirection.setRotation(270f);
            } else if (direction == 6) {// 左下
                holder.ivDirection.setRotation(225f);
            } else if (direction == 0) {// 无
                holder.ivDirection.setVisibility(View.GONE);
            }
        } else if (position == 1) {
            holder.ivDirection.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.macro_right_item_center_icon_blue));
            holder.ivDirection.setVisibility(View.VISIBLE);
            if (direction == 5) {// 下
                holder.ivDirection.setRotation(180f);
            } else if (direction == 4) {// 右下
                holder.ivDirection.setRotation(135f);
            } else if (direction == 3) {// 右
                holder.ivDirection.setRotation(90f);
            } else if (direction == 2) {// 右上
                holder.ivDirection.setRotation(45f);
            } else if (direction == 1) {// 正上
                holder.ivDirection.setRotation(0f);
            } else if (direction == 8) {// 左上
                holder.ivDirection.setRotation(315f);
            } else if (direction == 7) {// 左
                holder.ivDirection.setRotation(270f);
            } else if (direction == 6) {// 左下
                holder.ivDirection.setRotation(225f);
            } else if (direction == 0) {// 无
                holder.ivDirection.setVisibility(View.GONE);
            }
        } else if (position == 2) {
            // At position 2, only the straight codes 1, 3, 5 and 7 set a rotation. Diagonal codes
            // leave the icon visible at the rotation it already had.
            holder.ivDirection.setImageDrawable(ContextCompat.getDrawable(context, R.mipmap.macro_right_item_center_icon_white));
            holder.ivDirection.setVisibility(View.VISIBLE);
            if (direction == 5) {// 下
                holder.ivDirection.setRotation(180f);
            } else if (direction == 3) {// 右
                holder.ivDirection.setRotation(90f);
            } else if (direction == 1) {// 正上
                holder.ivDirection.setRotation(0f);
            } else if (direction == 7) {// 左
                holder.ivDirection.setRotation(270f);
            } else if (direction == 0) {// 无
                holder.ivDirection.setVisibility(View.GONE);
            }
        } else {
            // Positions from 3 onward never show an arrow.
            holder.ivDirection.setVisibility(View.GONE);
        }
        
        return convertView;
    }

    /**
     * Holds the five bars and the arrow so a recycled cell can be updated without rebuilding.
     */
    static class ViewHolder {
        LinearLayout rlStatus1, rlStatus2, rlStatus3, rlStatus4, rlStatus5;
        AppCompatImageView ivDirection;
    }
}
