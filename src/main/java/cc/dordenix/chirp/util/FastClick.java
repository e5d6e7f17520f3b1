/*
 * Click listener base that passes a click on to onSingleClick only if at least 500 ms of elapsed
 * real time have gone by since the last passed click; the first click always passes because
 * lastClickTime starts at 0.
 */
package cc.dordenix.chirp.util;

import android.os.SystemClock;
import android.view.View;

/**
 * 防止重复点击: 间隔内的再次点击被忽略
 */
public abstract class FastClick implements View.OnClickListener {

    private static final long INTERVAL = 500;
    private long lastClickTime;

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (lastClickTime != 0 && now - lastClickTime < INTERVAL) {
            return;
        }
        lastClickTime = now;
        onSingleClick(v);
    }

    public abstract void onSingleClick(View v);
}
