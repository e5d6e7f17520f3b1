/*
 * Adapter base where the subclass creates or recycles each row itself in convert, getting the
 * item, its position, the recycled view and the parent's context.
 */
package cc.dordenix.chirp.base;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 由子类自己创建每项视图的适配器
 */
public abstract class BaseNextAdapter<T> extends BaseAdapter {

    protected List<T> mDataList = new ArrayList<>();

    public List<T> getData() {
        return mDataList;
    }

    public void setData(List<T> data) {
        // The given list is stored as is, so later changes to it also need notifyDataSetChanged; a
        // null list gives a count of 0.
        mDataList = data;
        notifyDataSetChanged();
    }

    public abstract View convert(T item, int position, View convertView, Context context);

    @Override
    public int getCount() {
        return mDataList == null ? 0 : mDataList.size();
    }

    @Override
    public T getItem(int position) {
        // Throws on a null list, but a count of 0 keeps the list view from asking.
        return mDataList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return convert(getItem(position), position, convertView, parent.getContext());
    }
}
