package im.weshine.stickers.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.bean.AdInfoL;

/**
 * App settings kept in SharedPreferences; the splash ad is stored as Gson JSON.
 */
public class AppPreferences {

    private static final String PREFS_NAME = "app_preferences";
    private static final String KEY_AD_INFO = "ad_info";

    private static SharedPreferences prefs() {
        return GifApplication.getInstance().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * The stored ad, or an empty AdInfoL (null id) when there is none or it cannot be read.
     */
    public static AdInfoL getAdInfo() {
        String json = prefs().getString(KEY_AD_INFO, null);
        if (json != null) {
            try {
                AdInfoL info = new Gson().fromJson(json, AdInfoL.class);
                if (info != null) {
                    return info;
                }
            } catch (JsonParseException e) {
                e.printStackTrace();
            }
        }
        return new AdInfoL();
    }

    public static void saveAdInfo(AdInfoL adInfo) {
        if (adInfo == null) {
            clearAdInfo();
            return;
        }
        prefs().edit().putString(KEY_AD_INFO, new Gson().toJson(adInfo)).apply();
    }

    public static void clearAdInfo() {
        prefs().edit().remove(KEY_AD_INFO).apply();
    }
}
