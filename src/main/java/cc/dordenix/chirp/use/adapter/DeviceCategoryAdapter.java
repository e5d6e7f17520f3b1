/*
 * Drives the category list on the left of the store screen as a RecyclerView adapter. Each item
 * layout holds two alternate containers, a checked style and an unchecked style. Binding shows one
 * container and hides the other based on the item's isChecked flag, then fills that container's
 * picture and name. Taps on either container go to a single registered listener as the tapped
 * position. The adapter itself never changes which item is checked, so that state lives entirely
 * in the list it was given.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.use.entity.DeviceCategoryInfo;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.List;

/**
 * 商城界面左侧设备分类适配器
 */
public class DeviceCategoryAdapter extends RecyclerView.Adapter<DeviceCategoryAdapter.DeviceCategoryAdapterViewHolder> {

    /**
     * The caller's list, held by reference. getItemCount and onBindViewHolder read it directly.
     */
    private List<DeviceCategoryInfo> mDataList;
    private Context context;
    /**
     * Optional. It stays null until setOnItemListener is called, and clicks are dropped while it
     * is null.
     */
    private onItemClickerListener mListener;

    public DeviceCategoryAdapter(List<DeviceCategoryInfo> mDataList, Context context) {
        this.mDataList = mDataList;
        this.context = context;
    }

    //返回数据集合
    public List<DeviceCategoryInfo> getDataList() {
        // Returns the same list the adapter renders, not a copy, so changing an item's checked
        // flag through it affects the next bind.
        return mDataList;
    }

    @NonNull
    @Override
    public DeviceCategoryAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DeviceCategoryAdapterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_device_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceCategoryAdapterViewHolder holder, int position) {
        DeviceCategoryInfo info = mDataList.get(position);
        // Both containers get a listener because only one is visible at a time. The position
        // passed on is the one from this bind.
        holder.item.setOnClickListener(getOnClickListener(position));
        holder.itemChecked.setOnClickListener(getOnClickListener(position));
        if (info.isChecked()) {//选中样式
            holder.itemChecked.setVisibility(View.VISIBLE);
            holder.item.setVisibility(View.GONE);
            Glide.with(context).load(info.getPicture()).into(holder.categoryIvChecked);
            holder.categoryNameTvChecked.setText(info.getName());
        } else {//非选中样式
            holder.itemChecked.setVisibility(View.GONE);
            holder.item.setVisibility(View.VISIBLE);
            Glide.with(context).load(info.getPicture()).into(holder.categoryIv);
            holder.categoryNameTv.setText(info.getName());
        }
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    public void setOnItemListener(onItemClickerListener listener) {
        this.mListener = listener;
    }

    private View.OnClickListener getOnClickListener(int position) {
        // Each call makes a new lambda that captures position, so the callback reports the row
        // index as of the bind that created it.
        return v -> {
            if (mListener != null && v != null) {
                mListener.onRecyclerItemClick(position);      //回调监听当前点击item的位置
            }
        };
    }

    /**
     * Looks up the six views once, when the item layout is inflated, so each bind only assigns
     * data.
     */
    static class DeviceCategoryAdapterViewHolder extends RecyclerView.ViewHolder {
        LinearLayout item;
        ShapeableImageView categoryIv;
        MaterialTextView categoryNameTv;
        LinearLayout itemChecked;
        ShapeableImageView categoryIvChecked;
        MaterialTextView categoryNameTvChecked;

        public DeviceCategoryAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            item = itemView.findViewById(R.id.item);
            categoryIv = itemView.findViewById(R.id.category_name_iv);
            categoryNameTv = itemView.findViewById(R.id.category_name_tv);
            itemChecked = itemView.findViewById(R.id.item_checked);
            categoryIvChecked = itemView.findViewById(R.id.category_name_iv_checked);
            categoryNameTvChecked = itemView.findViewById(R.id.category_name_tv_checked);
        }
    }

    /**
     * Callback for category taps. The int is the adapter position captured at bind time.
     */
    public interface onItemClickerListener {
        void onRecyclerItemClick(int position);
    }
}
