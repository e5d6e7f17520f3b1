/*
 * Base dialog with the Chirp_Transparent theme. Because setContentView and setData run inside this
 * constructor, a subclass's own field initializers and constructor body have not run yet when
 * setData is called.
 */
package cc.dordenix.chirp.base;

import android.app.Dialog;
import android.content.Context;

import cc.dordenix.chirp.R;

/**
 * 弹框基类: 构造时即加载 layoutId() 并调用 setData(), show() 之前就可以操作控件
 */
public abstract class BaseAlert extends Dialog {

    protected Context mContext;

    public BaseAlert(Context context) {
        super(context, R.style.Chirp_Transparent);
        mContext = context;
        setContentView(layoutId());
        setData();
    }

    public abstract int layoutId();

    public abstract void setData();
}
