/*
 * Static helpers that write into a given Matrix or RectF: fit covers the rect with a turned
 * bitmap, fitToRect shows the whole bitmap inside it, and intersect clips one rect by another.
 */
package yo.lib.skyeraser.util;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;

import yo.lib.skyeraser.colorkill.ColorKillTransform;

/**
 * Matrices that place a bitmap inside a rectangle.
 */
public class MatrixFitter {

    /**
     * Rotates the bitmap by rotation degrees, then scales it to cover the rect and centres it, so
     * the rect is filled from side to side.
     */
    public static void fit(int width, int height, Rect rect, int rotation, Matrix out) {
        out.reset();
        boolean swap = rotation / 90 % 2 != 0;
        float rotatedWidth = swap ? height : width;
        float rotatedHeight = swap ? width : height;
        // The larger ratio makes both sides reach the rect, so one side may spill over. Example: a
        // 400x300 bitmap turned 90 degrees is 300x400; for a 600x1000 rect the ratios are 2 and
        // 2.5, so the scale is 2.5 and the turned bitmap is 750x1000.
        float scale = Math.max(rect.width() / rotatedWidth, rect.height() / rotatedHeight);
        out.postScale(scale, scale);
        ColorKillTransform.rotate(out, rotation, width * scale, height * scale);
        // Centres the overflow: in the example the left edge lands 75 pixels left of rect.left.
        out.postTranslate(rect.left + (rect.width() - rotatedWidth * scale) / 2f,
                rect.top + (rect.height() - rotatedHeight * scale) / 2f);
    }

    /**
     * Scales the whole bitmap into the rect, keeping its aspect ratio, and centres it.
     */
    public static void fitToRect(int width, int height, Rect rect, Matrix out) {
        // CENTER keeps the aspect ratio and fits the whole bitmap, leaving empty bands instead of
        // cropping as fit does.
        out.setRectToRect(new RectF(0, 0, width, height), new RectF(rect), Matrix.ScaleToFit.CENTER);
    }

    /**
     * Shrinks rect to its overlap with other; an empty overlap leaves rect unchanged.
     */
    public static void intersect(RectF rect, RectF other) {
        rect.intersect(other);
    }
}
