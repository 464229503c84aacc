package im.weshine.stickers.web;

import android.view.MotionEvent;
import android.webkit.WebView;

/**
 * Receives the page events of a WebViewContainer.
 */
public interface WebViewListener {
    void onPageStarted(WebView view, String url);

    void onPageFinished(WebView view, String url);

    void onWebTouch(WebView view, MotionEvent event);

    void onLoadResource(WebView view, String url);

    /**
     * Called with the page URL just before the container loads it, so the listener can add its
     * JavaScript interface first.
     */
    void attachJsBridge(WebView view, String url);

    void onPageCommitVisible(WebView view, String url);

    void onWebProgress(int progress);

    /**
     * The visited history changed (a new page or a reload).
     */
    void onPageUpdate(WebView view, String url);
}
