package im.weshine.stickers.util;

import im.weshine.stickers.GifApplication;

public class DensityUtils {

    /**
     * dp to pixels with the display density, rounded to the nearest pixel.
     */
    public static int dp2px(float dp) {
        float density = GifApplication.getInstance().getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }
}
