/*
 * Backs a RecyclerView of header items, each an icon with a label, and reports taps to one
 * registered listener. setData copies the given list into the adapter's own list and redraws
 * everything; onBindViewHolder then picks the icon and text colour by the item's checked flag and
 * wires click targets by its label. Items whose text contains the macro string get an arrow and
 * two tap targets, the others one, and each tap reports the item, its position and a code telling
 * which target was hit.
 */
package cc.dordenix.chirp.l735.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.l735.entity.KeyOwnHeadInfo;

import java.util.ArrayList;
import java.util.List;

public class KeyOwnHeadAdapter extends RecyclerView.Adapter<KeyOwnHeadAdapter.KeyOwnHeadViewHolder> {

    private Context mContext;
    private onItemClickerListener mListener;
    private List<KeyOwnHeadInfo> mDataList = new ArrayList<>();

    public KeyOwnHeadAdapter(Context context) {
        mContext = context;
    }

    /**
     * Copies the entries rather than keeping the caller's list, so later changes to that list are
     * not seen until setData is called again.
     */
    public void setData(List<KeyOwnHeadInfo> list) {
        mDataList.clear();
        mDataList.addAll(list);
        notifyDataSetChanged();
    }

    public void setItemListener(onItemClickerListener listener) {
        mListener = listener;
    }

    @NonNull
    @Override
    public KeyOwnHeadViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(mContext).inflate(R.layout.item_key_settings_top, parent, false);
        KeyOwnHeadViewHolder vh = new KeyOwnHeadViewHolder(view);
        return vh;
    }

    @Override
    public void onBindViewHolder(@NonNull KeyOwnHeadViewHolder holder, final int position) {
        holder.setIsRecyclable(false);
        KeyOwnHeadInfo info = mDataList.get(position);
        String txt = info.getText();

        // Macro items report code 0 for the icon and code 1 for the tv_dd layout, passing the
        // item_click layout as the view for code 1; other items report code 3 from the item_click
        // layout.
        if(txt.contains(mContext.getResources().getString(R.string.macro))){
            holder.arrowIcon.setVisibility(View.VISIBLE);
            holder.iv.setOnClickListener(getOnClickListener(holder.iv, position, 0));
            holder.tv_dd.setOnClickListener(getOnClickListener(holder.itemClick, position, 1));
        }else {
            holder.arrowIcon.setVisibility(View.GONE);
            holder.itemClick.setOnClickListener(getOnClickListener(holder.itemClick, position, 3));
        }

        if (info.isChecked()) {
            holder.iv.setImageDrawable(mContext.getResources().getDrawable(info.getResCheckId()));
            holder.tv.setTextColor(mContext.getResources().getColor(R.color.color_7EFFF9));
        } else {
            holder.iv.setImageDrawable(mContext.getResources().getDrawable(info.getResId()));
            holder.tv.setTextColor(mContext.getResources().getColor(R.color.white));
        }
        holder.tv.setText(txt);
    }

    /**
     * The position is captured when the row is bound, and the listener is given the view passed
     * here, not the view that was clicked.
     */
    private View.OnClickListener getOnClickListener(View v, final int position, final int value) {
        return clickedView -> {
            if (null != mListener && clickedView != null) {
                mListener.onRecyclerItemClick(v, mDataList.get(position), position, value);
            }
        };
    }

    /**
     * Receives the reported view, the item, its position and the target code 0, 1 or 3.
     */
    public  interface onItemClickerListener {
        void onRecyclerItemClick(View v, KeyOwnHeadInfo info, int position, int value);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    static class KeyOwnHeadViewHolder extends RecyclerView.ViewHolder {

        ImageView iv;
        TextView tv;
        LinearLayout tv_dd;
        ImageView arrowIcon;
        LinearLayout itemClick;

        public KeyOwnHeadViewHolder(View itemView) {
            super(itemView);
            iv = itemView.findViewById(R.id.icon_image_view);
            tv = itemView.findViewById(R.id.icon_text_view);
            tv_dd = itemView.findViewById(R.id.tv_dd);
            arrowIcon = itemView.findViewById(R.id.arrow_icon);
            itemClick = itemView.findViewById(R.id.item_click);
        }
    }
}
