/*
 * Binds ModifyKeysEntity items to cells that the base class inflates from item_modify_keys_grid,
 * filling each cell's left and right icons from the entity's two resource ids.
 */
package cc.dordenix.chirp.p735.adapter;

import android.content.Context;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.p735.entity.ModifyKeysEntity;

import java.util.List;

public class ModifyKeysAdapter extends BaseViewAdapter<ModifyKeysEntity> {

    public ModifyKeysAdapter(Context context, List<ModifyKeysEntity> dataList) {
        super(context, dataList, R.layout.item_modify_keys_grid);
    }

    @Override
    public void convert(ViewHolder holder, ModifyKeysEntity item, int pos) {
        holder.setImageResource(R.id.item_mk_left_icon, item.getLeftResId());
        holder.setImageResource(R.id.item_mk_right_icon, item.getRightResId());
    }

}
