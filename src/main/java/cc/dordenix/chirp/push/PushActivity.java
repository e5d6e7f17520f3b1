/*
 * Shows a web page named in a push notification. When the activity starts, initData reads the
 * title and URL from the intent extras under the JPush keys. It puts the title in the header, lets
 * the back button close the activity, and loads the URL into a WebView that has JavaScript
 * enabled. Links clicked in the page open in the same WebView, and JavaScript console output goes
 * to logcat.
 */
package cc.dordenix.chirp.push;

import android.os.Bundle;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;

public class PushActivity extends BaseActivity {
    @Override
    public int getLayoutId() {
        return R.layout.act_web;
    }

    @Override
    public void initData() {
        // Both values stay null if the intent carries no extras; the page is then loaded with a
        // null URL and the header shows no title.
        String title = null;
        String url = null;

        if (getIntent() == null) {
            return;
        }

        // The URL is read from the alert text of the notification, so the push message body itself
        // must be the address to open.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
            url = bundle.getString("cn.jpush.android.ALERT");
        }

        Log.e("chirp-push", "Title : " + title +  "  Content : " + url);

        findViewById(R.id.back).setOnClickListener(view -> finish());

        ((TextView)findViewById(R.id.web_title)).setText(title);

        WebView webView = findViewById(R.id.web_view);
        WebSettings ws = webView.getSettings();
        // JavaScript is switched on before any client is attached or any page is loaded, so the
        // first page already runs its scripts.
        ws.setJavaScriptEnabled(true);
        //设置js执行
        webView.setWebChromeClient(new WebChromeClient() {
            //可以javascript中的console打印到安卓控制台上
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e("js 打印，", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }
        });

        // Returning true after loading the request URL keeps navigation inside this WebView
        // instead of handing the link to an external browser.
        webView.setWebViewClient(new WebViewClient() {
            //在当前WebView中打开跳转的链接
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        webView.loadUrl(url);
    }
}
