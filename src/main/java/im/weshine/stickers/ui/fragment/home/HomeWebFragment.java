/*
 * Shows a sticker web page in a WebView inside a WebViewContainer, with a search field whose hint
 * lists hot words. Becoming visible or invisible resumes or pauses the WebView, calls hooks in the
 * page script, and on showing reloads the hot words; network changes reach the page as a status
 * code. The page calls back through a JsBridge registered as "JSInterface", whose overrides open
 * dialogs and screens and run page callbacks on the UI thread. Results from the post screen and
 * from QQ login and share come back through onActivityResult and go to the page script or to the
 * QQ listeners.
 */
package im.weshine.stickers.ui.fragment.home;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.gson.reflect.TypeToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.umeng.analytics.MobclickAgent;

import im.weshine.gif.R;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.JSCallback;
import im.weshine.stickers.bean.JSMagic;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bean.SearchHot;
import im.weshine.stickers.c.ShareHelper;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.ui.activity.PostActivity;
import im.weshine.stickers.ui.activity.SearchActivity;
import im.weshine.stickers.ui.activity.player.Player2Activity;
import im.weshine.stickers.ui.dialog.CommentDialog;
import im.weshine.stickers.ui.dialog.MagicDialog;
import im.weshine.stickers.ui.fragment.BaseFragment;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.FileNameUtils;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;
import im.weshine.stickers.web.CustomWebView;
import im.weshine.stickers.web.WebViewContainer;
import im.weshine.stickers.web.WebViewListener;
import im.weshine.stickers.web.WebViewUrlProvider;
import im.weshine.stickers.jsbridge.JsBridge;

import java.lang.reflect.Type;
import java.util.List;

public class HomeWebFragment extends BaseFragment implements View.OnClickListener,
		WebViewListener {
	private View rootView;
	private FrameLayout webContainer;
	private CustomWebView webView;
	private WebViewContainer webViewContainer;
	private TextView searchHint;
	/**
	 * Replaced by a new dialog on each onShowMagic call, so it holds only the latest one.
	 */
	private MagicDialog magicDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.fragment_home_gif, null);
		bindViews();
		setupWebView();
		setupListeners();
		return rootView;
	}

	@Override
	protected void onVisible() {
		super.onVisible();
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).setStatusBarColor(R.color.colorPrimary);
		}
		if (webView != null) {
			// The view is resumed before the page hears viewDidAppear, and the script's guard
			// skips pages that do not define that function.
			webView.onResume();
			webView.loadUrl("javascript:if(window.viewDidAppear){viewDidAppear()}");
		}
		loadHotWords();
		MobclickAgent.onPageStart("emoji");
	}

	/**
	 * Built once with its response type and callback and reused for every load; only the URL
	 * changes between calls.
	 */
	private HttpRequest<List<SearchHot>> hotWordsRequest;

	// Fills the search hint with up to three hot words
	private void loadHotWords() {
		final ApiRequest request = new ApiRequest("https://api.stickers.example/v3.0/hotwords");
		// The offset comes from the shared AppConstants.hotWordOffset.
		request.addParam("limit", "3")
				.addParam("offset", String.valueOf(AppConstants.hotWordOffset));
		if (hotWordsRequest == null) {
			Type type = new TypeToken<BaseBean<List<SearchHot>>>() {
			}.getType();
			hotWordsRequest = new HttpRequest<List<SearchHot>>().setResponseType(type)
					.setCallback(new HttpRequest.HttpCallback<List<SearchHot>>() {
						@Override
						public void onFailure(Exception e) {
						}

						@Override
						public void onSuccess(List<SearchHot> data, BaseBean.Pagination pagination) {
							if (data == null) {
								return;
							}
							// For words a, b, c, d the loop builds "a、b、c、" and the trailing
							// separator is removed, giving "a、b、c". An empty list leaves the
							// builder empty, lastIndexOf returns -1, nothing is deleted, and the
							// hint becomes empty.
							int size = data.size() > 3 ? 3 : data.size();
							final StringBuilder builder = new StringBuilder();
							for (int i = 0; i < size; i++) {
								builder.append(data.get(i).word);
								builder.append("、");
							}
							int lastSeparator = builder.lastIndexOf("、");
							if (lastSeparator >= 0) {
								builder.deleteCharAt(lastSeparator);
							}
							// Posted to the UI thread so the hint view is set from there, whatever
							// thread delivers the callback.
							ThreadUtils.runOnUiThread(new UiTask() {
								@Override
								public void run() {
									searchHint.setHint(builder.toString());
								}
							});
						}
					});
		}
		// The shared request is cancelled before it takes the new URL and runs again.
		hotWordsRequest.cancel();
		hotWordsRequest.setUrl(request.buildUrl()).execute();
	}

	@Override
	public void onNetworkChanged(int networkType) {
		super.onNetworkChanged(networkType);
		// Status code passed on to the page script
		int status;
		// For example NETWORK_WIFI gives netStatusChange(1), NETWORK_NONE gives 0, and any other
		// type, such as a mobile one, gives 2.
		switch (networkType) {
			case FileNameUtils.NETWORK_NONE:
				status = 0;
				break;
			case FileNameUtils.NETWORK_WIFI:
				status = 1;
				break;
			default:
				status = 2;
				break;
		}
		if (webView != null) {
			webView.loadUrl("javascript:netStatusChange(" + status + ")");
		}
	}

	@Override
	protected void onInvisible() {
		super.onInvisible();
		MobclickAgent.onPageEnd("emoji");
		if (webView != null) {
			// The page hears viewDidDisappear while the view is still active, and only then is the
			// WebView paused, the reverse of the order in onVisible.
			webView.loadUrl("javascript:if(window.viewDidDisappear){viewDidDisappear()}");
			webView.onPause();
		}
	}

	private void bindViews() {
		webContainer = (FrameLayout) rootView.findViewById(R.id.web_container);
		searchHint = (TextView) rootView.findViewById(R.id.btn_search);
	}

	private void setupWebView() {
		// The provider's getFallbackUrl returns null, so no fallback address is given.
		webViewContainer = new WebViewContainer(getActivity(),
				new ApiRequest("https://mobile.stickers.example/emoji").buildUrl(),
				this, new WebViewUrlProvider() {
			@Override
			public String getUrl() {
				return AppConstants.getWebUrl();
			}

			@Override
			public String getFallbackUrl() {
				return null;
			}
		}, false);
		webView = webViewContainer.getWebView();
		WebSettings webSettings = webView.getSettings();
		// setMixedContentMode exists only from API 21, where the view is put in compatibility mode
		// for pages that mix secure and insecure content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
		}
		// JavaScript must be on for the javascript: URLs this class loads and for the page to
		// reach the bridge.
		webSettings.setJavaScriptEnabled(true);
		webSettings.setSupportZoom(false);
		webContainer.addView(webViewContainer,
				new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
	}

	private void setupListeners() {
		searchHint.setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		if (webView != null) {
			// The WebView is destroyed before the base class teardown runs.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	public void onPageStarted(WebView view, String url) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).showLoading();
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		if (getActivity() instanceof BaseActivity) {
			((BaseActivity) getActivity()).hideLoading();
		}
	}

	@Override
	public void onWebTouch(WebView view, MotionEvent event) {

	}

	@Override
	public void onLoadResource(WebView view, String url) {
	}

	private JsBridge jsBridge;

	// Callback name given by the page when it asks to open the post screen
	private String pendingCallbackId;

	@Override
	public void attachJsBridge(WebView view, String url) {
		// The bridge is created once and kept, so later page loads register the same object.
		if (jsBridge == null) {
			jsBridge = new JsBridge(this, this.webView) {

				@Override
				public void refreshData() {
					// WebView calls belong on the UI thread, so the overrides that load a URL post
					// that work there.
					ThreadUtils.runOnUiThread(new UiTask() {
						@Override
						public void run() {
							if (webView != null) {
								webView.loadUrl(
										new ApiRequest("https://mobile.stickers.example/emoji").buildUrl());
							}
						}
					});
				}

				@Override
				public void onLoginStatus(final String s) {
					if (webView != null) {
						ThreadUtils.runOnUiThread(new UiTask() {
							@Override
							public void run() {
								// The value s goes in unquoted, so the page gets it as a
								// JavaScript expression such as a literal or an object.
								webView.loadUrl(
										"javascript:checkLoginStatusCallback(" + s + ")");
							}
						});
					}
				}

				@Override
				protected void onPostComment(JSMediaComment comment) {
					CommentDialog commentDialog = new CommentDialog().setMediaComment(comment);
					commentDialog.show(getFragmentManager(), "post_comment_input");
				}

				@Override
				protected void onLoginPanelResult(final String s) {
					if (webView != null) {
						ThreadUtils.runOnUiThread(new UiTask() {
							@Override
							public void run() {
								webView.loadUrl(
										"javascript:showLoginPanelCallback(" + s + ")");
							}
						});
					}
				}

				@Override
				protected void onPlayVideo(JSVideo jsVideo) {
					Player2Activity.start(getActivity(), jsVideo);
				}

				@Override
				protected void onPostFeed(JSCallback callback) {
					// The callback name is kept until the post screen returns under request code
					// 1120, and a second request before then overwrites it.
					pendingCallbackId = callback.callback;
					PostActivity.startForResult(HomeWebFragment.this, 1120);
				}

				@Override
				protected void onShowMagic(final JSMagic magic) {
					// A new dialog for each request, with its own word and callback.
					magicDialog = new MagicDialog();
					if (!TextUtils.isEmpty(magic.word)) {
						magicDialog.setWord(magic.word);
					}
					magicDialog.setListener(new MagicDialog.MagicDialogListener() {
						@Override
						public void onCancel() {

						}

						@Override
						public void onConfirm(final String url) {
							ThreadUtils.runOnUiThread(new UiTask() {
								@Override
								public void run() {
									// Calls the page's own callback with the chosen URL in quotes:
									// for callback cb and URL u this runs javascript:cb('u').
									webView.loadUrl("javascript:" + magic.callback + "('" + url +
											"')");
								}
							});
						}
					});
					magicDialog.show(getActivity().getSupportFragmentManager(), "tag_magic");
				}
			};
		}
		// Registered on every call, so each page that triggers attachJsBridge can reach the bridge
		// as window.JSInterface.
		view.addJavascriptInterface(jsBridge, "JSInterface");
	}

	@Override
	public void onPageCommitVisible(WebView view, String url) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// QQ login result, handed to the bridge's login listener
			case 11101:
				// A null intent is treated as a cancelled login and only shows a toast.
				if (data == null) {
					ToastUtils.show(getString(R.string.btn_cancel));
					break;
				}
				if (jsBridge != null) {
					IUiListener loginListener = jsBridge.getLoginListener();
					if (loginListener != null) {
						Tencent.onActivityResultData(requestCode, resultCode, data, loginListener);
					}
				}
				break;
			// QQ share results
			case 10103:
			case 10104:
			case 11103:
			case 11104:
				// Cancelled or empty results show a toast, and the rest go to
				// ShareHelper.qqListener when one is set.
				if (resultCode == Activity.RESULT_CANCELED || data == null) {
					ToastUtils.show(getString(R.string.cancel_share));
				} else if (ShareHelper.qqListener != null) {
					Tencent.onActivityResultData(requestCode, resultCode, data, ShareHelper.qqListener);
				}
				break;
			case 1120:
				// With a pending callback named onPosted and a server_result of {id:1} this runs
				// javascript:onPosted({id:1}). Nothing runs when the result is missing or empty.
				if (resultCode == Activity.RESULT_OK && data != null) {
					String serverResult = data.getStringExtra("server_result");
					if (webView != null && !TextUtils.isEmpty(serverResult)) {
						webView.loadUrl("javascript:" + pendingCallbackId + "(" + serverResult + ")");
					}
				}
				break;
		}
		// Every request code, handled here or not, also reaches the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onWebProgress(int progress) {
	}

	@Override
	public void onPageUpdate(WebView view, String url) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_search:
				SearchActivity.startSearch(getContext());
				break;
		}
	}

	@Override
	public void onPullDown() {
		if (webView != null) {
			// Pages without pullDownAction ignore the pull-down because of the script's guard.
			webView.loadUrl("javascript:if(window.pullDownAction){pullDownAction();}");
		}
	}
}
