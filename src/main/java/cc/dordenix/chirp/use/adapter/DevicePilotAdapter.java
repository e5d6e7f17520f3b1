/*
 * Binds the rows of the left-hand list, each showing its name. The checked row gets a visible
 * accent bar and a filled background, while other rows hide the bar and go transparent. One
 * rounded drawable, built in the constructor, is shared as the bar background for every row.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.use.entity.DevicePilotInfo;

import java.util.List;

/**
 * 左侧适配器
 */
public class DevicePilotAdapter extends BaseViewAdapter<DevicePilotInfo> {
    /**
     * Built once with a _1dp corner radius and a color_555bff fill. The same instance backs every
     * row's bar.
     */
    private GradientDrawable drawable = new GradientDrawable();

    public DevicePilotAdapter(Context mContext, List<DevicePilotInfo> mLists) {
        super(mContext, mLists, R.layout.item_device_list_left);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(0, 0);
        drawable.setCornerRadius(mContext.getResources().getDimension(R.dimen._1dp));
        drawable.setColor(ContextCompat.getColor(mContext, R.color.color_555bff));
    }

    @Override
    public void convert(ViewHolder holder, DevicePilotInfo devicePilotInfo, int position) {
        holder.setBackground(R.id.horizontal_bar, drawable);

        RelativeLayout relativeLayout = holder.getView(R.id.left_list_item);
        View view = holder.getView(R.id.horizontal_bar);
        view.setBackground(drawable);
        // Both branches set the bar visibility and the row background, so a reused row never keeps
        // the highlight of a previously checked item.
        if (devicePilotInfo.isChecked()) {
            view.setVisibility(View.VISIBLE);
            relativeLayout.setBackgroundColor(ContextCompat.getColor(mContext, R.color.color_292A3F));
        } else {
            view.setVisibility(View.GONE);
            relativeLayout.setBackgroundColor(Color.TRANSPARENT);
        }
        holder.setText(R.id.left_text_content, devicePilotInfo.getName());
    }
}
