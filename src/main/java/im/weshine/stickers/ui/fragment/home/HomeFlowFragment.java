/*
 * A home-pager page that hosts one WebView in a WebViewContainer, loading the URL passed in the
 * arguments. BaseFragment's visibility callbacks pause and resume the WebView and call the page's
 * viewDidAppear/viewDidDisappear hooks if the page defines them. Network changes are passed to the
 * page as 0, 1 or 2, and pull down reloads the page. The WebViewListener callbacks are implemented
 * empty. The webView field is null before the view is created and after it is destroyed, and each
 * path that uses it checks for null.
 */
package im.weshine.stickers.ui.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.web.CustomWebView;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.web.WebViewListener;

/**
 * One page of the home pager: shows the web page given by the "load_url" argument. Visibility and
 * network changes are passed to the page script the same way HomeWebFragment does; pull down
 * reloads the page.
 */
public class HomeFlowFragment extends BaseFragment implements WebViewListener {
	private String loadUrl;
	private CustomWebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			// Read in onCreate, so the URL is known before onCreateView builds the container with
			// it. Without arguments it stays null.
			loadUrl = getArguments().getString("load_url");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		WebViewContainer webViewContainer = new WebViewContainer(getContext(), loadUrl, this, null, false);
		webView = webViewContainer.getWebView();
		WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		return webViewContainer;
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		if (webView != null) {
			// Resumes the WebView first, so the appear hook runs in an active page.
			webView.onResume();
			webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
		}
	}

	@Override
	protected void onInvisible() {
		super.onInvisible();
		if (webView != null) {
			// The disappear hook is queued before the pause, while the page can still run script.
			webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
			webView.onPause();
		}
	}

	@Override
	public void onNetworkChanged(int networkType) {
		super.onNetworkChanged(networkType);
		// 0 none, 1 wifi, anything else mobile: the status codes the page script knows
		int status = networkType == 0 || networkType == 1 ? networkType : 2;
		if (webView != null) {
			webView.loadUrl("javascript:netStatusChange(" + status + ")");
		}
	}

	@Override
	public void onPullDown() {
		if (webView != null) {
			webView.reload();
		}
	}

	@Override
	public void onDestroyView() {
		if (webView != null) {
			webView.destroy();
			// Nulling the field makes later visibility, network or pull-down calls do nothing
			// instead of touching a destroyed WebView.
			webView = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPageStarted(WebView view, String url) {
	}

	@Override
	public void onPageFinished(WebView view, String url) {
	}

	@Override
	public void onWebTouch(WebView view, MotionEvent event) {
	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	@Override
	public void attachJsBridge(WebView view, String url) {
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {
	}

	@Override
	public void onWebProgress(int progress) {
	}

	@Override
	public void onPageUpdate(WebView view, String url) {
	}
}
