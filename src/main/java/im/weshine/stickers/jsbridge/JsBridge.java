package im.weshine.stickers.jsbridge;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import com.tencent.tauth.IUiListener;

import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.JSCallback;
import im.weshine.stickers.bean.JSMagic;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.bean.JSVideo;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.c.ShareHelper;
import im.weshine.stickers.ui.dialog.LoginDialog;

/**
 * The object a page reaches as window.JSInterface. The page calls the @JavascriptInterface
 * methods (on WebView's bridge thread) with JSON arguments; they are parsed with Gson into the
 * JS beans and handed to the hooks. Hooks that touch the fragment's views or start screens run on
 * the UI thread; refreshData and onLoginStatus are called on the bridge thread.
 *
 * The login panel reports once: after a login, or when it closes without one (a failed try
 * leaves it open for another).
 *
 * Login status JSON given to the page: {"status":1,"uid":…,"token":…,"nickname":…,"avatar":…}
 * when logged in, {"status":0} otherwise.
 */
public abstract class JsBridge {
    private final Fragment fragment;
    private final WebView webView;
    private final Gson gson = new Gson();
    private LoginDialog loginDialog;

    public JsBridge(Fragment fragment, WebView webView) {
        this.fragment = fragment;
        this.webView = webView;
    }

    public abstract void refreshData();

    public abstract void onLoginStatus(String json);

    protected abstract void onPostComment(JSMediaComment comment);

    protected abstract void onLoginPanelResult(String json);

    protected abstract void onPlayVideo(JSVideo video);

    protected abstract void onPostFeed(JSCallback callback);

    protected abstract void onShowMagic(JSMagic magic);

    /**
     * The QQ listener of the login panel last shown, for the QQ login result; null before.
     */
    public IUiListener getLoginListener() {
        return loginDialog == null ? null : loginDialog.getQqListener();
    }

    @JavascriptInterface
    public void refresh() {
        refreshData();
    }

    @JavascriptInterface
    public void checkLoginStatus() {
        onLoginStatus(loginStatus());
    }

    @JavascriptInterface
    public void showLoginPanel() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (!fragment.isAdded()) {
                    return;
                }
                loginDialog = new LoginDialog();
                loginDialog.setHostFragment(fragment);
                loginDialog.setListener(new LoginDialog.LoginDialogListener() {
                    @Override
                    public void onLoginSuccess() {
                        onLoginPanelResult(loginStatus());
                    }

                    @Override
                    public void onCancel() {
                        onLoginPanelResult(loginStatus());
                    }
                });
                loginDialog.show(fragment.getFragmentManager(), "web_login");
            }
        });
    }

    @JavascriptInterface
    public void postComment(String json) {
        final JSMediaComment comment = parse(json, JSMediaComment.class);
        if (comment != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded()) {
                        onPostComment(comment);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void playVideo(String json) {
        final JSVideo video = parse(json, JSVideo.class);
        if (video != null && !TextUtils.isEmpty(video.url)) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded()) {
                        onPlayVideo(video);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void postFeed(String json) {
        final JSCallback callback = parse(json, JSCallback.class);
        if (callback != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded()) {
                        onPostFeed(callback);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void showMagic(String json) {
        final JSMagic magic = parse(json, JSMagic.class);
        if (magic != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    if (fragment.isAdded()) {
                        onShowMagic(magic);
                    }
                }
            });
        }
    }

    @JavascriptInterface
    public void share(String json) {
        final ShareContent content = parse(json, ShareContent.class);
        if (content != null) {
            runOnUi(new Runnable() {
                @Override
                public void run() {
                    FragmentActivity activity = fragment.getActivity();
                    if (activity != null) {
                        ShareHelper.shareContent(activity, content);
                    }
                }
            });
        }
    }

    private String loginStatus() {
        JsonObject status = new JsonObject();
        String token = AccountManager.getToken();
        if (TextUtils.isEmpty(token)) {
            status.addProperty("status", 0);
        } else {
            status.addProperty("status", 1);
            status.addProperty("uid", AccountManager.getUid());
            status.addProperty("token", token);
            status.addProperty("nickname", AccountManager.getNickname());
            status.addProperty("avatar", AccountManager.getAvatar());
        }
        return status.toString();
    }

    private <T> T parse(String json, Class<T> type) {
        try {
            return gson.fromJson(json, type);
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
            return null;
        }
    }

    // Posted to the web view's UI thread, the thread its page and fragment live on.
    private void runOnUi(Runnable task) {
        webView.post(task);
    }
}
