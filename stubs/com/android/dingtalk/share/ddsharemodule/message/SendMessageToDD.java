// Stand-in for the DingTalk share SDK (com.android.dingtalk.share.ddsharemodule, not served by any
// registry). Sending a media message.
package com.android.dingtalk.share.ddsharemodule.message;

import android.os.Bundle;

public class SendMessageToDD {

    public static class Req extends BaseReq {

        public DDMediaMessage mMediaMessage;

        @Override
        public void toBundle(Bundle bundle) {
            if (mMediaMessage != null) {
                mMediaMessage.toBundle(bundle);
            }
        }
    }
}
