// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). A request sent to DingTalk.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public abstract class BaseReq {

    /**
     * Writes the request's fields for the DingTalk app.
     */
    public abstract void toBundle(Bundle bundle);
}
