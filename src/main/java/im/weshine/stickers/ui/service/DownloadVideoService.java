/*
 * A background service that converts a GIF file into an MP4 in the download directory.
 * onHandleIntent checks the path and directory, reads the whole GIF into memory, and calls
 * writeMp4. writeMp4 decodes frames with Glide's StandardGifDecoder, turns each frame into an RGB
 * Picture, converts it to the sink's color space and writes it to a jcodec H.264/MOV sink. On any
 * failure the partial video is deleted and a failure toast is shown. On success the media scanner
 * is told about the file and its path is toasted.
 */
package im.weshine.stickers.ui.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import com.bumptech.glide.gifdecoder.GifDecoder;
import com.bumptech.glide.gifdecoder.StandardGifDecoder;

import im.weshine.gif.R;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.FileUtil;
import im.weshine.stickers.util.ToastUtils;

import org.jcodec.api.transcode.PixelStore;
import org.jcodec.api.transcode.Sink;
import org.jcodec.api.transcode.SinkImpl;
import org.jcodec.api.transcode.VideoFrameWithPacket;
import org.jcodec.common.Codec;
import org.jcodec.common.Format;
import org.jcodec.common.io.NIOUtils;
import org.jcodec.common.io.SeekableByteChannel;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Packet;
import org.jcodec.common.model.Picture;
import org.jcodec.scale.ColorUtil;
import org.jcodec.scale.Transform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Turns a cached GIF ("download_path") into a video in AppConstants.downloadDir: Glide's GIF decoder
 * gives the frames, and jcodec writes them as an H.264 MP4, one video frame a GIF frame, each lasting
 * the GIF frame's delay. Then the media scanner is told and the result toasted.
 */
public class DownloadVideoService extends IntentService {
    /** Frame bitmaps for the GIF decoder: plain allocations, nothing pooled. */
    private static final GifDecoder.BitmapProvider BITMAPS = new GifDecoder.BitmapProvider() {
        @Override
        public Bitmap obtain(int width, int height, Bitmap.Config config) {
            return Bitmap.createBitmap(width, height, config);
        }

        @Override
        public void release(Bitmap bitmap) {
            // Frames handed back to the provider are recycled at once. The byte and int arrays are
            // simply left for the garbage collector.
            bitmap.recycle();
        }

        @Override
        public byte[] obtainByteArray(int size) {
            return new byte[size];
        }

        @Override
        public void release(byte[] bytes) {
        }

        @Override
        public int[] obtainIntArray(int size) {
            return new int[size];
        }

        @Override
        public void release(int[] array) {
        }
    };

    public DownloadVideoService() {
        super("DownloadVideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("download_path");
        // Without a source path or a download directory there is nowhere to read from or write to,
        // so it reports failure before touching any file.
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(AppConstants.downloadDir)) {
            ToastUtils.show(R.string.video_save_fail);
            return;
        }
        File gif = new File(path);
        FileUtil.mkdirs(AppConstants.downloadDir);
        // The output is named after the full source name, so "abc.gif" becomes "abc.gif.mp4".
        File video = new File(AppConstants.downloadDir, gif.getName() + ".mp4");
        try {
            writeMp4(readFile(gif), video);
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the half-written MP4 so that a failed conversion leaves nothing in the
            // download folder.
            video.delete();
            ToastUtils.show(R.string.video_save_fail);
            return;
        }
        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(video)));
        ToastUtils.show(getString(R.string.video_saved, video.getPath()));
    }

    private static byte[] readFile(File file) throws IOException {
        InputStream in = new FileInputStream(file);
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    /**
     * A frame as a jcodec RGB picture. H.264's 4:2:0 wants even sides, so an odd last column/row is
     * repeated; transparent pixels show white, as on the app's pages.
     */
    private static Picture toPicture(Bitmap frame) {
        int w = frame.getWidth(), h = frame.getHeight();
        int[] argb = new int[w * h];
        frame.getPixels(argb, 0, w, 0, 0, w, h);
        // Rounding up to even: a width of 5 gives 6, and 4 stays 4.
        Picture picture = Picture.create((w + 1) & ~1, (h + 1) & ~1, ColorSpace.RGB);
        byte[] rgb = picture.getPlaneData(0);
        int i = 0;
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // The clamp repeats the last real column or row. With w = 5, x = 5 reads column 4.
                int c = argb[Math.min(y, h - 1) * w + Math.min(x, w - 1)];
                // Only fully transparent pixels (alpha 0) become white. Partly transparent pixels
                // keep their RGB values.
                if ((c >>> 24) == 0) c = Color.WHITE;
                // Each channel is shifted by 128 into the signed byte range that jcodec's 8-bit
                // planes use, so 255 is stored as 127 and 0 as -128.
                rgb[i++] = (byte) (((c >> 16) & 0xff) - 128);
                rgb[i++] = (byte) (((c >> 8) & 0xff) - 128);
                rgb[i++] = (byte) ((c & 0xff) - 128);
            }
        }
        return picture;
    }

    static void writeMp4(byte[] data, File file) throws IOException {
        StandardGifDecoder gif = new StandardGifDecoder(BITMAPS);
        // Fails early when the data does not decode or holds no frames, so no empty video file is
        // started.
        if (gif.read(data) != GifDecoder.STATUS_OK || gif.getFrameCount() == 0) {
            throw new IOException("not a GIF");
        }
        SeekableByteChannel out = NIOUtils.writableChannel(file);
        try {
            Sink sink = SinkImpl.createWithStream(out, Format.MOV, Codec.H264, null);
            sink.init();
            Transform toYuv = ColorUtil.getTransform(ColorSpace.RGB, sink.getInputColor());
            long pts = 0;
            for (int n = 0; n < gif.getFrameCount(); n++) {
                // advance() moves the decoder onto the next frame. The delay and bitmap read below
                // belong to that frame.
                gif.advance();
                // Like browsers, a delay of 10 ms or less (or none given) plays at 100 ms.
                int delay = gif.getNextDelay();
                if (delay <= 10) delay = 100;
                Bitmap frame = gif.getNextFrame();
                if (frame == null) throw new IOException("bad GIF frame " + n);
                Picture rgb = toPicture(frame);
                // The pixels have already been copied into the Picture, so the bitmap can be freed
                // before the next frame is decoded.
                frame.recycle();
                Picture yuv = Picture.create(rgb.getWidth(), rgb.getHeight(), sink.getInputColor());
                toYuv.transform(rgb, yuv);
                // The timescale is 1000, so pts and duration are in milliseconds. Delays of 50, 5
                // and 200 become 50, 100 and 200, with pts values 0, 50 and 150. Every frame is
                // marked as a key frame.
                Packet packet = Packet.createPacket(null, pts, 1000, delay, n, Packet.FrameType.KEY, null);
                sink.outputVideoFrame(new VideoFrameWithPacket(packet, new PixelStore.LoanerPicture(yuv, 0)));
                pts += delay;
            }
            sink.finish();
        } finally {
            // Runs on both success and failure, closing the output channel and releasing the
            // decoder's buffers.
            NIOUtils.closeQuietly(out);
            gif.clear();
        }
    }
}
