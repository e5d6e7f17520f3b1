package cc.dordenix.chirp.chat;

import android.annotation.SuppressLint;
import android.content.Context;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import cc.dordenix.chirp.App;
import cc.dordenix.chirp.R;
import cc.dordenix.chirp.across.Across;
import cc.dordenix.chirp.across.Event;
import cc.dordenix.chirp.util.Request;
import cc.dordenix.chirp.util.SpUtil;

/**
 * 在线客服: the chat page of the app's server ({server}/kraton/chat?userId=...), kept in App.chatView so that
 * the session and its unread count outlive ChatActivity. The page reports unread messages with Android.unreadNum(n).
 */
public class ChatView extends WebView {
    private String url;

    @SuppressLint("SetJavaScriptEnabled")
    public ChatView(Context context) {
        super(context);
        setId(R.id.webview);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
        setWebViewClient(new WebViewClient());
        addJavascriptInterface(new ChatDao(), "Android");
    }

    // the one chat view, loaded for the user who is logged in now
    public static ChatView get() {
        if (App.chatView == null) {
            App.chatView = new ChatView(App.context);
        }
        App.chatView.load();
        return App.chatView;
    }

    private void load() {
        String chatUrl = Request.url("/kraton/chat?userId=" + SpUtil.getInstance().getString("userId", ""));
        if (!chatUrl.equals(url)) {
            url = chatUrl;
            loadUrl(chatUrl);
        }
    }

    private static class ChatDao {
        @JavascriptInterface
        public void unreadNum(int count) {
            Across.get().post("chat_unread_num", new Event(count));
        }
    }
}
