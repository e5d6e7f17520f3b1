/*
 * Binds each ModifyKeysEntity into the item_modify_keys_grid layout through BaseViewAdapter,
 * setting the left and right icons from the entity's two resource ids.
 */
package cc.dordenix.chirp.l735.adapter;

import android.content.Context;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.l735.entity.ModifyKeysEntity;

import java.util.List;

public class ModifyKeysAdapter extends BaseViewAdapter<ModifyKeysEntity> {
    public ModifyKeysAdapter(Context context, List<ModifyKeysEntity> list) {
        // The layout passed here must contain item_mk_left_icon and item_mk_right_icon, which
        // convert looks up.
        super(context, list, R.layout.item_modify_keys_grid);
    }

    @Override
    public void convert(ViewHolder holder, ModifyKeysEntity info, int position) {
        holder.setImageResource(R.id.item_mk_left_icon, info.getLeftResId());
        holder.setImageResource(R.id.item_mk_right_icon, info.getRightResId());

    }
}
