/*
 * Fragment that inflates the game layout and offers a static pixel-to-dp conversion.
 */
package cc.dordenix.chirp.use.fragment;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseFragment;

public class GameFragment extends BaseFragment {

    @Override
    public int getLayoutId() {
        return R.layout.fragment_game;
    }

    @Override
    public void initView(View view) {
        LinearLayout gameRoot = view.findViewById(R.id.game_root);
    }

    /**
     * Divides pixels by screen density and rounds; for example, 45 px at density 2.0 gives 22.5,
     * which rounds to 23 dp.
     */
    public static int px2dp(int pxValue, Context mContext) {
        float density = mContext.getResources().getDisplayMetrics().density;
        return Math.round(pxValue / density);
    }
}
