/*
 * Shows the profile read-only. Every value is read once in onCreate from AccountManager, and
 * nothing refreshes while the screen stays open.
 */
package im.weshine.stickers.ui.activity.setting;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;

import im.weshine.gif.R;
import im.weshine.stickers.account.AccountManager;
import im.weshine.stickers.bean.UserInfo;
import im.weshine.stickers.ui.activity.BaseActivity;
import im.weshine.stickers.util.ImageLoader;

/**
 * Shows the saved profile (avatar, nickname, introduction); values missing from the saved
 * UserInfo fall back to the account's nickname and avatar.
 */
public class UserInfoActivity extends BaseActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, UserInfoActivity.class);
        launch(context, intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);
        SimpleDraweeView avatarImage = (SimpleDraweeView) findViewById(R.id.image_head);
        TextView nameText = (TextView) findViewById(R.id.text_name);
        TextView introduceText = (TextView) findViewById(R.id.text_introduce);

        UserInfo info = AccountManager.getUserInfo();
        // Fallback works per field: a non-empty value in the saved UserInfo wins, otherwise
        // AccountManager's own value is used. For example, a UserInfo with an empty nickname falls
        // back to getNickname().
        String avatar = info != null && !TextUtils.isEmpty(info.avatar) ? info.avatar : AccountManager.getAvatar();
        String nickname = info != null && !TextUtils.isEmpty(info.nickname) ? info.nickname : AccountManager.getNickname();
        // The bundled default avatar is used only when both sources give a null or empty avatar.
        if (!TextUtils.isEmpty(avatar)) {
            ImageLoader.load(avatarImage, avatar);
        } else {
            avatarImage.setImageResource(R.drawable.default_avatar);
        }
        nameText.setText(nickname);
        // The introduction has no account fallback; a placeholder string is shown instead.
        if (info != null && !TextUtils.isEmpty(info.introduce)) {
            introduceText.setText(info.introduce);
        } else {
            introduceText.setText(R.string.me_no_introduce);
        }
    }
}
