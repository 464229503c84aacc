package im.weshine.stickers;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

import im.weshine.stickers.api.ApiConfig;
import im.weshine.stickers.server.ApiServer;

/**
 * Tests run the app against the stand-in API server from stubs/, started once and pointed at
 * through the app's own setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public abstract class AppTestBase {

    protected static ApiServer server;

    @Before
    public void pointAtServer() {
        if (server == null) {
            server = ApiServer.start();
        }
        ApiConfig.setBaseUrl(server.baseUrl());
    }

    /** Runs the main looper until the condition holds (background replies arrive meanwhile). */
    protected static boolean waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            if (Boolean.TRUE.equals(condition.call())) {
                return true;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        return false;
    }

    /** Lets the app run for a while. */
    protected static void settle(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }
}
