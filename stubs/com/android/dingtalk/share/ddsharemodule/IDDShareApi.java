// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). The share entry point.
package com.android.dingtalk.share.ddsharemodule;

import com.android.dingtalk.share.ddsharemodule.message.BaseReq;

public interface IDDShareApi {

    boolean isDDAppInstalled();

    boolean isDDSupportAPI();

    /**
     * Hands the request to DingTalk; false when it cannot be delivered.
     */
    boolean sendReq(BaseReq req);
}
