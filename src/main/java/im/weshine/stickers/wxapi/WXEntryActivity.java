package im.weshine.stickers.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import im.weshine.stickers.core.login.LoginHelper;

/**
 * WeChat calls back here: an auth response carries the login code on to LoginHelper, any other
 * response is the result of a share and goes to the share listener. The activity then finishes.
 */
public class WXEntryActivity extends Activity implements IWXAPIEventHandler {
    private static ShareListener shareListener;

    private IWXAPI api;

    public interface ShareListener {
        void onSuccess(String message);

        void onFailure();

        void onCancel();
    }

    public static void setShareListener(ShareListener listener) {
        shareListener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = LoginHelper.createWxApi(this);
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        // An intent WeChat did not send (or cannot be read) has nothing to deliver.
        if (!api.handleIntent(intent, this)) {
            finish();
        }
    }

    @Override
    public void onReq(BaseReq req) {
        finish();
    }

    @Override
    public void onResp(BaseResp resp) {
        if (resp instanceof SendAuth.Resp) {
            LoginHelper.onWechatAuth(resp.errCode == BaseResp.ErrCode.ERR_OK ? ((SendAuth.Resp) resp).code : null);
        } else if (shareListener != null) {
            ShareListener listener = shareListener;
            shareListener = null;
            if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
                listener.onSuccess(resp.transaction);
            } else if (resp.errCode == BaseResp.ErrCode.ERR_USER_CANCEL) {
                listener.onCancel();
            } else {
                listener.onFailure();
            }
        }
        finish();
    }
}
