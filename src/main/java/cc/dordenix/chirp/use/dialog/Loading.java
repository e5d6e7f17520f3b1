/*
 * Wraps a base alert into a loading dialog with a tip text and a rotating image. setData binds
 * both views and starts the rotation, and show restarts it each time the dialog appears. Either
 * setTip call needs setData to have run first, since tip is only assigned there.
 */
package cc.dordenix.chirp.use.dialog;

import android.content.Context;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseAlert;

public class Loading extends BaseAlert {
    private TextView tip;
    public Loading(Context context) {
        super(context);
    }

    public void setTip(String text) {
        tip.setText(text);
    }

    public void setTip(int resId) {
        tip.setText(mContext.getResources().getString(resId));
    }

    @Override
    public int layoutId() {
        return R.layout.act_loading;
    }

    @Override
    public void setData() {
        tip = findViewById(R.id.tips);
        // If the layout has no progressBar view, both setData and show skip the animation.
        imageView = findViewById(R.id.progressBar);
        if (imageView == null) {
            return;
        }
        Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);
        imageView.startAnimation(rotation);
    }

    AppCompatImageView imageView;

    @Override
    public void show() {
        super.show();
        if (imageView == null) {
            return;
        }
        // A new rotation is loaded on every show, so the image spins again whenever the dialog is
        // reshown.
        Animation rotation = AnimationUtils.loadAnimation(mContext, R.anim.rotation);

        imageView.startAnimation(rotation);

    }

}
