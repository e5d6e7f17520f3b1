/*
 * Feeds the store's vertical list of categories. Each row shows the category name and contains its
 * own RecyclerView. On every bind, that inner list gets a horizontal LinearLayoutManager and a
 * fresh GoodDetailAdapter built from the category's device list, so scrolling back to a row
 * rebuilds its inner list from the data.
 */
package cc.dordenix.chirp.use.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.use.entity.GoodInfo;

import com.google.android.material.textview.MaterialTextView;

import java.util.List;

/**
 * 商城列表数据
 */
public class GoodListAdapter extends RecyclerView.Adapter<GoodListAdapter.GoodListAdapterViewHolder>{

    private List<GoodInfo> dataList;
    private Context context;

    public GoodListAdapter(List<GoodInfo> dataList, Context context) {
        this.dataList = dataList;
        this.context = context;
    }
    @NonNull
    @Override
    public GoodListAdapterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new GoodListAdapterViewHolder(LayoutInflater.from(context).inflate(R.layout.item_goods_list, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull GoodListAdapterViewHolder holder, int position) {
        GoodInfo info = dataList.get(position);
        holder.categoryTv.setText(info.getName());
        RecyclerView item_recyclerView = holder.recyclerView;

        // Each bind needs a new layout manager because a LayoutManager can be attached to only one
        // RecyclerView at a time, and every row has its own inner RecyclerView.
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);//LinearLayoutManager布线样式
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);//水平方向
        item_recyclerView.setLayoutManager(layoutManager);
        // Replacing the adapter resets the inner list to this category's goods. This matters when
        // the row view was previously bound to another category.
        GoodDetailAdapter adapter = new GoodDetailAdapter(info.getDeviceList(), context);
        item_recyclerView.setAdapter(adapter);

    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    static class GoodListAdapterViewHolder extends RecyclerView.ViewHolder{
        MaterialTextView categoryTv;
        RecyclerView recyclerView;

        public GoodListAdapterViewHolder(@NonNull View itemView) {
            super(itemView);
            categoryTv = itemView.findViewById(R.id.category_name_tv);
            recyclerView = itemView.findViewById(R.id.recycleView);
        }
    }
}
