package im.weshine.stickers.util;

import android.os.Looper;
import android.widget.Toast;

import im.weshine.stickers.GifApplication;
import im.weshine.stickers.c.UiTask;

/**
 * Toasts with the application context; callable from any thread (off the main thread the toast is
 * posted to the main looper).
 */
public class ToastUtils {

    public static void show(String message) {
        show(message, Toast.LENGTH_SHORT);
    }

    public static void show(int resId) {
        show(GifApplication.getInstance().getString(resId), Toast.LENGTH_SHORT);
    }

    public static void showLong(String message) {
        show(message, Toast.LENGTH_LONG);
    }

    private static void show(final String message, final int duration) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(GifApplication.getInstance(), message, duration).show();
        } else {
            ThreadUtils.runOnUiThread(new UiTask() {
                @Override
                public void run() {
                    Toast.makeText(GifApplication.getInstance(), message, duration).show();
                }
            });
        }
    }
}
