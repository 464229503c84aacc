package im.weshine.stickers.util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import im.weshine.stickers.c.UiTask;

/**
 * Posts tasks to the main looper or runs them on a shared background pool.
 */
public class ThreadUtils {

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();

    /**
     * Always posts, even from the main thread, so the task runs after the caller returns.
     */
    public static void runOnUiThread(UiTask task) {
        MAIN_HANDLER.post(task);
    }

    public static void runInBackground(UiTask task) {
        BACKGROUND.execute(task);
    }
}
