/*
 * Renders each MacroDeputyInfo as a 46dp by 36dp frame with a centered 22dp image; the frame and
 * image are created once per recycled view and found again through the ViewHolder tag.
 */
package cc.dordenix.chirp.p735.adapter;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatImageView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseNextAdapter;
import cc.dordenix.chirp.p735.entity.MacroDeputyInfo;

public class MacroDeputyAdapter extends BaseNextAdapter<MacroDeputyInfo> {

    @Override
    public View convert(MacroDeputyInfo macroDeputyInfo, int pos, View convertView, Context context) {
        ViewHolder viewHolder;
        // A null convertView means there is no cell to reuse, so the tree is built here.
        if (convertView == null) {
            FrameLayout layout = new FrameLayout(context);
            convertView = layout;
            // 设置布局参数
            int layoutWidth = context.getResources().getDimensionPixelSize(R.dimen._46dp);
            int layoutHeight = context.getResources().getDimensionPixelSize(R.dimen._36dp);
            int resWidth = context.getResources().getDimensionPixelSize(R.dimen._22dp);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            layout.setLayoutParams(params);

            viewHolder = new ViewHolder();
            viewHolder.imageView = new AppCompatImageView(context);
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(resWidth, resWidth);
            imageParams.gravity = Gravity.CENTER; // 设置重力中心
            layout.addView(viewHolder.imageView,imageParams);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // The drawable comes from mDataList at pos rather than from the passed item, and it is set
        // as the background, so it is stretched to fill the 22dp square.
        viewHolder.imageView.setBackgroundResource(mDataList.get(pos).getResId());
        return convertView;
    }

    static class ViewHolder {
        AppCompatImageView imageView;
    }

}
