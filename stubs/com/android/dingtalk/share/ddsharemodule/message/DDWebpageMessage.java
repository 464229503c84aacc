// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). A web page link.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDWebpageMessage implements DDMediaMessage.IMediaObject {

    public String mUrl;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_dd_webpage_url", mUrl);
    }
}
