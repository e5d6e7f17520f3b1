/*
 * Builds the profile tab: it wires each menu entry to its activity, styles the header card and
 * shows the user's nickname and avatar from UserInfoViewModel. update shows the loading dialog and
 * asks the view model for user info; the LiveData observer hides the dialog and fills the views.
 * update runs once at the end of initView and again whenever an UPDATE_USER_INFO_RESULT_ACTION
 * event arrives on the Across flow. That subscription is disposed in onDestroyView.
 */
package cc.dordenix.chirp.use.fragment;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.lifecycle.ViewModelProvider;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseFragment;
import cc.dordenix.chirp.use.activity.AboutLocalActivity;
import cc.dordenix.chirp.use.activity.AboutUsActivity;
import cc.dordenix.chirp.use.activity.CustomerServiceActivity;
import cc.dordenix.chirp.use.activity.LoginActivity;
import cc.dordenix.chirp.use.activity.MessageActivity;
import cc.dordenix.chirp.use.activity.SettingsActivity;
import cc.dordenix.chirp.use.model.UserInfoViewModel;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.SpUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

public class MineFragment extends BaseFragment {
    UserInfoViewModel mineViewModel;

    ImageView headPortraitIv;
    TextView userNicknameTv;
    @Override
    public int getLayoutId() {
        return R.layout.fragment_mine;
    }

    @Override
    public void initView(View parent) {
        parent.findViewById(R.id.about_local).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View p) {
                startActivity(new Intent(mContext, AboutLocalActivity.class));
            }
        });
        parent.findViewById(R.id.about_us).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View p) {
                startActivity(new Intent(mContext, AboutUsActivity.class));
            }
        });
        parent.findViewById(R.id.settings_icon).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View p) {
                startActivity(new Intent(mContext, SettingsActivity.class));
            }
        });
        parent.findViewById(R.id.message_icon).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View p) {
                // A missing or empty saved token counts as logged out, so the message entry sends
                // the user to login instead.
                if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) {
                    startActivity(new Intent(mContext, LoginActivity.class));
                } else {
                    startActivity(new Intent(mContext, MessageActivity.class));
                }

            }
        });
        parent.findViewById(R.id.customer_service).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View p) {
                startActivity(new Intent(mContext, CustomerServiceActivity.class));
            }
        });

        userNicknameTv = parent.findViewById(R.id.user_nickname_tv);
        // Until user info arrives, tapping the nickname opens login; the observer later replaces
        // this listener with one that does nothing.
        userNicknameTv.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View p) {
                startActivity(new Intent(mContext, LoginActivity.class));
            }
        });

        headPortraitIv = parent.findViewById(R.id.head_portrait);
        Drawable drawable = ContextCompat.getDrawable(mContext, R.mipmap.image_no_data);
        // Shows the no-data image as the avatar until a user file URL replaces it.
        Glide.with(this).load(drawable).into(headPortraitIv);

        //等同于圆角背景
        GradientDrawable gd = new GradientDrawable();
        gd.setShape(GradientDrawable.RECTANGLE);//设置为矩形
        gd.setStroke(0, Color.TRANSPARENT);//设置边框的厚度和颜色
        //设置圆角  左上，右上，右下，左下
        float radius = getResources().getDimension(R.dimen._18dp);
        // The array holds an x/y radius pair for each corner, clockwise from top-left, so only the
        // two top corners get the 18dp rounding.
        gd.setCornerRadii(new float[]{radius, radius, radius, radius, 0, 0, 0, 0});
        //设置颜色，不设置的话默认为透明背景
        gd.setColor(ContextCompat.getColor(mContext, R.color.color_292A3F));
        parent.findViewById(R.id.mine_shape).setBackground(gd);

        // The view model is scoped to the fragment, while the observer below is tied to the view
        // lifecycle, so updates stop when the view is destroyed.
        mineViewModel = new ViewModelProvider(this).get(UserInfoViewModel.class);
        mineViewModel.getUserInfoLiveData().observe(getViewLifecycleOwner(), userInfo -> {
            hideLoading();
            // A null result is reported as a service error, and the views keep their current
            // content.
            if (userInfo == null) {
                showToast(R.string.service_error_occurred);
                return;
            }
            userNicknameTv.setText(userInfo.getName());
            // An empty URL leaves the current avatar in place; otherwise the loaded image is
            // cropped to a circle.
            if (!TextUtils.isEmpty(userInfo.getFileUrl())) {
                Glide.with(this).load(userInfo.getFileUrl()).placeholder(R.mipmap.image_no_data).apply(RequestOptions.circleCropTransform()).into(headPortraitIv);
            }
            userNicknameTv.setOnClickListener(new FastClick() {
                @Override
                public void onSingleClick(View p) {
                }
            });
        });
        // Must follow the observer setup, because the result is delivered only through that
        // LiveData.
        update();
        // Events are filtered by their separate key and moved to the main thread before update
        // touches the loading dialog.
        disposable = Across.get().toFlow().filter(carry -> "UPDATE_USER_INFO_RESULT_ACTION".equals(carry.getSeparate())).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            update();
        });
    }

    Disposable disposable;

    /**
     * Each call shows the loading dialog; the observer hides it when any result, even a null one,
     * arrives.
     */
    private void update() {
        showLoading();
        mineViewModel.getUserInfo2();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops the event subscription so update no longer runs after the view is gone; the null
        // check covers a view torn down before initView assigned it.
        if (disposable != null) {
            disposable.dispose();
        }
    }
}
