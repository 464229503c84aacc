// Stand-in for the QQ open SDK's com.tencent.tauth.IUiListener (not served by any registry):
// the callback of a QQ login or share.
package com.tencent.tauth;

public interface IUiListener {

    /**
     * response: a JSONObject with the values QQ returned (e.g. openid, access_token).
     */
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
