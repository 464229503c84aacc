// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). Creates the share API, which works only when the DingTalk app is installed: it then opens
// DingTalk with the message's fields as intent extras.
package com.android.dingtalk.share.ddsharemodule;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public class DDShareApiFactory {

    /**
     * Package of the DingTalk app.
     */
    public static final String DD_PACKAGE = "com.alibaba.android.rimet";

    public static IDDShareApi createDDShareApi(Context context, String appId, boolean checkSignature) {
        return new ShareApi(context.getApplicationContext() != null
                ? context.getApplicationContext() : context, appId);
    }

    private static class ShareApi implements IDDShareApi {
        private final Context context;
        private final String appId;

        ShareApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean isDDAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(DD_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean isDDSupportAPI() {
            return isDDAppInstalled();
        }

        @Override
        public boolean sendReq(BaseReq req) {
            if (req == null || !isDDAppInstalled()) {
                return false;
            }
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(DD_PACKAGE);
            if (intent == null) {
                return false;
            }
            Bundle bundle = new Bundle();
            req.toBundle(bundle);
            bundle.putString("_dd_app_id", appId);
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            return true;
        }
    }
}
