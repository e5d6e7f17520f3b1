/*
 * Binds the device list rows on the right. Each row shows the device name and loads the picture
 * from its file URL into the row's image view with Glide.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.widget.ImageView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.use.entity.DeviceRealInfo;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 设备列表适配器
 */
public class DeviceRealAdapter extends BaseViewAdapter<DeviceRealInfo> {

    public DeviceRealAdapter(Context mContext, List<DeviceRealInfo> mLists) {
        super(mContext, mLists, R.layout.item_device_list_right);
    }

    @Override
    public void convert(ViewHolder holder, DeviceRealInfo deviceRealInfo, int position) {
        holder.setText(R.id.content_name, deviceRealInfo.getName());
        ImageView imageView = holder.getView(R.id.image_view);
        // A new load is issued on every bind, so a reused image view gets this row's picture.
        Glide.with(mContext)
                .load(deviceRealInfo.getFileUrl())
                .into(imageView);
    }
}
