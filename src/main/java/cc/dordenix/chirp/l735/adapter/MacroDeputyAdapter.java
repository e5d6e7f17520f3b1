/*
 * Shows each MacroDeputyInfo as a 46dp by 36dp cell holding a 22dp square whose background is the
 * item's drawable resource. convert builds the FrameLayout and its child only when no recycled
 * view is passed in, and keeps the child in a ViewHolder set as the tag. On every call it sets the
 * background from the list entry at this position.
 */
package cc.dordenix.chirp.l735.adapter;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

import androidx.appcompat.widget.AppCompatTextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseNextAdapter;
import cc.dordenix.chirp.l735.entity.MacroDeputyInfo;

public class MacroDeputyAdapter extends BaseNextAdapter<MacroDeputyInfo> {
    
    @Override
    public View convert(MacroDeputyInfo info, int position, View convertView, Context context) {
        ViewHolder holder;
        if (convertView == null) {
            FrameLayout frameLayout = new FrameLayout(context);
            convertView = frameLayout;

            int width = context.getResources().getDimensionPixelSize(R.dimen._46dp);
            int height = context.getResources().getDimensionPixelSize(R.dimen._36dp);
            int iconSize = context.getResources().getDimensionPixelSize(R.dimen._22dp);
            frameLayout.setLayoutParams(
                    new FrameLayout.LayoutParams(width, height));
            holder = new ViewHolder();
            holder.imageView = new AppCompatTextView(context);
            // No gravity is set, so FrameLayout places the square at the cell's top-left corner.
            FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(iconSize, iconSize);
            frameLayout.addView(holder.imageView, imageParams);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Reads the item from mDataList by position rather than through the info argument.
        holder.imageView.setBackgroundResource(mDataList.get(position).getResId());
        return convertView;
    }
    
    static class ViewHolder {
        AppCompatTextView imageView;
    }
}
