/*
 * Generic list and grid adapter. getView inflates mLayoutRes only when no row is recycled, stores
 * a ViewHolder as that row's tag, and passes the holder, item and position to the subclass's
 * convert. The ViewHolder caches findViewById results by id, so rebinding a recycled row does not
 * search the view tree again.
 */
package cc.dordenix.chirp.base;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

/**
 * ListView / GridView 通用适配器, 每项使用同一个布局
 */
public abstract class BaseViewAdapter<T> extends BaseAdapter {

    protected Context mContext;
    protected List<T> mList;
    private final int mLayoutRes;

    public BaseViewAdapter(Context context, List<T> list, int layoutRes) {
        mContext = context;
        mList = list;
        mLayoutRes = layoutRes;
    }

    public abstract void convert(ViewHolder holder, T item, int position);

    public List<T> getData() {
        return mList;
    }

    public void setData(List<T> list) {
        mList = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public T getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // No recycled row: inflate one and keep its holder in the tag so later reuse finds it.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(mLayoutRes, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            // Recycled rows carry the holder that was set when they were inflated.
            holder = (ViewHolder) convertView.getTag();
        }
        convert(holder, getItem(position), position);
        return convertView;
    }

    public static class ViewHolder {
        /**
         * Keyed by view id. A view that is not found is stored as null, so the next call searches
         * again.
         */
        private final SparseArray<View> views = new SparseArray<>();
        private final View itemView;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getView(int id) {
            View view = views.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                views.put(id, view);
            }
            // Unchecked cast: asking for the wrong view type fails with ClassCastException where
            // the caller assigns the result.
            return (V) view;
        }

        public void setText(int id, CharSequence text) {
            TextView textView = getView(id);
            textView.setText(text);
        }

        public void setBackground(int id, Drawable drawable) {
            getView(id).setBackground(drawable);
        }

        public void setImageResource(int id, int resId) {
            ImageView imageView = getView(id);
            imageView.setImageResource(resId);
        }

        /**
         * visible 为 true 显示, false 隐藏(GONE)
         */
        public void setGone(int id, boolean visible) {
            // Hidden views use GONE and take no layout space; for example, setGone(id, false)
            // collapses the view.
            getView(id).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
