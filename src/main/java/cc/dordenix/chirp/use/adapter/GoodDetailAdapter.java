/*
 * Adapter for the horizontal row of goods inside one store category. GoodListAdapter creates one
 * of these per category row and hands it that category's device list. Each item shows a picture
 * loaded with Glide and a label that combines the good's name and id.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.use.entity.GoodInfo;

import com.bumptech.glide.Glide;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textview.MaterialTextView;

import java.util.List;

/**
 * 商城内容列表
 */
public class GoodDetailAdapter extends RecyclerView.Adapter<GoodDetailAdapter.GoodDetailAdapterViewHolder>{

    /**
     * Held by reference. GoodListAdapter passes in the category's getDeviceList() result here.
     */
    private List<GoodInfo.GoodDetailInfo> dataList;
    private Context context;

    public GoodDetailAdapter(List<GoodInfo.GoodDetailInfo> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }
    @NonNull
    @Override
    public GoodDetailAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GoodDetailAdapterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_good_detail, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GoodDetailAdapterViewHolder holder, int position) {
        GoodInfo.GoodDetailInfo info = dataList.get(position);
        Glide.with(context).load(info.getPicture()).into(holder.imageView);
        // String concatenation joins the name and id with a dash, so a good named Lamp with id 7
        // shows as Lamp-7.
        holder.nameTv.setText(info.getName() + "-" +info.getId());
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    /**
     * Caches the image and text views, found once at inflation.
     */
    static class GoodDetailAdapterViewHolder extends RecyclerView.ViewHolder{

        ShapeableImageView imageView;
        MaterialTextView nameTv;

        public GoodDetailAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img);
            nameTv = itemView.findViewById(R.id.name);
        }
    }
}
