package cc.dordenix.chirp.l735.dialog;

import android.content.Context;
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

    CallBack back;

    public void setBack(CallBack back) {
        this.back = back;
    }

    public interface CallBack {
        void call(int tag);
    }

    public MacroSequenceDialog(Context context) {
        super(context);
    }

    TextView num;
    int clickTag = 0;

    public void setParams(int tag, int number) {
        num.setText("" + (number + 1));
        if (tag == 0) {
            ivTag.setImageResource(R.mipmap.macro_left_list_item_red);
        } else if (tag == 1) {
            ivTag.setImageResource(R.mipmap.macro_left_list_item_blue);
        } else if (tag == 2) {
            ivTag.setImageResource(R.mipmap.macro_left_list_item_for);
        }
    }

    @Override
    public int layoutId() {
        return R.layout.dialog_macro_sequence;
    }

    ImageView ivTag;

    @Override
    public void setData() {
        int[] rgb = new int[]{mContext.getResources().getColor(R.color.color_11122C),
                mContext.getResources().getColor(R.color.color_7EFFF9), mContext.getResources().getColor(R.color.color_11122C)};
        GradientDrawable g = new GradientDrawable();
        g.setGradientType(GradientDrawable.LINEAR_GRADIENT);
        g.setOrientation(GradientDrawable.Orientation.LEFT_RIGHT);
        g.setColors(rgb);
        View line = findViewById(R.id.dialog_title_line);
        line.setBackground(g);
        num = findViewById(R.id.num);
        ivTag = findViewById(R.id.iv_tag);
        findViewById(R.id.cancel).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                dismiss();
            }
        });
        findViewById(R.id.define).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                if (clickTag == 0 || back == null) {
                    return;
                }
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
        });

        RelativeLayout layout = findViewById(R.id.layout);
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        drawable.setColor(mContext.getResources().getColor(R.color.color_373B47));
        layout.setBackground(drawable);

        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(mContext.getResources().getColor(R.color.color_7EFFF9));
        ImageView imageView = new ImageView(mContext);
        int dp12 = mContext.getResources().getDimensionPixelSize(R.dimen._12dp);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp12, dp12);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        layout.addView(imageView, layoutParams);
        imageView.setImageDrawable(d);
        setItem(layout);
    }

    List<RelativeLayout> list;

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

        int dp25 = mContext.getResources().getDimensionPixelSize(R.dimen._25dp);
        int dp15 = mContext.getResources().getDimensionPixelSize(R.dimen._15dp);


        RelativeLayout relativeLayout = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams.topMargin = dp15;
        layoutParams.leftMargin = dp15;
        layout.addView(relativeLayout, layoutParams);
        addItem(888, 315, relativeLayout);
        relativeLayout.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout);

        RelativeLayout relativeLayout1 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams1 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams1.addRule(RelativeLayout.CENTER_VERTICAL);
        layout.addView(relativeLayout1, layoutParams1);

        addItem(777, 270, relativeLayout1);
        relativeLayout1.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout1);


        RelativeLayout relativeLayout2 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams2 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams2.bottomMargin = dp15;
        layoutParams2.leftMargin = dp15;
        layout.addView(relativeLayout2, layoutParams2);
        addItem(666, 225, relativeLayout2);
        relativeLayout2.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout2);


        RelativeLayout relativeLayout3 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams3 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams3.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams3.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(relativeLayout3, layoutParams3);
        addItem(555, 180, relativeLayout3);
        relativeLayout3.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout3);

        RelativeLayout relativeLayout4 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams4 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams4.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        layoutParams4.bottomMargin = dp15;
        layoutParams4.rightMargin = dp15;
        layout.addView(relativeLayout4, layoutParams4);
        addItem(444, 135, relativeLayout4);
        relativeLayout4.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout4);


        RelativeLayout relativeLayout5 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams5 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams5.addRule(RelativeLayout.CENTER_VERTICAL);
        layoutParams5.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layout.addView(relativeLayout5, layoutParams5);
        addItem(333, 90, relativeLayout5);
        relativeLayout5.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout5);

        RelativeLayout relativeLayout6 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams6 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams6.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        layoutParams6.rightMargin = dp15;
        layoutParams6.topMargin = dp15;
        layout.addView(relativeLayout6, layoutParams6);
        addItem(222, 45, relativeLayout6);
        relativeLayout6.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout6);

        RelativeLayout relativeLayout7 = new RelativeLayout(mContext);
        RelativeLayout.LayoutParams layoutParams7 = new RelativeLayout.LayoutParams(dp25, dp25);
        layoutParams7.addRule(RelativeLayout.CENTER_HORIZONTAL);
        layout.addView(relativeLayout7, layoutParams7);
        addItem(111, 0, relativeLayout7);
        relativeLayout7.setOnClickListener(view -> itemOnClick(view));
        list.add(relativeLayout7);

    }

    private void addItem(int tag, int rotation, RelativeLayout relativeLayout) {
        relativeLayout.setTag(tag);
        ImageView imageView = new ImageView(mContext);
        int dp20 = mContext.getResources().getDimensionPixelSize(R.dimen._20dp);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(dp20, dp20);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.addView(imageView, layoutParams);
        imageView.setImageResource(R.mipmap.macro_right_item_center_icon_white);
        imageView.setRotation(rotation);
        imageView.setTag(tag);
        imageView.setOnClickListener(v -> itemOnClick(relativeLayout));
    }
}
