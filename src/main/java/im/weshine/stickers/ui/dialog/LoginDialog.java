/*
 * A login panel that runs WeChat, QQ or phone login through one LoginHelper and reports each stage
 * to a LoginDialogListener. A click creates the helper if there is none, calls onLoginStart and
 * starts the chosen login. The helper's success callback sets loggedIn, closes the dialog and
 * calls onLoginSuccess. The dismiss hook checks loggedIn to decide whether the close counts as a
 * cancel. For QQ, the listener returned by the helper is kept in qqListener so that the fragment
 * that receives the activity result can hand the result to it.
 */
package im.weshine.stickers.ui.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

import im.weshine.gif.R;
import im.weshine.stickers.core.login.LoginHelper;
import im.weshine.stickers.ui.activity.BaseActivity;

/**
 * Login panel with WeChat, QQ and phone buttons. It stays open while a login runs (a failure can be
 * retried) and closes itself on success; closing it without a login reports onCancel.
 */
public class LoginDialog extends BaseDialog implements View.OnClickListener {
    private LoginDialogListener listener;
    private Fragment hostFragment;
    private LoginHelper loginHelper;
    private IUiListener qqListener;
    /**
     * Set only by a successful login and reset when the view is created. If the same dialog is
     * shown again, a later close without a login reports onCancel again.
     */
    private boolean loggedIn;

    public interface LoginDialogListener {
        default void onLoginStart() {
        }

        default void onLoginSuccess() {
        }

        default void onLoginFail() {
        }

        default void onCancel() {
        }
    }

    public void setListener(LoginDialogListener listener) {
        this.listener = listener;
    }

    /**
     * QQ login is started from this fragment, so the 11101 result reaches its onActivityResult,
     * which hands it to getQqListener(). Without one it starts from this dialog.
     */
    public void setHostFragment(Fragment hostFragment) {
        this.hostFragment = hostFragment;
    }

    public IUiListener getQqListener() {
        return qqListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loggedIn = false;
        View view = inflater.inflate(R.layout.dialog_login, container, false);
        view.findViewById(R.id.btn_login_wechat).setOnClickListener(this);
        view.findViewById(R.id.btn_login_qq).setOnClickListener(this);
        view.findViewById(R.id.btn_login_phone).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // The helper is built on the first click and reused after that. If the host activity is
        // not a BaseActivity, clicks do nothing and onLoginStart is not called.
        if (loginHelper == null) {
            if (!(getActivity() instanceof BaseActivity)) {
                return;
            }
            loginHelper = new LoginHelper((BaseActivity) getActivity(), new LoginHelper.LoginHelperListener() {
                @Override
                public void onLoginSuccess() {
                    // Set before the dismiss below, so that onDismiss sees a successful login and
                    // does not also report onCancel.
                    loggedIn = true;
                    qqListener = null;
                    // The result can arrive after the dialog has been removed. The state-loss
                    // variant lets the dismiss go through even after the activity state has been
                    // saved.
                    if (isAdded()) {
                        dismissAllowingStateLoss();
                    }
                    if (listener != null) {
                        listener.onLoginSuccess();
                    }
                }

                @Override
                public void onLoginFail() {
                    if (listener != null) {
                        listener.onLoginFail();
                    }
                }
            });
        }
        // Called before every attempt, including retries after a failure, because the dialog stays
        // open while a login runs.
        if (listener != null) {
            listener.onLoginStart();
        }
        switch (v.getId()) {
            case R.id.btn_login_wechat:
                loginHelper.loginByWechat();
                break;
            case R.id.btn_login_qq:
                // The returned listener is kept so the QQ result can be routed to it, either by
                // the host fragment through getQqListener() or by onActivityResult below.
                qqListener = loginHelper.loginByQq(hostFragment != null ? hostFragment : this);
                break;
            case R.id.btn_login_phone:
                loginHelper.loginByPhone();
                break;
            default:
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a QQ login started from this dialog itself lands here.
        if (requestCode == 11101 && data != null && qqListener != null) {
            Tencent.onActivityResultData(requestCode, resultCode, data, qqListener);
        } else {
            // Results that are not for a pending QQ login, or that carry no data, go to the normal
            // fragment handling.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if (!loggedIn && listener != null) {
            listener.onCancel();
        }
    }
}
