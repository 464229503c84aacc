package im.weshine.stickers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import org.junit.Assume;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;

import im.weshine.gif.R;
import im.weshine.stickers.api.ApiConfig;
import im.weshine.stickers.data.AppPreferences;
import im.weshine.stickers.server.ApiServer;
import im.weshine.stickers.ui.activity.MainActivity;
import im.weshine.stickers.ui.activity.SplashActivity;

/**
 * The start command (README): does what a device would do to start the app. Starts the stand-in
 * API server, points the app at it, launches SplashActivity as the launcher does, follows it into
 * MainActivity, taps each of the four tabs and writes a PNG of each screen to target/screens/.
 * Once the ad fetched by MainActivity is stored, the app is launched again to show it on the splash.
 * Runs only with -Dstart=true.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, qualifiers = "w360dp-h640dp-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartRunner {

    private static final File SCREENS = new File("target/screens");

    @Test
    public void start() throws Exception {
        Assume.assumeTrue(Boolean.getBoolean("start"));
        ApiServer server = ApiServer.start();
        try {
            ApiConfig.setBaseUrl(server.baseUrl());

            Activity splash = launch();
            capture(splash, "splash");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
            Intent next = shadowOf(splash).getNextStartedActivity();
            assertNotNull("the splash did not start MainActivity", next);
            assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

            Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
            settle(2000);
            int[] tabs = {R.id.tab_home, R.id.tab_emoji, R.id.tab_gif, R.id.tab_me};
            String[] names = {"home", "emoji", "gif", "me"};
            for (int i = 0; i < tabs.length; i++) {
                main.findViewById(tabs[i]).performClick();
                settle(2000);
                capture(main, names[i]);
            }

            // The second start shows the ad MainActivity fetched and stored.
            for (int i = 0; i < 50 && TextUtils.isEmpty(AppPreferences.getAdInfo().getId()); i++) {
                settle(100);
            }
            Activity adSplash = launch();
            settle(300);
            capture(adSplash, "splash_ad");
        } finally {
            server.stop();
        }
    }

    private static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), SplashActivity.class.getName());
        return Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
    }

    /** Lets the app run for a while: background replies arrive and the main looper handles them. */
    private static void settle(long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    private static void capture(Activity activity, String name) throws IOException {
        View root = activity.getWindow().getDecorView();
        if (root.getWidth() == 0 || root.getHeight() == 0) {
            DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
            root.measure(View.MeasureSpec.makeMeasureSpec(metrics.widthPixels, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(metrics.heightPixels, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, metrics.widthPixels, metrics.heightPixels);
        }
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        // The host draws no frames: a first draw starts Fresco's fade-in (300 ms), the second shows it done.
        root.draw(new Canvas(bitmap));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        bitmap.eraseColor(Color.TRANSPARENT);
        root.draw(new Canvas(bitmap));
        assertTrue(SCREENS.isDirectory() || SCREENS.mkdirs());
        File file = new File(SCREENS, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("StartRunner: wrote " + file.getAbsolutePath());
    }
}
