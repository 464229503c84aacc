/*
 * Hosts one web page in a CustomWebView. Callers start it through open or openWithKeyword, which
 * put the url and an optional keyword into intent extras, and onCreate reads those extras back.
 * The activity forwards its resume, pause and destroy callbacks to the web view, so the page stays
 * in step with the screen's lifecycle.
 */
package im.weshine.stickers.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import im.weshine.gif.R;
import im.weshine.stickers.web.CustomWebView;

/**
 * Shows one web page under a title bar. The title is the keyword when one is given, else the
 * page's own title. Back steps through the page history, then closes; the bar's back button
 * closes at once.
 */
public class WebViewActivity extends BaseActivity {
    /**
     * Intent extra keys shared by openWithKeyword, which writes them, and onCreate, which reads
     * them. Changing only one side breaks the handoff.
     */
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_KEYWORD = "keyword";

    private CustomWebView webView;
    private TextView titleText;

    public static void open(Context context, String url) {
        // Passes a null keyword, so the page's own title fills the title bar.
        openWithKeyword(context, url, null);
    }

    public static void openWithKeyword(Context context, String url, String keyword) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(EXTRA_URL, url);
        intent.putExtra(EXTRA_KEYWORD, keyword);
        launch(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        titleText = (TextView) findViewById(R.id.text_title);
        webView = (CustomWebView) findViewById(R.id.web_view);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Declared final so the anonymous chrome client below can read it. It is read once, so the
        // choice between keyword and page title is fixed for this activity's life.
        final String keyword = getIntent().getStringExtra(EXTRA_KEYWORD);
        titleText.setText(keyword);
        webView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient makes links open inside this view instead of being handed to
        // another app.
        webView.setWebViewClient(new WebViewClient());
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // The page title is shown only when the keyword is null or empty, so a keyword set
                // above is never overwritten.
                if (TextUtils.isEmpty(keyword)) {
                    titleText.setText(title);
                }
            }
        });
        String url = getIntent().getStringExtra(EXTRA_URL);
        // A null or empty url loads nothing and leaves a blank page under the title bar.
        if (!TextUtils.isEmpty(url)) {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        webView.onResume();
    }

    @Override
    protected void onPause() {
        // The web view is paused before super, so page scripts and media stop while the activity
        // is still valid.
        webView.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        webView.destroy();
        super.onDestroy();
    }
}
