/*
 * Base fragment that inflates getLayoutId without attaching it to the container and passes the
 * root to initView. Toast and loading helpers post to the main looper, so they can be called from
 * any thread. The Loading dialog is built lazily against the host activity on the first
 * showLoading and is dismissed in onDestroy. assign maps a key value to its icon resource, or 0
 * for none.
 */
package cc.dordenix.chirp.base;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.use.dialog.Loading;

/**
 * Fragment 基类: onCreateView 中加载 getLayoutId() 并调用 initView()
 */
public abstract class BaseFragment extends Fragment {

    protected Context mContext;
    protected FragmentActivity mActivity;
    private Loading loading;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public abstract int getLayoutId();

    public abstract void initView(View root);

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        mContext = context;
        // Kept because the lazily built Loading dialog needs the activity; requireActivity throws
        // if the fragment has no host.
        mActivity = requireActivity();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(getLayoutId(), container, false);
        initView(root);
        return root;
    }

    public void showToast(int resId) {
        showToast(mContext.getString(resId));
    }

    // 任意线程都可调用
    public void showToast(String text) {
        mainHandler.post(() -> Toast.makeText(mContext, text, Toast.LENGTH_SHORT).show());
    }

    public void showLoading() {
        mainHandler.post(() -> {
            // Skipped before attach or while the host is closing, so no dialog opens on a dying
            // window.
            if (mActivity == null || mActivity.isFinishing()) {
                return;
            }
            // Built on first use and then reused, so repeated calls never stack dialogs.
            if (loading == null) {
                loading = new Loading(mActivity);
            }
            if (!loading.isShowing()) {
                loading.show();
            }
        });
    }

    public void hideLoading() {
        mainHandler.post(() -> {
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Still null if showLoading never ran.
        if (loading != null) {
            loading.dismiss();
        }
    }

    /**
     * 按键键值 -> 按键图标
     */
    public int assign(int keyValue) {
        // Values 9, 10, 17, 20 to 92, and anything outside 1 to 94, have no case and fall to the
        // default. For example, assign(5) gives mk_l1_icon and assign(9) gives 0.
        switch (keyValue) {
            case 1:
                return R.mipmap.mk_a_icon;
            case 2:
                return R.mipmap.mk_b_icon;
            case 3:
                return R.mipmap.mk_x_icon;
            case 4:
                return R.mipmap.mk_y_icon;
            case 5:
                return R.mipmap.mk_l1_icon;
            case 6:
                return R.mipmap.mk_r1_icon;
            case 7:
                return R.mipmap.mk_l2_icon;
            case 8:
                return R.mipmap.mk_r2_icon;
            case 11:
                return R.mipmap.mkl_l3_icon;
            case 12:
                return R.mipmap.mkl_r3_icon;
            case 13:
                return R.mipmap.mk_bottom_icon;
            case 14:
                return R.mipmap.mk_top_icon;
            case 15:
                return R.mipmap.mkl_right_icon;
            case 16:
                return R.mipmap.mkl_left_icon;
            case 18:
                return R.mipmap.macro_left_list_item_red;   // 左摇杆
            case 19:
                return R.mipmap.macro_left_list_item_blue;  // 右摇杆
            case 93:
                return R.mipmap.mkl_jian_icon;
            case 94:
                return R.mipmap.mkl_add_icon;
            default:
                // 0 is not a valid resource id, so callers can treat it as no icon.
                return 0;   // 空白
        }
    }
}
