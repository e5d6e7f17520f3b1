/*
 * Base activity that creates the Loading dialog before setting the layout, so subclass initData
 * can already use it. Its toast and loading helpers post to the UI thread.
 */
package cc.dordenix.chirp.base;

import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import cc.dordenix.chirp.use.dialog.Loading;

/**
 * Activity 基类: setContentView(getLayoutId()) 后调用 initData()
 */
public abstract class BaseActivity extends AppCompatActivity {

    // 加载框, 子类可直接 setTip
    public Loading loading;

    public abstract int getLayoutId();

    public abstract void initData();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loading = new Loading(this);
        setContentView(getLayoutId());
        initData();
    }

    public void showToast(int resId) {
        showToast(getString(resId));
    }

    // 任意线程都可调用
    public void showToast(String text) {
        runOnUiThread(() -> Toast.makeText(this, text, Toast.LENGTH_SHORT).show());
    }

    public void showLoading() {
        runOnUiThread(() -> {
            // isFinishing stops a dialog from opening on a closing activity, and isShowing stops a
            // second show.
            if (!isFinishing() && !loading.isShowing()) {
                loading.show();
            }
        });
    }

    public void hideLoading() {
        runOnUiThread(() -> {
            if (loading.isShowing()) {
                loading.dismiss();
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Dismissed before super.onDestroy so the dialog does not outlive the activity's window.
        loading.dismiss();
        super.onDestroy();
    }
}
