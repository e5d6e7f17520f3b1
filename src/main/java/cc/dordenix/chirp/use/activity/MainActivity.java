package cc.dordenix.chirp.use.activity;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.use.fragment.GameFragment;
import cc.dordenix.chirp.use.fragment.MineFragment;
import cc.dordenix.chirp.use.fragment.NewDeviceFragment;
import cc.dordenix.chirp.use.fragment.NewDeviceFragment2;
import cc.dordenix.chirp.util.FastClick;
import cc.dordenix.chirp.util.SpUtil;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.disposables.Disposable;

/**
 * Bottom-tab host. Three tab buttons swap fragments inside R.id.container, and a chat icon opens
 * chat and shows an unread badge.
 */
public class MainActivity extends BaseActivity {

    private int color_555bff,color_61618C;
    private LinearLayout peripheralLayout,gameLayout, mineLayout;
    private ImageView peripheralIcon,gameIcon, mineIcon;
    private TextView peripheralText,gameText, mineText;
    private NewDeviceFragment peripheralFragment;
    private NewDeviceFragment2 peripheralFragment2;
    private GameFragment gameFragment;
    private MineFragment mineFragment;
    private Disposable unreadDisposable;

    @Override
    public int getLayoutId() {
        return R.layout.act_main;
    }

    @Override
    public void initData() {
        color_555bff = ContextCompat.getColor(this, R.color.color_555bff);
        color_61618C = ContextCompat.getColor(this, R.color.color_61618C);
        peripheralLayout = findViewById(R.id.peripheral_layout);
        peripheralIcon = findViewById(R.id.peripheral_icon);
        peripheralText = findViewById(R.id.peripheral_text);
        gameLayout = findViewById(R.id.game_layout);
        // The game tab starts hidden. Its click listener is the only caller of checkTab(2), so
        // that tab can't be reached while it stays GONE.
        gameLayout.setVisibility(View.GONE);
        gameIcon = findViewById(R.id.game_icon);
        gameText = findViewById(R.id.game_text);
        mineLayout = findViewById(R.id.mine_layout);
        mineIcon = findViewById(R.id.mine_icon);
        mineText = findViewById(R.id.mine_text);

        peripheralLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                checkTab(1);
            }
        });

        gameLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                checkTab(2);
            }
        });

        mineLayout.setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                checkTab(3);
            }
        });

        // Selects the first tab at start-up so the container isn't empty.
        checkTab(1);

        TextView bridgeNumber = findViewById(R.id.bridge_number);

        findViewById(R.id.chat_service_icon).setOnClickListener(new FastClick() {
            @Override
            public void onSingleClick(View v) {
                // With no stored token, the user goes to login instead. The task is cleared, so
                // this activity is dropped. NEW_TASK is required because the start goes through
                // the application context, not an activity.
                if (TextUtils.isEmpty(SpUtil.getInstance().getString("token", ""))) {
                    Intent intent = new Intent(App.context, LoginActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    App.context.startActivity(intent);
                    return;
                }

                startActivity(new Intent(MainActivity.this, ChatActivity.class));
                // Opening chat clears the badge. A later "chat_unread_num" event can set it again.
                bridgeNumber.setText("");
            }
        });



        // The unread count arrives in getEvent().getType() on events tagged "chat_unread_num". It
        // is delivered on the main thread because it updates a view. Zero or a negative count
        // blanks the badge, for example 0 gives "".
        unreadDisposable = Across.get().toFlow().filter(carry -> "chat_unread_num".equals(carry.getSeparate())).observeOn(AndroidSchedulers.mainThread()).subscribe(carry -> {
            int number = carry.getEvent().getType();
            if (number > 0) {
                bridgeNumber.setText(number + "");
            }else {
                bridgeNumber.setText("");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Disposing stops the subscription from updating bridgeNumber after the activity is gone.
        // The null check covers the case where it was never made.
        if (unreadDisposable != null) {
            unreadDisposable.dispose();
        }
    }

    /**
     * Accepts only 1, 2 or 3. Any other value hides every fragment and leaves the tab icons
     * unchanged, so the container shows nothing. Fragments are hidden and shown rather than
     * replaced, so each one keeps its state across tab switches.
     */
    private void checkTab(int i) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        if (mineFragment != null) transaction.hide(mineFragment);
        if (gameFragment != null) transaction.hide(gameFragment);
        if (peripheralFragment != null) transaction.hide(peripheralFragment);
        if (peripheralFragment2 != null) transaction.hide(peripheralFragment2);
        if (i == 1) {
            peripheralIcon.setBackgroundResource(R.mipmap.peripheral_icon_check);
            peripheralText.setTextColor(color_555bff);
            gameIcon.setBackgroundResource(R.mipmap.game_icon_uncheck);
            gameText.setTextColor(color_61618C);
            mineIcon.setBackgroundResource(R.mipmap.mine_icon_uncheck);
            mineText.setTextColor(color_61618C);
            // App.isGooglePlay decides which of the two device fragments fills the first tab. The
            // other one is hidden above if it exists.
            if (App.isGooglePlay) {
                if (peripheralFragment2 == null) {
                    peripheralFragment2 = new NewDeviceFragment2();
                    transaction.add(R.id.container, peripheralFragment2);
                } else {
                    transaction.show(peripheralFragment2);
                }
            } else {
                if (peripheralFragment == null) {
                    peripheralFragment = new NewDeviceFragment();
                    transaction.add(R.id.container, peripheralFragment);
                } else {
                    transaction.show(peripheralFragment);
                }
            }

        } else if (i == 2) {
            peripheralIcon.setBackgroundResource(R.mipmap.peripheral_icon_uncheck);
            peripheralText.setTextColor(color_61618C);
            gameIcon.setBackgroundResource(R.mipmap.game_icon_check);
            gameText.setTextColor(color_555bff);
            mineIcon.setBackgroundResource(R.mipmap.mine_icon_uncheck);
            mineText.setTextColor(color_61618C);
            if (gameFragment == null) {
                gameFragment = new GameFragment();
                transaction.add(R.id.container, gameFragment);
            } else {
                transaction.show(gameFragment);
            }
        } else if (i == 3) {
            peripheralIcon.setBackgroundResource(R.mipmap.peripheral_icon_uncheck);
            peripheralText.setTextColor(color_61618C);
            gameIcon.setBackgroundResource(R.mipmap.game_icon_uncheck);
            gameText.setTextColor(color_61618C);
            mineIcon.setBackgroundResource(R.mipmap.mine_icon_check);
            mineText.setTextColor(color_555bff);
            if (mineFragment == null) {
                mineFragment = new MineFragment();
                transaction.add(R.id.container, mineFragment);
            } else {
                transaction.show(mineFragment);
            }
        }
        // commit() only schedules the transaction on the main thread. Calling it after the
        // activity has saved its state throws IllegalStateException.
        transaction.commit();
    }
}
