/*
 * Static helpers for three separate jobs: naming a cached file after a URL, classifying the
 * current connection into three network codes, and checking the Android SDK level.
 */
package im.weshine.stickers.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import im.weshine.stickers.GifApplication;

public class FileNameUtils {

    public static final int NETWORK_NONE = 0;
    public static final int NETWORK_WIFI = 1;
    public static final int NETWORK_MOBILE = 2;

    /**
     * A stable, file-system-safe name for a URL: the MD5 of the whole string as 32 hex digits
     * (no suffix).
     */
    public static String toFileName(String url) {
        // A null URL is hashed as the empty string, so it gets the same name as "".
        String text = url == null ? "" : url;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                // The mask makes a negative byte print as two digits, so -1 prints as "ff".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            // If MD5 is not available, the name is the string's hashCode read as an unsigned
            // decimal number.
            return String.valueOf(text.hashCode() & 0xffffffffL);
        }
    }

    /**
     * 0 no connection, 1 Wi-Fi (or ethernet), 2 mobile data.
     */
    public static int getNetworkState() {
        ConnectivityManager manager = (ConnectivityManager) GifApplication.getInstance()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return NETWORK_NONE;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return NETWORK_NONE;
        }
        // Only TYPE_MOBILE gives 2. Any other connected type is reported as 1.
        if (info.getType() == ConnectivityManager.TYPE_MOBILE) {
            return NETWORK_MOBILE;
        }
        return NETWORK_WIFI;
    }

    /**
     * GIF to video needs MediaCodec surface input and MediaMuxer, which arrived in API 18.
     */
    public static boolean isUnsupportedDevice() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2;
    }
}
