/*
 * Binds each ComboEntity to a list row: the parent layout's setGone flag is true for a non-zero
 * key value, the key image comes from the entity's resource id, and the status icon follows its
 * click status.
 */
package cc.dordenix.chirp.l735.adapter;

import android.content.Context;
import android.widget.ImageView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.l735.entity.ComboEntity;

import java.util.List;

public class ComboAdapter extends BaseViewAdapter<ComboEntity> {

    public ComboAdapter(Context context, List<ComboEntity> data) {
        super(context, data, R.layout.item_combo);
    }

    @Override
    public void convert(ViewHolder holder, ComboEntity item, final int position) {
        holder.setGone(R.id.parent_linear, item.getKeyValue() != 0);
        holder.setImageResource(R.id.item_combo_keys, item.getKeyResId());
        ImageView imageView = holder.getView(R.id.item_combo_status);

        int clickStatus = item.getClickStatus();
        // Statuses 0 to 2 each pick an icon; any other value leaves the current image unchanged.
        if (clickStatus == 0) {
            imageView.setImageResource(R.mipmap.combo_status_1_icon);
        } else if (clickStatus == 1) {
            imageView.setImageResource(R.mipmap.combo_status_2_icon);
        } else if (clickStatus == 2) {
            imageView.setImageResource(R.mipmap.combo_status_3_icon);
        }
    }
}
