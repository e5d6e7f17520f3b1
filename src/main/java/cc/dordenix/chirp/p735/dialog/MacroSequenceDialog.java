/*
 * Dialog that lets the user pick one of eight arrows arranged around a circle and reports the
 * choice as a number from 1 to 8. setData draws the title line, a circular pad with a centre dot,
 * and eight containers around its edge, tagged 111 to 888, each holding an arrow rotated in
 * 45-degree steps. Tapping a container or its arrow goes through itemOnClick, which highlights
 * that container, clears the others and records its tag in clickTag. The define button maps
 * clickTag to 1 through 8 for the CallBack. setParams fills the header number and icon and needs
 * setData to have run first.
 */
package cc.dordenix.chirp.p735.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;
import cc.dordenix.chirp.util.FastClick;

import java.util.ArrayList;
import java.util.List;

public class MacroSequenceDialog extends BaseAlert {

    public interface CallBack {
        public void call(int dir);
    }

    CallBack back;

    public void setBack(CallBack back) {
        this.back = back;
    }

    /**
     * Filled by setItem with the eight containers in placement order; itemOnClick walks it to move
     * the highlight.
     */
    List<RelativeLayout> list;
    TextView num;
    ImageView ivTag;

    /**
     * Tag of the selected container, or 0 while nothing is selected.
     */
    int clickTag = 0;

    public MacroSequenceDialog(Context context) {
        super(context);
    }

    /**
     * num and ivTag are assigned in setData, so this must be called after it. The label shows
     * number plus one, so 0 displays "1"; type 0, 1 or 2 picks the icon, and any other type leaves
     * the current icon unchanged.
     */
    public void setParams(int type, int number) {
        num.setText((number + 1) + "");
        if (type == 0) {
            ivTag.setImageResource(R.mipmap.macro_left_list_item_red);
        } else if (type == 1) {
            ivTag.setImageResource(R.mipmap.macro_left_list_item_blue);
        } else if (type == 2) {
            ivTag.setImageResource(R.mipmap.macro_left_list_item_for);
        }
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_macro_sequence;
    }

    @Override
    public void setData() {
        Resources resources = mContext.getResources();
        GradientDrawable titleLineDrawable = new GradientDrawable();
        titleLineDrawable.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        titleLineDrawable.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        titleLineDrawable.setColors(new int[]{resources.getColor(R.color.color_11122C), resources.getColor(R.color.color_7EFFF9)
                , resources.getColor(R.color.color_11122C)});
        findViewById(R.id.dialog_title_line).setBackground(titleLineDrawable);

        num = findViewById(R.id.num);
        ivTag = findViewById(R.id.iv_tag);

        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                // With no selection or no callback, the tap does nothing and the dialog stays
                // open. Otherwise the code is the tag divided down: 111 gives 1, 222 gives 2, up
                // to 888 giving 8.
                if (clickTag != 0 && back != null) {
                    if (clickTag == 111) {
                        back.call(1);
                    } else if (clickTag == 222) {
                        back.call(2);
                    } else if (clickTag == 333) {
                        back.call(3);
                    } else if (clickTag == 444) {
                        back.call(4);
                    } else if (clickTag == 555) {
                        back.call(5);
                    } else if (clickTag == 666) {
                        back.call(6);
                    } else if (clickTag == 777) {
                        back.call(7);
                    } else if (clickTag == 888) {
                        back.call(8);
                    }
                    dismiss();
                }
            }
        });


        // Circular pad in a darker color, with a 12dp accent dot centred on it; setItem then lays
        // the eight containers over the pad.
        RelativeLayout layout = findViewById(R.id.layout);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(mContext.getResources().getColor(R.color.color_373B47));
        layout.setBackground(drawable);

        GradientDrawable ovalDraw = new GradientDrawable();
        ovalDraw.setShape(GradientDrawable.OVAL);
        ovalDraw.setColor(mContext.getResources().getColor(R.color.color_7EFFF9));

        ImageView iv = new ImageView(mContext);
        int ivSize = mContext.getResources().getDimensionPixelSize(R.dimen._12dp);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ivSize, ivSize);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(iv, layoutParams);
        iv.setImageDrawable(ovalDraw);

        setItem(layout);
    }


    /**
     * The view passed in is a container, because arrow taps forward their parent. Tags are boxed
     * Integers, so equals compares values. The matching container is highlighted and its tag
     * saved, and every other one is reset to transparent, so only one stays highlighted.
     */
    private void itemOnClick(View view) {

        for (int i = 0; i < list.size(); i++) {
            if (view.getTag().equals(list.get(i).getTag())) {
                clickTag = (int) view.getTag();
                list.get(i).setBackgroundColor(mContext.getResources().getColor(R.color.color_65E5D8));
            } else {
                list.get(i).setBackgroundColor(mContext.getResources().getColor(R.color.transparent));
            }
        }
    }

    /**
     * Each container is 25dp square. The four corner containers sit inset 15dp from both of their
     * edges, and the four side containers sit flush at the middle of an edge. Reading tags with
     * rotations gives codes running clockwise from the top: 111 at top centre with 0 degrees, 222
     * top right at 45, 333 right at 90, 444 bottom right at 135, and so on to 888 top left at 315.
     * So the rotation equals (code - 1) * 45.
     */
    private void setItem(RelativeLayout layout) {
        list = new ArrayList<>();
        int itemSize = mContext.getResources().getDimensionPixelSize(R.dimen._25dp);

        int subSize = mContext.getResources().getDimensionPixelSize(R.dimen._15dp);

        RelativeLayout layoutNw = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams nwParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        nwParams.topMargin = subSize;
        nwParams.leftMargin = subSize;
        layout.addView(layoutNw, nwParams);
        addItem(888, 315, layoutNw);
        layoutNw.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutNw);


        RelativeLayout layoutW = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams wParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        wParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(layoutW, wParams);
        addItem(777, 270, layoutW);
        layoutW.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutW);

        RelativeLayout layoutSw = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams swParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        swParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        swParams.bottomMargin = subSize;
        swParams.leftMargin = subSize;
        layout.addView(layoutSw, swParams);
        addItem(666, 225, layoutSw);
        layoutSw.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutSw);

        RelativeLayout layoutS = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams sParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        sParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        sParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(layoutS, sParams);
        addItem(555, 180, layoutS);
        layoutS.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutS);

        RelativeLayout layoutSe = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams seParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        seParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        seParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        seParams.bottomMargin = subSize;
        seParams.rightMargin = subSize;
        layout.addView(layoutSe, seParams);
        addItem(444, 135, layoutSe);
        layoutSe.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutSe);

        RelativeLayout layoutE = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams eParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        eParams.addRule(RelativeLayout.CENTER_VERTICAL);
        eParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(layoutE, eParams);
        addItem(333, 90, layoutE);
        layoutE.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutE);

        RelativeLayout layoutNe = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams neParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        neParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        neParams.topMargin = subSize;
        neParams.rightMargin = subSize;
        layout.addView(layoutNe, neParams);
        addItem(222, 45, layoutNe);
        layoutNe.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutNe);

        RelativeLayout layoutN = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams nParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        nParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(layoutN, nParams);
        addItem(111, 0, layoutN);
        layoutN.setOnClickListener(v -> itemOnClick(v));
        list.add(layoutN);

    }

    /**
     * Tags both the container and its arrow with index, and centres a 20dp arrow in the 25dp
     * container, rotated clockwise by rotation degrees. The arrow's listener passes the container
     * rather than itself, so itemOnClick highlights and records the container.
     */
    private void addItem(int index, int rotation, RelativeLayout layout) {
        layout.setTag(index);

        ImageView ivItem = new ImageView(mContext);
        int itemSize = mContext.getResources().getDimensionPixelSize(R.dimen._20dp);
        RelativeLayout.LayoutParams arrowParams = new RelativeLayout.LayoutParams(itemSize
                , itemSize);
        arrowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(ivItem, arrowParams);
        ivItem.setImageResource(R.mipmap.macro_right_item_center_icon_white);
        ivItem.setRotation(rotation);
        ivItem.setTag(index);
        ivItem.setOnClickListener(v -> itemOnClick(layout));
    }
}
