/*
 * Binds each ComboEntity to an item_combo row: the entity's key image fills one ImageView and its
 * click status picks one of three status icons for a second one. BaseViewAdapter supplies the
 * holder and calls convert for each row.
 */
package cc.dordenix.chirp.p735.adapter;

import android.content.Context;
import android.widget.ImageView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseViewAdapter;
import cc.dordenix.chirp.p735.entity.ComboEntity;

import java.util.List;

public class ComboAdapter extends BaseViewAdapter<ComboEntity>{

    public ComboAdapter(Context mContext, List<ComboEntity> mList) {
        super(mContext, mList, R.layout.item_combo);
    }

    @Override
    public void convert(ViewHolder holder, ComboEntity item, int position) {
        holder.setImageResource(R.id.item_combo_keys,item.getKeyResId());
        ImageView comboStatus=holder.getView(R.id.item_combo_status);
        // Status 0, 1 and 2 select the first, second and third status icon in that order; any
        // other value sets no image in this method.
        switch (item.getClickStatus()){
            case 0:
                comboStatus.setImageResource(R.mipmap.combo_status_1_icon);
                break;
            case 1:
                comboStatus.setImageResource(R.mipmap.combo_status_2_icon);
                break;
            case 2:
                comboStatus.setImageResource(R.mipmap.combo_status_3_icon);
                break;
        }
    }
}
