package im.weshine.stickers;

import android.app.Application;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipelineConfig;
import com.facebook.imagepipeline.core.MemoryChunkType;

import im.weshine.stickers.util.AppConstants;

/**
 * Sets up the app directories and Fresco. Fresco runs on its pure-Java paths (heap buffer memory
 * chunks, no native code), which work on devices and on the JVM alike.
 */
public class GifApplication extends Application {

    private static GifApplication instance;

    public static GifApplication getInstance() {
        return instance;
    }

    public static GifApplication getApp() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        AppConstants.init(this);
        ImagePipelineConfig config = ImagePipelineConfig.newBuilder(this)
                .setDownsampleEnabled(true)
                .setMemoryChunkType(MemoryChunkType.BUFFER_MEMORY)
                .experiment().setNativeCodeDisabled(true)
                .build();
        Fresco.initialize(this, config);
    }
}
