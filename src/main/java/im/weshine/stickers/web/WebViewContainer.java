/*
 * Wraps one full-size CustomWebView, fixes which URL to load and which to retry on failure, and
 * forwards WebViewClient, WebChromeClient and touch callbacks to a listener that may be null. The
 * constructor resolves both URLs and wires the callbacks, then load() runs either at once or from
 * onAttachedToWindow; the loaded flag keeps it to one run. Fallback loads bypass load().
 */
package im.weshine.stickers.web;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

/**
 * A FrameLayout holding one CustomWebView. It loads the provider's URL when the provider gives
 * one, else the URL it was made with; when the main page fails it loads the fallback URL (the
 * provider's, else the made-with URL) once. Page events go to the WebViewListener.
 */
public class WebViewContainer extends FrameLayout {
    private final CustomWebView webView;
    private final WebViewListener listener;
    private final String url;
    private final String fallbackUrl;
    /**
     * Set at the start of load(), so attaching after a loadNow construction, or attaching again
     * after a detach, does not reload.
     */
    private boolean loaded;
    /**
     * Set when a fallback load is issued and never cleared, so a container falls back at most once
     * in its life.
     */
    private boolean fallenBack;

    /**
     * @param loadNow true loads the page at once; false waits until the container is attached to a
     *                window, so the caller can finish its own setup (e.g. keep getWebView()) first.
     */
    public WebViewContainer(Context context, String url, WebViewListener listener,
                            WebViewUrlProvider urlProvider, boolean loadNow) {
        super(context);
        this.listener = listener;
        String providedUrl = urlProvider == null ? null : urlProvider.getUrl();
        // The right-hand url is the constructor parameter, which shadows the field. Provider ""
        // and caller B give page B.
        this.url = TextUtils.isEmpty(providedUrl) ? url : providedUrl;
        String providedFallback = urlProvider == null ? null : urlProvider.getFallbackUrl();
        // The fallback defaults to the caller's url even when the provider chose the page.
        // Provider page A with no fallback and caller B give page A, fallback B.
        this.fallbackUrl = TextUtils.isEmpty(providedFallback) ? url : providedFallback;

        webView = new CustomWebView(context);
        addView(webView, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Inside these callbacks url is the page the WebView reports, not the container's
                // field. Each call checks listener because the constructor accepts null.
                if (WebViewContainer.this.listener != null) {
                    WebViewContainer.this.listener.onPageStarted(view, url);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (WebViewContainer.this.listener != null) {
                    WebViewContainer.this.listener.onPageFinished(view, url);
                }
            }

            @Override
            public void onLoadResource(WebView view, String url) {
                super.onLoadResource(view, url);
                if (WebViewContainer.this.listener != null) {
                    WebViewContainer.this.listener.onLoadResource(view, url);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);
                if (WebViewContainer.this.listener != null) {
                    WebViewContainer.this.listener.onPageCommitVisible(view, url);
                }
            }

            @Override
            public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                super.doUpdateVisitedHistory(view, url, isReload);
                if (WebViewContainer.this.listener != null) {
                    // isReload is dropped, so the listener cannot tell a new page from a reload.
                    WebViewContainer.this.listener.onPageUpdate(view, url);
                }
            }

            // Reported for main-frame errors on every API level.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                // Without a provider, page and fallback are both B, so a failure of B loads
                // nothing. With provider page A and caller B, A failing loads B once, and B
                // failing then stops here.
                if (!fallenBack && !TextUtils.isEmpty(fallbackUrl)
                        && !fallbackUrl.equals(failingUrl)) {
                    fallenBack = true;
                    // Goes straight to the WebView rather than through load(), so attachJsBridge
                    // is not called again for the fallback page.
                    view.loadUrl(fallbackUrl);
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                if (WebViewContainer.this.listener != null) {
                    WebViewContainer.this.listener.onWebProgress(newProgress);
                }
            }
        });
        webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (WebViewContainer.this.listener != null) {
                    WebViewContainer.this.listener.onWebTouch(webView, event);
                }
                // Returning false leaves the event to the WebView, so scrolling and taps still
                // work and the listener only observes.
                return false;
            }
        });
        if (loadNow) {
            load();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!loaded) {
            load();
        }
    }

    private void load() {
        loaded = true;
        if (listener != null) {
            // The bridge is added before loadUrl so the page's scripts can find it on their first
            // run.
            listener.attachJsBridge(webView, url);
        }
        webView.loadUrl(url);
    }

    /**
     * With loadNow false, callers can set up this view before the first load. Replacing its
     * WebViewClient would drop the listener forwarding and the fallback.
     */
    public CustomWebView getWebView() {
        return webView;
    }
}
