/*
 * Runs three login flows and funnels them into one outcome for the listener. WeChat and QQ each
 * get a third-party credential (an auth code, or an openid plus an access token) and pass it to
 * requestLogin, which posts it and saves the returned Login. The phone flow runs its own code
 * request and login inside a dialog. WeChat's answer arrives later through the static
 * onWechatAuth, so the waiting helper is parked in a static field between the two calls.
 */
package im.weshine.stickers.core.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.google.gson.reflect.TypeToken;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bean.PhoneVerification;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

/**
 * Logs in by WeChat, QQ or phone number. Each way ends with a server login whose Login is saved
 * through AccountManager; the listener then hears onLoginSuccess or onLoginFail, always on the
 * main thread.
 */
public class LoginHelper {
    public static final String WX_APP_ID = "YOUR_WECHAT_APP_ID";
    public static final String QQ_APP_ID = "YOUR_QQ_APP_ID";

    /**
     * The helper whose WeChat request is out; WXEntryActivity hands the code back to it.
     */
    private static LoginHelper wechatPending;

    /**
     * The activity supplies the loading indicator shown around each server login, the context for
     * the phone dialog, and the application context for the WeChat and QQ SDKs.
     */
    private final BaseActivity activity;
    private final LoginHelperListener listener;

    public interface LoginHelperListener {
        void onLoginSuccess();

        void onLoginFail();
    }

    public LoginHelper(BaseActivity activity, LoginHelperListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    /**
     * The WeChat api with the app id ShareHelper uses; WXEntryActivity reads responses with it too.
     */
    public static IWXAPI createWxApi(Context context) {
        // The third argument asks the SDK to check the app signature, and registerApp must run
        // before any request is sent.
        IWXAPI api = WXAPIFactory.createWXAPI(context, WX_APP_ID, true);
        api.registerApp(WX_APP_ID);
        return api;
    }

    /**
     * Sends WeChat an auth request; WXEntryActivity hands the code to onWechatAuth.
     */
    public void loginByWechat() {
        IWXAPI api = createWxApi(activity.getApplicationContext());
        // Without WeChat installed the request cannot go out, so the listener hears a failure
        // right after the toast.
        if (!api.isWXAppInstalled()) {
            ToastUtils.show(R.string.me_install_wechat);
            notifyResult(false);
            return;
        }
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "stickers_login";
        // Parked before sendReq so the helper can already be found when the reply comes back; only
        // one helper is tracked, so a later call replaces an earlier one.
        wechatPending = this;
        // A false result means WeChat never got the request and no reply will come, so the parked
        // helper is released and the failure is reported.
        if (!api.sendReq(req)) {
            wechatPending = null;
            notifyResult(false);
        }
    }

    /**
     * Called by WXEntryActivity with the auth code, or null when the user denied or cancelled.
     */
    public static void onWechatAuth(String code) {
        // Taken and cleared in one step, so a repeated delivery of the same reply finds null and
        // is ignored, as is a reply when no request is out.
        LoginHelper helper = wechatPending;
        wechatPending = null;
        if (helper == null) {
            return;
        }
        // A denied or cancelled auth arrives as an empty code and ends as a failure without a
        // server call.
        if (TextUtils.isEmpty(code)) {
            helper.notifyResult(false);
            return;
        }
        // The server exchanges the code for a Login; requestLogin adds the method, the response
        // type and the callback.
        helper.requestLogin(new HttpRequest<Login>()
                .setUrl(new ApiRequest("https://api.stickers.example/v3.0/account/login/wechat").addCommonParams().buildUrl())
                .param("code", code));
    }

    /**
     * Starts QQ login from the fragment, so the 11101 result reaches its onActivityResult; the
     * returned listener is what that result is handed to (Tencent.onActivityResultData).
     */
    public IUiListener loginByQq(Fragment fragment) {
        IUiListener qqListener = new IUiListener() {
            @Override
            public void onComplete(Object response) {
                String openId = null;
                String accessToken = null;
                // optString yields an empty string for a missing key, and a response that is not a
                // JSONObject leaves both values null; for example {"openid":"A"} has no token, so
                // it fails below.
                if (response instanceof JSONObject) {
                    openId = ((JSONObject) response).optString("openid");
                    accessToken = ((JSONObject) response).optString("access_token");
                }
                if (TextUtils.isEmpty(openId) || TextUtils.isEmpty(accessToken)) {
                    notifyResult(false);
                    return;
                }
                requestLogin(new HttpRequest<Login>()
                        .setUrl(new ApiRequest("https://api.stickers.example/v3.0/account/login/qq").addCommonParams().buildUrl())
                        .param("openid", openId)
                        .param("access_token", accessToken));
            }

            @Override
            public void onError(UiError e) {
                notifyResult(false);
            }

            @Override
            public void onCancel() {
                notifyResult(false);
            }
        };
        // Logging in through the fragment routes the QQ result to the fragment's onActivityResult;
        // the caller keeps the returned listener so it can pass that result on.
        Tencent.createInstance(QQ_APP_ID, activity.getApplicationContext()).login(fragment, "all", qqListener);
        return qqListener;
    }

    /**
     * A dialog takes the phone number, asks the server to send a code, then logs in with it. A
     * wrong code keeps the dialog open; closing it without a login counts as a failure.
     */
    public void loginByPhone() {
        final View view = View.inflate(activity, R.layout.dialog_login_phone, null);
        final EditText phoneEdit = (EditText) view.findViewById(R.id.edit_phone);
        final EditText codeEdit = (EditText) view.findViewById(R.id.edit_code);
        // A one-element array, so the anonymous listeners can set and read the same flag.
        final boolean[] loggedIn = {false};
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(R.string.me_login_phone)
                .setView(view)
                .create();
        // Any close without a completed login, such as back, an outside tap or cancel, reports a
        // failure to the listener.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (!loggedIn[0]) {
                    notifyResult(false);
                }
            }
        });
        view.findViewById(R.id.btn_send_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sending a code does not change the login state; a failure only shows a toast and
                // leaves the dialog open.
                String phone = phoneEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phone)) {
                    ToastUtils.show(R.string.me_input_phone);
                    return;
                }
                new HttpRequest<PhoneVerification>()
                        .setUrl(new ApiRequest("https://api.stickers.example/v3.0/account/phone/code").addCommonParams().buildUrl())
                        .setMethod("POST")
                        .param("phone", phone)
                        .setResponseType(new TypeToken<BaseBean<PhoneVerification>>() {
                        }.getType())
                        .setCallback(new HttpRequest.HttpCallback<PhoneVerification>() {
                            @Override
                            public void onFailure(Exception e) {
                                ToastUtils.show(R.string.me_code_send_fail);
                            }

                            @Override
                            public void onSuccess(PhoneVerification data, BaseBean.Pagination pagination) {
                                // A reply with no data counts as a failed send.
                                ToastUtils.show(data != null ? R.string.me_code_sent : R.string.me_code_send_fail);
                            }
                        })
                        .execute();
            }
        });
        view.findViewById(R.id.btn_phone_login).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String phone = phoneEdit.getText().toString().trim();
                String code = codeEdit.getText().toString().trim();
                if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(code)) {
                    ToastUtils.show(R.string.me_input_code);
                    return;
                }
                activity.showLoading();
                new HttpRequest<Login>()
                        .setUrl(new ApiRequest("https://api.stickers.example/v3.0/account/login/phone").addCommonParams().buildUrl())
                        .setMethod("POST")
                        .param("phone", phone)
                        .param("code", code)
                        .setResponseType(new TypeToken<BaseBean<Login>>() {
                        }.getType())
                        .setCallback(new HttpRequest.HttpCallback<Login>() {
                            @Override
                            public void onFailure(Exception e) {
                                // A network failure leaves the dialog open for another try and
                                // does not call the listener.
                                activity.hideLoading();
                                ToastUtils.show(R.string.me_login_fail);
                            }

                            @Override
                            public void onSuccess(Login data, BaseBean.Pagination pagination) {
                                activity.hideLoading();
                                // A reply without a token means the code was not accepted; the
                                // dialog stays open so the user can retry.
                                if (data == null || TextUtils.isEmpty(data.token)) {
                                    ToastUtils.show(R.string.me_code_wrong);
                                    return;
                                }
                                AccountManager.saveLogin(data);
                                ThreadUtils.runOnUiThread(new UiTask() {
                                    @Override
                                    public void run() {
                                        // The flag is set before dismiss because dismissing leads
                                        // to onDismiss, which would otherwise report a failure
                                        // after this success.
                                        loggedIn[0] = true;
                                        dialog.dismiss();
                                        listener.onLoginSuccess();
                                    }
                                });
                            }
                        })
                        .execute();
            }
        });
        dialog.show();
    }

    /**
     * Posts the login form, saves the Login the server issues and reports the outcome.
     */
    private void requestLogin(HttpRequest<Login> request) {
        activity.showLoading();
        // Each caller supplies only the URL and form fields; this adds POST, the BaseBean<Login>
        // parse type and the callback.
        request.setMethod("POST")
                .setResponseType(new TypeToken<BaseBean<Login>>() {
                }.getType())
                .setCallback(new HttpRequest.HttpCallback<Login>() {
                    @Override
                    public void onFailure(Exception e) {
                        activity.hideLoading();
                        ToastUtils.show(R.string.me_login_fail);
                        notifyResult(false);
                    }

                    @Override
                    public void onSuccess(Login data, BaseBean.Pagination pagination) {
                        activity.hideLoading();
                        // A successful call that brings no token counts as a failure, so nothing
                        // is saved.
                        if (data == null || TextUtils.isEmpty(data.token)) {
                            ToastUtils.show(R.string.me_login_fail);
                            notifyResult(false);
                            return;
                        }
                        // Saved before the listener runs, so onLoginSuccess already sees the new
                        // account through AccountManager.
                        AccountManager.saveLogin(data);
                        notifyResult(true);
                    }
                })
                .execute();
    }

    private void notifyResult(final boolean success) {
        // Every outcome goes through the UI thread, whichever thread the SDK or HTTP callback ran
        // on.
        ThreadUtils.runOnUiThread(new UiTask() {
            @Override
            public void run() {
                if (success) {
                    listener.onLoginSuccess();
                } else {
                    listener.onLoginFail();
                }
            }
        });
    }
}
