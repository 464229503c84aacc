package im.weshine.stickers.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.bean.Login;
import im.weshine.stickers.bean.UserInfo;

/**
 * The signed-in account, kept in SharedPreferences: the login (uid, token, expiry) and the last
 * fetched profile. An empty token means logged out.
 */
public class AccountManager {

    private static final String PREFS_NAME = "account";
    private static final String KEY_UID = "uid";
    private static final String KEY_TOKEN = "token";
    private static final String KEY_EXPIRED = "expired";
    private static final String KEY_NICKNAME = "nickname";
    private static final String KEY_AVATAR = "avatar";
    private static final String KEY_LOCAL_AVATAR = "local_avatar";
    private static final String KEY_USER_INFO = "user_info";

    private static SharedPreferences prefs() {
        return GifApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static String getToken() {
        return prefs().getString(KEY_TOKEN, null);
    }

    public static String getUid() {
        return prefs().getString(KEY_UID, null);
    }

    public static String getNickname() {
        return prefs().getString(KEY_NICKNAME, null);
    }

    /**
     * The server avatar URL, or the local file of a picked avatar while no URL is known.
     */
    public static String getAvatar() {
        String avatar = prefs().getString(KEY_AVATAR, null);
        if (TextUtils.isEmpty(avatar)) {
            return prefs().getString(KEY_LOCAL_AVATAR, null);
        }
        return avatar;
    }

    /**
     * The stored login, or null when logged out.
     */
    public static Login getUser() {
        SharedPreferences prefs = prefs();
        String token = prefs.getString(KEY_TOKEN, null);
        if (TextUtils.isEmpty(token)) {
            return null;
        }
        Login login = new Login();
        login.token = token;
        login.userId = prefs.getString(KEY_UID, null);
        login.expireTime = prefs.getLong(KEY_EXPIRED, 0);
        return login;
    }

    /**
     * Replaces the stored login; a different user's cached profile is dropped.
     */
    public static void saveLogin(Login login) {
        if (login == null) {
            logout();
            return;
        }
        SharedPreferences prefs = prefs();
        SharedPreferences.Editor editor = prefs.edit();
        if (!TextUtils.equals(prefs.getString(KEY_UID, null), login.userId)) {
            editor.remove(KEY_NICKNAME).remove(KEY_AVATAR).remove(KEY_LOCAL_AVATAR).remove(KEY_USER_INFO);
        }
        editor.putString(KEY_UID, login.userId)
                .putString(KEY_TOKEN, login.token)
                .putLong(KEY_EXPIRED, login.expireTime)
                .apply();
    }

    /**
     * Keeps the profile; its nickname and avatar become the account's.
     */
    public static void saveUserInfo(UserInfo info) {
        if (info == null) {
            return;
        }
        SharedPreferences.Editor editor = prefs().edit()
                .putString(KEY_USER_INFO, new Gson().toJson(info))
                .putString(KEY_NICKNAME, info.nickname);
        if (!TextUtils.isEmpty(info.avatar)) {
            editor.putString(KEY_AVATAR, info.avatar);
        }
        editor.apply();
    }

    public static UserInfo getUserInfo() {
        String json = prefs().getString(KEY_USER_INFO, null);
        if (json == null) {
            return null;
        }
        try {
            return new Gson().fromJson(json, UserInfo.class);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void setAvatar(String avatar) {
        prefs().edit().putString(KEY_AVATAR, avatar).apply();
    }

    /**
     * Path of the avatar image saved on this device.
     */
    public static void setLocalAvatar(String path) {
        prefs().edit().putString(KEY_LOCAL_AVATAR, path).apply();
    }

    public static void logout() {
        prefs().edit().clear().apply();
    }
}
