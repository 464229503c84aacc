package im.weshine.stickers.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;

import im.weshine.stickers.network.ApiRequest;

/**
 * App-wide directories (set once by init) and the hot-word page offset shared by the search
 * screens.
 */
public class AppConstants {

    public static String cacheDir;
    public static String downloadDir;
    public static String emojiDir;

    /**
     * Offset of the hot-word page last requested; the next screen continues from it.
     */
    public static int hotWordOffset = 0;

    private static final String WEB_URL = "https://mobile.stickers.example/emoji";

    /**
     * cacheDir: the app cache; downloadDir: the app's external pictures dir, or files/download
     * when there is no external storage; emojiDir: downloadDir/emoji (one folder per pack).
     */
    public static void init(Context context) {
        cacheDir = context.getCacheDir().getAbsolutePath();
        File pictures = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File download = pictures != null ? pictures : new File(context.getFilesDir(), "download");
        if (download.isDirectory() || download.mkdirs()) {
            downloadDir = download.getAbsolutePath();
        } else {
            downloadDir = null;
        }
        emojiDir = (downloadDir != null ? downloadDir : cacheDir) + "/emoji";
        FileUtil.mkdirs(emojiDir);
    }

    /**
     * The page of the web tab, on the host ApiConfig points at.
     */
    public static String getWebUrl() {
        return new ApiRequest(WEB_URL).buildUrl();
    }
}
