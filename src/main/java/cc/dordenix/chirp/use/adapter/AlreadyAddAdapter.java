/*
 * Binds each added-device row. It loads the device picture from its file URL with Glide, shows the
 * device name, and fills two status labels: one for the connection state and one for whether
 * Bluetooth is open. The constructor builds two rounded-rectangle backgrounds once, and every
 * row's status labels share those same two drawable instances.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.info.DeviceInfo;

import com.bumptech.glide.Glide;

import java.util.List;

/**
 * 蓝牙连接状态适配器
 *
 */
public class AlreadyAddAdapter extends BaseViewAdapter<DeviceInfo> {
    /**
     * Background for the connection-status label. It is built once in the constructor and set on
     * that label in every row.
     */
    private GradientDrawable drawable = new GradientDrawable();
    private GradientDrawable drawableNext;

    public AlreadyAddAdapter(Context mContext, List<DeviceInfo> mLists, int mItemLayoutRes) {
        super(mContext, mLists, mItemLayoutRes);
        drawable.setShape(GradientDrawable.RECTANGLE);
        drawable.setStroke(0, 0);
        // getDimension turns the _20dp resource into a corner radius in pixels. A stroke width of
        // 0 draws no border.
        drawable.setCornerRadius(mContext.getResources().getDimension(R.dimen._20dp));
        drawable.setColor(mContext.getResources().getColor(R.color.color_292A3F));

        drawableNext = new GradientDrawable();
        drawableNext.setShape(GradientDrawable.RECTANGLE);
        drawableNext.setStroke(0, 0);
        drawableNext.setCornerRadius(mContext.getResources().getDimension(R.dimen._20dp));
        drawableNext.setColor(mContext.getResources().getColor(R.color.color_292A3F));
    }

    @Override
    public void convert(ViewHolder holder, DeviceInfo deviceInfo, int position) {
        ImageView imageView = holder.getView(R.id.image_url_device);
        Glide.with(mContext)
                .load(deviceInfo.getFileUrl())
                .into(imageView);
        holder.setText(R.id.device_name, deviceInfo.getName());

        TextView connectStatus = holder.getView(R.id.ble_connect_status);
        TextView openStatus = holder.getView(R.id.ble_open_status);
        connectStatus.setBackground(drawable);
        openStatus.setBackground(drawableNext);
        // Both branches set the text and the text color, so a reused row view never keeps the
        // previous device's connection state.
        if (deviceInfo.isConnect()) {
            connectStatus.setText(mContext.getResources().getString(R.string.already_connect));
            connectStatus.setTextColor(mContext.getResources().getColor(R.color.color_37FF4B));
        } else {
            connectStatus.setText(mContext.getResources().getString(R.string.not_connect));
            connectStatus.setTextColor(mContext.getResources().getColor(R.color.color_FF5B37));
        }

        // Only the label text depends on isOpenBle. The background stays the shared drawableNext
        // in both cases.
        if (deviceInfo.isOpenBle()) {
            openStatus.setText(mContext.getResources().getString(R.string.blue_already_open));
        } else {
            openStatus.setText(mContext.getResources().getString(R.string.blue_not_open));
        }
    }
}
