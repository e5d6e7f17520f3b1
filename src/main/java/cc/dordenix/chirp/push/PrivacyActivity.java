/*
 * Shows the privacy screen from the act_privacy layout and does no further setup.
 */
package cc.dordenix.chirp.push;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;

public class PrivacyActivity extends  BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.act_privacy;
    }

    @Override
    public void initData() {

    }
}
