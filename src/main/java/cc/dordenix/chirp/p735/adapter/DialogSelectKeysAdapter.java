/*
 * Binds each DialogSelectKeysEntity to a key row in the key selection list, showing its image and
 * marking the checked entry with a highlight background.
 */
package cc.dordenix.chirp.p735.adapter;

import android.content.Context;
import android.widget.RelativeLayout;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.p735.entity.DialogSelectKeysEntity;

import java.util.List;

public class DialogSelectKeysAdapter extends BaseViewAdapter<DialogSelectKeysEntity> {

    public DialogSelectKeysAdapter(Context mContext, List<DialogSelectKeysEntity> mList) {
        super(mContext, mList, R.layout.item_dialog_select_keys);
    }

    @Override
    public void convert(ViewHolder holder, DialogSelectKeysEntity item, int position) {
        holder.setImageResource(R.id.item_keys, item.getResId());
        RelativeLayout keysLayout = holder.getView(R.id.item_keys_layout);
        // A checked item gets the selected background; otherwise passing 0 removes any background,
        // so an unchecked row shows none.
        if (item.isChecked()) {
            keysLayout.setBackgroundResource(R.mipmap.item_selected_keys_bg);
        } else {
            keysLayout.setBackgroundResource(0);
        }

    }
}
