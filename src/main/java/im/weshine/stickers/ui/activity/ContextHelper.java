package im.weshine.stickers.ui.activity;

import android.content.Context;

/**
 * Keeps the base context the first activity was attached with, for code that runs before the
 * application instance is at hand.
 */
public class ContextHelper {

    private static Context baseContext;

    public static void attach(Context context) {
        if (context != null) {
            baseContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        }
    }

    public static Context getContext() {
        return baseContext;
    }
}
