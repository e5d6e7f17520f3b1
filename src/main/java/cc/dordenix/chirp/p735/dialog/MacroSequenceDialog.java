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

    List<RelativeLayout> list;
    TextView num;
    ImageView ivTag;

    int clickTag = 0;

    public MacroSequenceDialog(Context context) {
        super(context);
    }

    public void setParams(int type, int clickTag) {
        num.setText((clickTag + 1) + "");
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

        num = (TextView) findViewById(R.id.num);
        ivTag = (ImageView) findViewById(R.id.iv_tag);

        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View view) {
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


        RelativeLayout layout = (RelativeLayout) findViewById(R.id.layout);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(mContext.getResources().getColor(R.color.color_373B47));
        layout.setBackground(drawable);

        GradientDrawable ovalDraw = new GradientDrawable();
        ovalDraw.setShape(GradientDrawable.OVAL);
        ovalDraw.setColor(mContext.getResources().getColor(R.color.color_7EFFF9));

        ImageView iv = new ImageView(mContext);
        int ivSize = mContext.getResources().getDimensionPixelSize(R.dimen._12dp);
        RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(ivSize, ivSize);
        l.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(iv, l);
        iv.setImageDrawable(ovalDraw);

        setItem(layout);
    }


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

    private void setItem(RelativeLayout layout) {
        list = new ArrayList<>();
        int itemSize = mContext.getResources().getDimensionPixelSize(R.dimen._25dp);

        int subSize = mContext.getResources().getDimensionPixelSize(R.dimen._15dp);

        RelativeLayout mlhrLayoutNw = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrNwParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrNwParams.topMargin = subSize;
        mlhrNwParams.leftMargin = subSize;
        layout.addView(mlhrLayoutNw, mlhrNwParams);
        addItem(888, 315, mlhrLayoutNw);
        mlhrLayoutNw.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutNw);


        RelativeLayout mlhrLayoutW = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrWParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrWParams.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(mlhrLayoutW, mlhrWParams);
        addItem(777, 270, mlhrLayoutW);
        mlhrLayoutW.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutW);

        RelativeLayout mlhrLayoutSw = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrSwParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrSwParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mlhrSwParams.bottomMargin = subSize;
        mlhrSwParams.leftMargin = subSize;
        layout.addView(mlhrLayoutSw, mlhrSwParams);
        addItem(666, 225, mlhrLayoutSw);
        mlhrLayoutSw.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutSw);

        RelativeLayout mlhrLayoutS = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrSParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrSParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mlhrSParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(mlhrLayoutS, mlhrSParams);
        addItem(555, 180, mlhrLayoutS);
        mlhrLayoutS.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutS);

        RelativeLayout mlhrLayoutSe = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrSeParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrSeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mlhrSeParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        mlhrSeParams.bottomMargin = subSize;
        mlhrSeParams.rightMargin = subSize;
        layout.addView(mlhrLayoutSe, mlhrSeParams);
        addItem(444, 135, mlhrLayoutSe);
        mlhrLayoutSe.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutSe);

        RelativeLayout mlhrLayoutE = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrEParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrEParams.addRule(RelativeLayout.CENTER_VERTICAL);
        mlhrEParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(mlhrLayoutE, mlhrEParams);
        addItem(333, 90, mlhrLayoutE);
        mlhrLayoutE.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutE);

        RelativeLayout mlhrLayoutNe = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrNeParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrNeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        mlhrNeParams.topMargin = subSize;
        mlhrNeParams.rightMargin = subSize;
        layout.addView(mlhrLayoutNe, mlhrNeParams);
        addItem(222, 45, mlhrLayoutNe);
        mlhrLayoutNe.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutNe);

        RelativeLayout mlhrLayoutN = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams mlhrNParams = new RelativeLayout.LayoutParams(itemSize, itemSize);
        mlhrNParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(mlhrLayoutN, mlhrNParams);
        addItem(111, 0, mlhrLayoutN);
        mlhrLayoutN.setOnClickListener(v -> itemOnClick(v));
        list.add(mlhrLayoutN);

    }

    private void addItem(int index, int rotation, RelativeLayout layout) {
        layout.setTag(index);

        ImageView ivItem = new ImageView(mContext);
        int itemSize = mContext.getResources().getDimensionPixelSize(R.dimen._20dp);
        RelativeLayout.LayoutParams arraowParams = new RelativeLayout.LayoutParams(itemSize
                , itemSize);
        arraowParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(ivItem, arraowParams);
        ivItem.setImageResource(R.mipmap.macro_right_item_center_icon_white);
        ivItem.setRotation(rotation);
        ivItem.setTag(index);
        ivItem.setOnClickListener(v -> itemOnClick(layout));
    }
}
