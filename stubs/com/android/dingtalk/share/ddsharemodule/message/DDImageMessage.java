// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). An image given by URL.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDImageMessage implements DDMediaMessage.IMediaObject {

    public String mImageUrl;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_dd_image_url", mImageUrl);
    }
}
