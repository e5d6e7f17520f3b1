/*
 * Shows a dialog with a grid of sixteen key icons, lets the user pick one, and reports that key's
 * value through ClickBack when the define button is pressed. setData builds the entity list and
 * binds it to the grid adapter. The item click handler keeps at most one entry checked, because
 * every entry starts unchecked and each tap checks only the tapped one. On confirm, each checked
 * entry's value is passed to the callback before the dialog is dismissed.
 */
package cc.dordenix.chirp.p735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.GridView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.p735.adapter.DialogSelectKeysAdapter;
import cc.dordenix.chirp.p735.entity.DialogSelectKeysEntity;
import cc.dordenix.chirp.util.FastClick;

import java.util.ArrayList;
import java.util.List;

public class SelectKeysDialog extends BaseAlert {
    /**
     * Receives the value stored in the chosen entity, not its grid position.
     */
    public interface ClickBack {
        void clickText(int type);
    }

    public void setClickBack(ClickBack clickBack) {
        this.clickBack = clickBack;
    }

    /**
     * May stay null; confirming then just dismisses the dialog without reporting anything.
     */
    ClickBack clickBack;

    public SelectKeysDialog(Context context) {
        super(context);
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_select_keys;
    }

    @Override
    public void setData() {
        // Colour stops run dark, light, dark from left to right, so the title underline fades out
        // at both ends.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        gradientDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        Resources resources = mContext.getResources();
        gradientDrawable.setColors(new int[]{resources.getColor(R.color.color_11122C), resources.getColor(R.color.color_7EFFF9), resources.getColor(R.color.color_11122C)});
        findViewById(R.id.dialog_title_line).setBackground(gradientDrawable);
        // Cancel closes the dialog without calling the callback.
        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                cancel();
            }
        });
        // Each entry holds an icon, an unchecked flag and the value reported on confirm. Grid
        // order follows this list, and the values are not in positional order, e.g. position 8
        // carries 13.
        final List<DialogSelectKeysEntity> selectKeysEntityList = new ArrayList<>();
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_a_icon,false,1));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_b_icon,false,2));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_x_icon,false,3));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_y_icon,false,4));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_l1_icon,false,5));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_r1_icon,false,6));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_l2_icon,false,7));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_r2_icon,false,8));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_bottom_icon,false,13));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mk_top_icon,false,14));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mkl_right_icon,false,15));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mkl_left_icon,false,16));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mkl_l3_icon,false,11));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mkl_r3_icon,false,12));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mkl_jian_icon,false,93));
        selectKeysEntityList.add(new DialogSelectKeysEntity( R.mipmap.mkl_add_icon,false,94));
        GridView keysList = findViewById(R.id.keys_list);
        DialogSelectKeysAdapter adapter = new DialogSelectKeysAdapter(mContext, selectKeysEntityList);
        keysList.setAdapter(adapter);
        // Checks the tapped entry and clears all others. Tapping the checked entry again leaves it
        // checked, so a selection cannot be cleared by tapping.
        keysList.setOnItemClickListener((parent, view, position, id) -> {

            for (int j = 0; j < selectKeysEntityList.size(); j++) {
                DialogSelectKeysEntity selectKeysEntity = selectKeysEntityList.get(j);
                if (j == position ){
                    if (!selectKeysEntity.isChecked()) selectKeysEntity.setChecked(true);
                } else {
                    selectKeysEntity.setChecked(false);
                }
            }

            // The entities were changed in place, so the adapter must be told to redraw.
            adapter.notifyDataSetChanged();
        });
        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // Calls the callback for every checked entry, which is at most one under the
                // single-selection handler. With none checked it only dismisses.
                for (int j = 0; j < selectKeysEntityList.size(); j++) {
                    DialogSelectKeysEntity selectKeysEntity = selectKeysEntityList.get(j);
                    if (selectKeysEntity.isChecked()){
                        if (clickBack != null){
                            clickBack.clickText(selectKeysEntity.getTypicalValue());
                        }
                    }
                }
                dismiss();
            }
        });
    }
}
