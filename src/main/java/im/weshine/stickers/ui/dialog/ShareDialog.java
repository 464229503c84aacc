/*
 * A share sheet for the app itself. Each button maps to a share method string, and every click,
 * including cancel, closes the dialog first. Only when a method was chosen and the fragment still
 * has an activity does it build a ShareContent of type "app" and pass it to ShareHelper.
 */
package im.weshine.stickers.ui.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import im.weshine.gif.R;
import im.weshine.stickers.bean.ShareContent;
import im.weshine.stickers.c.ShareHelper;
import im.weshine.stickers.network.ApiRequest;

/**
 * Shares the app itself (contentType "app") to WeChat, Moments, QQ or QZone through ShareHelper.
 */
public class ShareDialog extends BaseDialog implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_share, container, false);
        view.findViewById(R.id.btn_share_wechat).setOnClickListener(this);
        view.findViewById(R.id.btn_share_timeline).setOnClickListener(this);
        view.findViewById(R.id.btn_share_qq).setOnClickListener(this);
        view.findViewById(R.id.btn_share_qzone).setOnClickListener(this);
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // Stays null for the cancel button and any other id, so those clicks only close the
        // dialog.
        String method = null;
        switch (v.getId()) {
            case R.id.btn_share_wechat:
                method = "WeChatSession";
                break;
            case R.id.btn_share_timeline:
                method = "WeChatTimeline";
                break;
            case R.id.btn_share_qq:
                method = "QQ";
                break;
            case R.id.btn_share_qzone:
                method = "QZone";
                break;
        }
        dismiss();
        // getString below needs an attached activity, so a detached fragment stops here even when
        // a platform was picked.
        if (method == null || getActivity() == null) {
            return;
        }
        ShareContent content = new ShareContent();
        content.shareMethod = method;
        content.contentType = "app";
        content.title = getString(R.string.share_app_title);
        content.summary = getString(R.string.share_app_summary);
        content.targetUrl = getString(R.string.share_app_url);
        // The image address goes through ApiRequest.buildUrl, like the app's other remote
        // addresses.
        content.imageUrl = new ApiRequest(getString(R.string.share_app_image)).buildUrl();
        ShareHelper.shareContent(getActivity(), content);
    }
}
