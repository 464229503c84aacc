package im.weshine.stickers.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.interfaces.DraweeController;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Fresco loading for SimpleDraweeView (animated images play on their own) plus small bitmap helpers.
 */
public class ImageLoader {

    public static void load(SimpleDraweeView view, String url) {
        if (view == null) {
            return;
        }
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setUri(toUri(url))
                .setAutoPlayAnimations(true)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }

    /**
     * Decodes the image down to about width x height pixels (for small thumbnails).
     */
    public static void loadResized(SimpleDraweeView view, Uri uri, int width, int height) {
        if (view == null) {
            return;
        }
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri == null ? Uri.EMPTY : uri)
                .setResizeOptions(new ResizeOptions(width, height))
                .build();
        DraweeController controller = Fresco.newDraweeControllerBuilder()
                .setImageRequest(request)
                .setAutoPlayAnimations(true)
                .setOldController(view.getController())
                .build();
        view.setController(controller);
    }

    /**
     * A URL (any scheme) is parsed as is; a plain path becomes a file:// Uri; empty gives Uri.EMPTY.
     */
    public static Uri toUri(String pathOrUrl) {
        if (TextUtils.isEmpty(pathOrUrl)) {
            return Uri.EMPTY;
        }
        if (pathOrUrl.startsWith("/")) {
            return Uri.fromFile(new File(pathOrUrl));
        }
        return Uri.parse(pathOrUrl);
    }

    /**
     * Writes the bitmap to path (PNG for ".png", WEBP for ".webp", JPEG otherwise), replacing any
     * file there.
     */
    public static boolean saveBitmap(Bitmap bitmap, String path) {
        if (bitmap == null || TextUtils.isEmpty(path)) {
            return false;
        }
        String lower = path.toLowerCase();
        Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
        if (lower.endsWith(".png")) {
            format = Bitmap.CompressFormat.PNG;
        } else if (lower.endsWith(".webp")) {
            format = Bitmap.CompressFormat.WEBP;
        }
        File file = new File(path);
        if (file.getParentFile() != null) {
            FileUtil.mkdirs(file.getParent());
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(format, 100, out);
            out.flush();
            return ok;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * A new bitmap of the background's size with the foreground drawn centred on top.
     */
    public static Bitmap mergeBitmap(Bitmap background, Bitmap foreground) {
        Bitmap result = Bitmap.createBitmap(background.getWidth(), background.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawBitmap(background, 0, 0, null);
        float left = (background.getWidth() - foreground.getWidth()) / 2f;
        float top = (background.getHeight() - foreground.getHeight()) / 2f;
        canvas.drawBitmap(foreground, left, top, null);
        return result;
    }
}
