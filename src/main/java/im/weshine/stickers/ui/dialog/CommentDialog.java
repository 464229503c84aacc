/*
 * Lets a signed-in user type a comment on the media held in a JSMediaComment and post it through
 * HttpRequest with the account's token and uid. The send button stays disabled while a request is
 * in flight. The callback shows a toast, then on the UI thread either dismisses the dialog or
 * re-enables the button. setMediaComment must run before sending, since mediaId is read at send
 * time; with none set, media_id is sent empty.
 */
package im.weshine.stickers.ui.dialog;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonElement;
import com.google.gson.reflect.TypeToken;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.BaseBean;
import im.weshine.stickers.bean.JSMediaComment;
import im.weshine.stickers.c.UiTask;
import im.weshine.stickers.network.ApiRequest;
import im.weshine.stickers.network.HttpRequest;
import im.weshine.stickers.util.ThreadUtils;
import im.weshine.stickers.util.ToastUtils;

/**
 * Comment input for a page's media: send posts the text to /v3.0/comment (token, uid, media_id,
 * content) and closes the dialog once the server has stored it.
 */
public class CommentDialog extends BaseDialog {
    private JSMediaComment mediaComment;
    private EditText commentEdit;
    private View sendButton;

    /**
     * Returns this so the call can be chained before show.
     */
    public CommentDialog setMediaComment(JSMediaComment mediaComment) {
        this.mediaComment = mediaComment;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_comment, container, false);
        commentEdit = (EditText) view.findViewById(R.id.edit_comment);
        sendButton = view.findViewById(R.id.btn_send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendComment();
            }
        });
        return view;
    }

    private void sendComment() {
        // Trimmed, so input made only of spaces counts as empty.
        String content = commentEdit.getText().toString().trim();
        if (content.isEmpty()) {
            ToastUtils.show(R.string.web_comment_empty);
            return;
        }
        // No token means the user is not signed in; the dialog stays open and nothing is sent.
        String token = AccountManager.getToken();
        if (TextUtils.isEmpty(token)) {
            ToastUtils.show(R.string.web_comment_need_login);
            return;
        }
        // Disabled before the request so repeated taps cannot post the same comment twice; onSent
        // turns it back on only after a failure.
        sendButton.setEnabled(false);
        new HttpRequest<JsonElement>()
                .setUrl(new ApiRequest("https://api.stickers.example/v3.0/comment").buildUrl())
                .setMethod("POST")
                .setResponseType(new TypeToken<BaseBean<JsonElement>>() {
                }.getType())
                .param("token", token)
                .param("uid", AccountManager.getUid())
                .param("media_id", mediaComment == null ? "" : mediaComment.mediaId)
                .param("content", content)
                .setCallback(new HttpRequest.HttpCallback<JsonElement>() {
                    @Override
                    public void onFailure(Exception e) {
                        onSent(false);
                    }

                    @Override
                    public void onSuccess(JsonElement data, BaseBean.Pagination pagination) {
                        // A reply whose data is missing or JSON null counts as a failure, so the
                        // user can retry.
                        onSent(data != null && !data.isJsonNull());
                    }
                })
                .execute();
    }

    // Called on the request's thread.
    private void onSent(final boolean success) {
        ToastUtils.show(success ? R.string.web_comment_success : R.string.web_comment_failed);
        ThreadUtils.runOnUiThread(new UiTask() {
            @Override
            public void run() {
                // The dialog may have been dismissed, or its activity destroyed, while the request
                // ran; in that case no view is touched and no dismiss is attempted.
                if (!isAdded()) {
                    return;
                }
                if (success) {
                    // Allows state loss because the reply can arrive after the host activity has
                    // saved its state, when a plain dismiss would throw.
                    dismissAllowingStateLoss();
                } else {
                    sendButton.setEnabled(true);
                }
            }
        });
    }
}
