package im.weshine.stickers.util;

import android.text.TextUtils;

import im.weshine.stickers.bean.Login;

public class LoginUtils {

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * A user counts as logged in only with a token.
     */
    public static boolean isNotLogin(Login user) {
        return user == null || TextUtils.isEmpty(user.token);
    }
}
