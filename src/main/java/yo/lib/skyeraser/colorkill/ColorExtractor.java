/*
 * Averages the colour of a bitmap's top strip into one opaque colour.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Picks a representative colour of a photo's sky.
 */
public class ColorExtractor {

    /**
     * Averages the opaque pixels of the top tenth of the bitmap, where the sky usually is; white
     * when there are none.
     */
    public static int extractColor(Bitmap bitmap) {
        int width = bitmap.getWidth();
        // At least one row, so bitmaps under 10 pixels tall still sample their top row; a height
        // of 1080 gives 108 rows.
        int rows = Math.max(1, bitmap.getHeight() / 10);
        int[] pixels = new int[width * rows];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, rows);
        // The sums are longs so that large strips can't overflow them.
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int p : pixels) {
            // Only fully transparent pixels are skipped; half-transparent ones count at full
            // weight.
            if (Color.alpha(p) == 0) continue;
            r += Color.red(p);
            g += Color.green(p);
            b += Color.blue(p);
            n++;
        }
        if (n == 0) return Color.WHITE;
        return Color.rgb((int) (r / n), (int) (g / n), (int) (b / n));
    }
}
