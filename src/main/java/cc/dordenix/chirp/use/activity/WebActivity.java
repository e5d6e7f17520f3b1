/*
 * Shows a titled WebView for the "url" and "title" extras and picks how to load the URL by its
 * ending: Word files open through an online document viewer page, PDFs through a bundled asset
 * page, and anything else loads directly. In the first two cases, when loading first reaches 100%,
 * the page receives the original URL through a JavaScript call to fromNative. The PDF page then
 * reports back through the "Android" bridge so the loading indicator can be hidden.
 */
package cc.dordenix.chirp.use.activity;

import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.ConsoleMessage;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import org.json.JSONObject;

import cc.dordenix.chirp.R;
import cc.dordenix.chirp.base.BaseActivity;

public class WebActivity extends BaseActivity {
    /**
     * Stays true until fromNative has been sent. The direct-load branch clears it first, so plain
     * pages never receive the call.
     */
    boolean isLoad = true;

    @Override
    public int getLayoutId() {
        return R.layout.act_web;
    }

    @Override
    public void initData() {
        findViewById(R.id.back).setOnClickListener(v -> finish());
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        ((TextView) findViewById(R.id.web_title)).setText(title);
        WebView webView = findViewById(R.id.web_view);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e("js 打印，", consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                Log.e("js 打印，newProgress=", "" + newProgress);
                if (newProgress == 100) {
                    // Progress can reach 100 more than once, for example after navigating to a
                    // link inside the view, so this flag limits fromNative to the first time.
                    if (isLoad) {
                        isLoad = false;
                        // url is passed as a quoted JS string literal
                        webView.evaluateJavascript("fromNative(" + JSONObject.quote(url) + ")", null);
                    }
                }
            }
        });

        webView.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                //重写此方法表明点击网页里面的链接还是在当前的webView里跳转，不跳到浏览器那边
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        // With an empty or missing url nothing is loaded and the view stays blank under its title.
        if (!TextUtils.isEmpty(url)) {
            // The check looks only at the suffix: "a.docx" and "a.doc" take this branch, "a.pdf"
            // takes the next, and "a.txt" loads as is. Uri.encode makes the URL safe to use as a
            // query value.
            if (url.endsWith("docx") || url.endsWith("doc")) {
                webView.loadUrl("https://view.officeapps.live.com/op/embed.aspx?src=" + Uri.encode(url));
            } else if (url.endsWith("pdf")) {
                // The bridge is added before loadUrl so the asset page can reach the "Android"
                // object once it runs.
                webView.addJavascriptInterface(new PDFDao(), "Android");
                showLoading();
                webView.loadUrl("file:///android_asset/pdf/index.html");
            } else {
                isLoad = false;
                webView.loadUrl(url);
            }
        }
    }

    /**
     * Registered only in the PDF branch. Its loadComplete call signals that the page has finished,
     * and the number argument is only logged.
     */
    private class PDFDao {
        @JavascriptInterface
        public void loadComplete(String number) {
            Log.e("js 打印，", number);
            hideLoading();
        }
    }

}
