// Stand-in for the QQ open SDK's com.tencent.tauth.Tencent (not served by any registry). It talks
// to no QQ app: login and the share calls only log the request, and the QQ result is expected to
// come back to the caller's onActivityResult (request code 11101 for login, 10103/10104 for
// shares), from where onActivityResultData hands it to the listener as the SDK does.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {

    private static final String TAG = "Tencent";

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    /**
     * null without an app id or context, as the SDK.
     */
    public static Tencent createInstance(String appId, Context context) {
        if (appId == null || context == null) {
            return null;
        }
        return new Tencent(appId);
    }

    /**
     * Login on behalf of fragment; its onActivityResult receives the 11101 result.
     */
    public int login(Fragment fragment, String scope, IUiListener listener) {
        Log.i(TAG, "login app=" + appId + " scope=" + scope + " from " + fragment);
        return 0;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQQ app=" + appId + " " + params);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "shareToQzone app=" + appId + " " + params);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        Log.i(TAG, "publishToQzone app=" + appId + " " + params);
    }

    /**
     * Hands a QQ result to listener: a cancelled result → onCancel(); a result without data →
     * onError; otherwise onComplete with the result intent's extras as a JSONObject. Returns false
     * when there is no listener.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data,
                                               IUiListener listener) {
        if (listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        if (data == null) {
            listener.onError(new UiError(-6, "no result data", "request " + requestCode));
            return true;
        }
        JSONObject response = new JSONObject();
        Bundle extras = data.getExtras();
        if (extras != null) {
            try {
                for (String key : extras.keySet()) {
                    response.put(key, JSONObject.wrap(extras.get(key)));
                }
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "bad result data", e.getMessage()));
                return true;
            }
        }
        listener.onComplete(response);
        return true;
    }
}
