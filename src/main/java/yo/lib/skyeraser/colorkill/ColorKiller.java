/*
 * Runs a breadth-first flood fill over a photo and writes the mask colour into a separate mask
 * bitmap of the same size. The photo, mask and sampled colour must all be set before killColor;
 * each call reads the whole mask, changes it in an int array and writes it back in one step.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * Marks in a mask the region of a photo around a point whose colour is close to a sampled one
 * (a flood fill), painting it with the mask colour.
 */
public class ColorKiller {
    /**
     * How far, 0 to 100, a pixel's colour may be from the sampled one and still be taken; the
     * editor's threshold bar sets it.
     */
    public static int threshold = 20;

    private final int maskColor;
    private Bitmap photo;
    private Bitmap mask;
    private int color;

    public ColorKiller(int maskColor) {
        this.maskColor = maskColor;
    }

    public void setPhoto(Bitmap photo) {
        this.photo = photo;
    }

    public void setMask(Bitmap mask) {
        this.mask = mask;
    }

    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Fills from (x, y) over 4-connected pixels within the threshold and paints them into the
     * mask; pixels already in the mask are kept.
     */
    public void killColor(int x, int y) {
        int w = photo.getWidth();
        int h = photo.getHeight();
        // A start point off the photo leaves the mask unchanged.
        if (x < 0 || y < 0 || x >= w || y >= h) return;
        int[] pixels = new int[w * h];
        photo.getPixels(pixels, 0, w, 0, 0, w, h);
        int[] maskPixels = new int[w * h];
        mask.getPixels(maskPixels, 0, w, 0, 0, w, h);
        // Squared RGB distance limit; 100 covers the whole colour cube.
        double limit = threshold / 100.0 * Math.sqrt(3 * 255 * 255);
        // With the default threshold of 20 this is 0.04 * 195075, about 7803.
        int limitSq = (int) (limit * limit);
        int r0 = Color.red(color), g0 = Color.green(color), b0 = Color.blue(color);
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[w * h];
        int head = 0, tail = 0;
        // Each pixel is queued at most once because seen is set when it is queued, so the queue's
        // w*h slots never overflow.
        queue[tail++] = y * w + x;
        seen[y * w + x] = true;
        while (head < tail) {
            int i = queue[head++];
            int p = pixels[i];
            int dr = Color.red(p) - r0, dg = Color.green(p) - g0, db = Color.blue(p) - b0;
            // A pixel too far from the colour stops the fill there: it is marked seen but is
            // neither painted nor expanded; alpha is left out of the distance.
            if (dr * dr + dg * dg + db * db > limitSq) continue;
            maskPixels[i] = maskColor;
            int px = i % w, py = i / w;
            if (px > 0 && !seen[i - 1]) { seen[i - 1] = true; queue[tail++] = i - 1; }
            if (px < w - 1 && !seen[i + 1]) { seen[i + 1] = true; queue[tail++] = i + 1; }
            if (py > 0 && !seen[i - w]) { seen[i - w] = true; queue[tail++] = i - w; }
            if (py < h - 1 && !seen[i + w]) { seen[i + w] = true; queue[tail++] = i + w; }
        }
        mask.setPixels(maskPixels, 0, w, 0, 0, w, h);
    }

    /**
     * Only drops the bitmaps; nothing is recycled here.
     */
    public void release() {
        photo = null;
        mask = null;
    }
}
