// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). A message with a title, text, thumbnail URL and one media object.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class DDMediaMessage {

    public interface IMediaObject {
        void toBundle(Bundle bundle);
    }

    public String mTitle;
    public String mContent;
    public String mUrl;
    public IMediaObject mMediaObject;

    void toBundle(Bundle bundle) {
        bundle.putString("_dd_message_title", mTitle);
        bundle.putString("_dd_message_content", mContent);
        bundle.putString("_dd_message_thumb_url", mUrl);
        if (mMediaObject != null) {
            mMediaObject.toBundle(bundle);
        }
    }
}
