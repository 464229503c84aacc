package im.weshine.gif;

import com.facebook.soloader.SoLoader;

import im.weshine.stickers.GifApplication;

/**
 * The app's own Application for tests: the JVM host has no nativeLibraryDir, so SoLoader runs in
 * test mode before GifApplication initialises Fresco. Nothing else differs.
 */
public class TestGifApp extends GifApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
