package im.weshine.stickers.ui.service;

import android.app.IntentService;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;

import im.weshine.gif.R;
import im.weshine.stickers.util.AppConstants;
import im.weshine.stickers.util.FileUtil;
import im.weshine.stickers.util.ToastUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a cached GIF ("download_path") into a video in AppConstants.downloadDir: the GIF's frames
 * are decoded here in Java, each becomes a JPEG, and they are written at FPS frames a second as a
 * Motion-JPEG AVI (a frame shown longer is repeated). Then the media scanner is told and the
 * result toasted.
 */
public class DownloadVideoService extends IntentService {
    private static final int FPS = 25;

    public DownloadVideoService() {
        super("DownloadVideoService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String path = intent == null ? null : intent.getStringExtra("download_path");
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(AppConstants.downloadDir)) {
            ToastUtils.show(R.string.video_save_fail);
            return;
        }
        File gif = new File(path);
        FileUtil.mkdirs(AppConstants.downloadDir);
        File video = new File(AppConstants.downloadDir, gif.getName() + ".avi");
        try {
            GifFrames frames = decodeGif(readFile(gif));
            writeAvi(frames, video);
        } catch (Exception e) {
            e.printStackTrace();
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
     * Every frame of a GIF as full-canvas ARGB pixels, with its delay in milliseconds.
     */
    static class GifFrames {
        int width;
        int height;
        final List<int[]> frames = new ArrayList<>();
        final List<Integer> delays = new ArrayList<>();
    }

    private static int u16(byte[] d, int p) {
        return (d[p] & 0xff) | ((d[p + 1] & 0xff) << 8);
    }

    private static int[] colorTable(byte[] d, int p, int size) {
        int[] table = new int[size];
        for (int i = 0; i < size; i++, p += 3) {
            table[i] = 0xff000000 | ((d[p] & 0xff) << 16) | ((d[p + 1] & 0xff) << 8) | (d[p + 2] & 0xff);
        }
        return table;
    }

    /**
     * Returns the position after a chain of data sub-blocks starting at p; their bytes go to out
     * when it is not null.
     */
    private static int subBlocks(byte[] d, int p, ByteArrayOutputStream out) {
        while (p < d.length) {
            int size = d[p++] & 0xff;
            if (size == 0) break;
            if (out != null) out.write(d, p, Math.min(size, d.length - p));
            p += size;
        }
        return p;
    }

    static GifFrames decodeGif(byte[] d) throws IOException {
        if (d.length < 13 || d[0] != 'G' || d[1] != 'I' || d[2] != 'F') {
            throw new IOException("not a GIF");
        }
        GifFrames result = new GifFrames();
        int w = result.width = u16(d, 6);
        int h = result.height = u16(d, 8);
        int packed = d[10] & 0xff;
        int p = 13;
        int[] globalTable = null;
        if ((packed & 0x80) != 0) {
            int size = 2 << (packed & 7);
            globalTable = colorTable(d, p, size);
            p += 3 * size;
        }
        int[] canvas = new int[w * h];
        int delay = 0, disposal = 0, transparent = -1;
        while (p < d.length) {
            int block = d[p++] & 0xff;
            if (block == 0x21 && p < d.length) {
                int label = d[p++] & 0xff;
                if (label == 0xF9 && p + 4 < d.length) {
                    int gce = d[p + 1] & 0xff;
                    disposal = (gce >> 2) & 7;
                    delay = u16(d, p + 2) * 10;
                    transparent = (gce & 1) != 0 ? d[p + 4] & 0xff : -1;
                }
                p = subBlocks(d, p, null);
            } else if (block == 0x2C && p + 9 <= d.length) {
                int ix = u16(d, p), iy = u16(d, p + 2), iw = u16(d, p + 4), ih = u16(d, p + 6);
                int ipacked = d[p + 8] & 0xff;
                p += 9;
                int[] table = globalTable;
                if ((ipacked & 0x80) != 0) {
                    int size = 2 << (ipacked & 7);
                    table = colorTable(d, p, size);
                    p += 3 * size;
                }
                int minCodeSize = d[p++] & 0xff;
                ByteArrayOutputStream data = new ByteArrayOutputStream();
                p = subBlocks(d, p, data);
                byte[] indices = lzwDecode(minCodeSize, data.toByteArray(), iw * ih);
                int[] previous = disposal == 3 ? canvas.clone() : null;
                int[] rows = rowOrder(ih, (ipacked & 0x40) != 0);
                for (int i = 0; i < ih; i++) {
                    int y = iy + rows[i];
                    if (y >= h) continue;
                    for (int x = 0; x < iw && ix + x < w; x++) {
                        int index = indices[i * iw + x] & 0xff;
                        if (index != transparent && table != null && index < table.length) {
                            canvas[y * w + ix + x] = table[index];
                        }
                    }
                }
                result.frames.add(canvas.clone());
                // Like browsers, a delay of 10 ms or less plays at 100 ms.
                result.delays.add(delay <= 10 ? 100 : delay);
                if (disposal == 2) {
                    for (int y = iy; y < iy + ih && y < h; y++) {
                        for (int x = ix; x < ix + iw && x < w; x++) {
                            canvas[y * w + x] = 0;
                        }
                    }
                } else if (previous != null) {
                    canvas = previous;
                }
                delay = 0;
                disposal = 0;
                transparent = -1;
            } else {
                // 0x3B trailer, or anything unreadable: stop with the frames so far.
                break;
            }
        }
        if (result.frames.isEmpty() || w == 0 || h == 0) {
            throw new IOException("GIF without frames");
        }
        return result;
    }

    /**
     * Row i of the frame's data belongs at rows[i]; interlaced GIFs store rows 0,8,16.., 4,12..,
     * 2,6.., then 1,3...
     */
    private static int[] rowOrder(int height, boolean interlaced) {
        int[] rows = new int[height];
        if (!interlaced) {
            for (int i = 0; i < height; i++) rows[i] = i;
            return rows;
        }
        int i = 0;
        int[] starts = {0, 4, 2, 1};
        int[] steps = {8, 8, 4, 2};
        for (int pass = 0; pass < 4; pass++) {
            for (int y = starts[pass]; y < height; y += steps[pass]) {
                rows[i++] = y;
            }
        }
        return rows;
    }

    private static byte[] lzwDecode(int minCodeSize, byte[] in, int pixelCount) {
        byte[] out = new byte[pixelCount];
        if (minCodeSize < 1 || minCodeSize > 11) return out;
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        short[] prefix = new short[4096];
        byte[] suffix = new byte[4096];
        byte[] stack = new byte[4097];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }
        int codeSize = minCodeSize + 1;
        int mask = (1 << codeSize) - 1;
        int available = clear + 2;
        int old = -1;
        int first = 0;
        int datum = 0, bits = 0, n = 0;
        for (int k = 0; k < in.length && n < pixelCount; k++) {
            datum |= (in[k] & 0xff) << bits;
            bits += 8;
            while (bits >= codeSize && n < pixelCount) {
                int code = datum & mask;
                datum >>= codeSize;
                bits -= codeSize;
                if (code == clear) {
                    codeSize = minCodeSize + 1;
                    mask = (1 << codeSize) - 1;
                    available = clear + 2;
                    old = -1;
                    continue;
                }
                if (code == end || code > available) {
                    return out;
                }
                if (old == -1) {
                    out[n++] = suffix[code];
                    old = code;
                    first = code;
                    continue;
                }
                int inCode = code;
                int top = 0;
                if (code == available) {
                    stack[top++] = (byte) first;
                    code = old;
                }
                while (code > clear) {
                    stack[top++] = suffix[code];
                    code = prefix[code];
                }
                first = suffix[code] & 0xff;
                stack[top++] = (byte) first;
                if (available < 4096) {
                    prefix[available] = (short) old;
                    suffix[available] = (byte) first;
                    available++;
                    if ((available & mask) == 0 && available < 4096) {
                        codeSize++;
                        mask += available;
                    }
                }
                old = inCode;
                while (top > 0 && n < pixelCount) {
                    out[n++] = stack[--top];
                }
            }
        }
        return out;
    }

    private static byte[] toJpeg(int[] argb, int width, int height) {
        int[] pixels = new int[argb.length];
        for (int i = 0; i < argb.length; i++) {
            // Transparent pixels show white, as on the app's pages.
            pixels[i] = (argb[i] >>> 24) == 0 ? Color.WHITE : argb[i];
        }
        Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        bitmap.recycle();
        return out.toByteArray();
    }

    private static void writeInt(DataOutputStream out, int v) throws IOException {
        out.writeInt(Integer.reverseBytes(v));
    }

    private static void writeShort(DataOutputStream out, int v) throws IOException {
        out.writeShort(Short.reverseBytes((short) v));
    }

    private static void writeFourCc(DataOutputStream out, String fourCc) throws IOException {
        out.writeBytes(fourCc);
    }

    /**
     * RIFF 'AVI ': hdrl (avih, strl with strh + strf for one MJPG video stream), movi (one '00dc'
     * chunk a video frame), idx1 (a key-frame entry a chunk).
     */
    static void writeAvi(GifFrames gif, File file) throws IOException {
        int width = gif.width;
        int height = gif.height;
        List<byte[]> jpegs = new ArrayList<>();
        List<Integer> sequence = new ArrayList<>();
        for (int i = 0; i < gif.frames.size(); i++) {
            jpegs.add(toJpeg(gif.frames.get(i), width, height));
            int repeat = Math.max(1, Math.round(gif.delays.get(i) * FPS / 1000f));
            for (int r = 0; r < repeat; r++) {
                sequence.add(i);
            }
        }
        int frameCount = sequence.size();
        int moviSize = 4;
        int maxChunk = 0;
        for (int index : sequence) {
            int len = jpegs.get(index).length;
            moviSize += 8 + len + (len & 1);
            maxChunk = Math.max(maxChunk, len);
        }
        int hdrlSize = 4 + (8 + 56) + (8 + 4 + (8 + 56) + (8 + 40));
        int idxSize = 16 * frameCount;
        int riffSize = 4 + (8 + hdrlSize) + (8 + moviSize) + (8 + idxSize);

        DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
        try {
            writeFourCc(out, "RIFF");
            writeInt(out, riffSize);
            writeFourCc(out, "AVI ");

            writeFourCc(out, "LIST");
            writeInt(out, hdrlSize);
            writeFourCc(out, "hdrl");
            writeFourCc(out, "avih");
            writeInt(out, 56);
            writeInt(out, 1000000 / FPS);        // microseconds a frame
            writeInt(out, maxChunk * FPS);       // max bytes a second
            writeInt(out, 0);                    // padding granularity
            writeInt(out, 0x10);                 // AVIF_HASINDEX
            writeInt(out, frameCount);
            writeInt(out, 0);                    // initial frames
            writeInt(out, 1);                    // streams
            writeInt(out, maxChunk + 8);         // suggested buffer size
            writeInt(out, width);
            writeInt(out, height);
            for (int i = 0; i < 4; i++) writeInt(out, 0);

            writeFourCc(out, "LIST");
            writeInt(out, 4 + (8 + 56) + (8 + 40));
            writeFourCc(out, "strl");
            writeFourCc(out, "strh");
            writeInt(out, 56);
            writeFourCc(out, "vids");
            writeFourCc(out, "MJPG");
            writeInt(out, 0);                    // flags
            writeShort(out, 0);                  // priority
            writeShort(out, 0);                  // language
            writeInt(out, 0);                    // initial frames
            writeInt(out, 1);                    // scale
            writeInt(out, FPS);                  // rate: rate / scale = frames a second
            writeInt(out, 0);                    // start
            writeInt(out, frameCount);           // length
            writeInt(out, maxChunk + 8);         // suggested buffer size
            writeInt(out, -1);                   // quality
            writeInt(out, 0);                    // sample size
            writeShort(out, 0);
            writeShort(out, 0);
            writeShort(out, width);
            writeShort(out, height);
            writeFourCc(out, "strf");
            writeInt(out, 40);                   // BITMAPINFOHEADER
            writeInt(out, 40);
            writeInt(out, width);
            writeInt(out, height);
            writeShort(out, 1);                  // planes
            writeShort(out, 24);                 // bit count
            writeFourCc(out, "MJPG");
            writeInt(out, width * height * 3);
            writeInt(out, 0);
            writeInt(out, 0);
            writeInt(out, 0);
            writeInt(out, 0);

            writeFourCc(out, "LIST");
            writeInt(out, moviSize);
            writeFourCc(out, "movi");
            for (int index : sequence) {
                byte[] jpeg = jpegs.get(index);
                writeFourCc(out, "00dc");
                writeInt(out, jpeg.length);
                out.write(jpeg);
                if ((jpeg.length & 1) != 0) out.write(0);
            }

            writeFourCc(out, "idx1");
            writeInt(out, idxSize);
            int offset = 4;                      // from the 'movi' fourcc
            for (int index : sequence) {
                int len = jpegs.get(index).length;
                writeFourCc(out, "00dc");
                writeInt(out, 0x10);             // AVIIF_KEYFRAME
                writeInt(out, offset);
                writeInt(out, len);
                offset += 8 + len + (len & 1);
            }
        } finally {
            out.close();
        }
    }
}
