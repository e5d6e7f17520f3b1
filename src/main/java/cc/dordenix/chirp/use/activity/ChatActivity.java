/*
 * Shows the shared ChatView from ChatView.get inside chat_root, first detaching it from any
 * earlier parent, because a view can have only one parent. onDestroy detaches it again so the same
 * view and its session can be reused on the next visit.
 */
package cc.dordenix.chirp.use.activity;

import android.view.ViewGroup;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;
import cc.dordenix.chirp.chat.ChatView;

/**
 * 在线客服: shows the ChatView that App keeps.
 */
public class ChatActivity extends BaseActivity {
    private ViewGroup chatRoot;

    @Override
    public int getLayoutId() {
        return R.layout.act_chat_web;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        ChatView chatView = ChatView.get();
        if (chatView.getParent() != null) {
            ((ViewGroup) chatView.getParent()).removeView(chatView);
        }
        chatRoot = findViewById(R.id.chat_root);
        chatRoot.addView(chatView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    protected void onDestroy() {
        chatRoot.removeView(App.chatView);// the view lives on in App
        super.onDestroy();
    }
}
