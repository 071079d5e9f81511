/*
 * Builds matrices that turn a photo by a quarter turn while keeping it at the origin, and uses
 * them to draw a small rotated copy of the preview with the sky removed. The thumbnail is drawn
 * through one matrix, rotation then scale, so the photo and the sky bitmap land in the same place.
 */
package yo.lib.skyeraser.colorkill;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

import yo.lib.skyeraser.core.PhotoData;

/**
 * Rotation of photos by the manifest's quarter turns, and the sky-less thumbnail built from it.
 */
public class ColorKillTransform {

    /**
     * Appends a rotation by rotation degrees (0, 90, 180, 270) to matrix, followed by the shift
     * that brings the rotated width x height image back to the origin.
     */
    public static void rotate(Matrix matrix, int rotation, float width, float height) {
        // Folds any angle into 0 to 359, so -90 becomes 270.
        int r = ((rotation % 360) + 360) % 360;
        if (r == 0) return;
        matrix.postRotate(r);
        if (r == 90) {
            // A 90 turn moves the image to x from -height to 0, so it is shifted right by height.
            matrix.postTranslate(height, 0);
        } else if (r == 180) {
            matrix.postTranslate(width, height);
        } else if (r == 270) {
            matrix.postTranslate(0, width);
        }
    }

    /**
     * The preview photo, rotated as the manifest says, with the sky (the opaque part of the full
     * bitmap) cut out, scaled so its longer side is size.
     */
    public static Bitmap createThumbnail(PhotoData data, int size) {
        Bitmap photo = data.previewBitmap;
        int rotation = data.landscapeInfo.getManifest().getRotation();
        // Quarter and three-quarter turns swap the sides; for example a 400x300 preview at 90 with
        // size 100 gives w 300, h 400, scale 0.25 and a 75x100 result.
        boolean swap = rotation / 90 % 2 != 0;
        int w = swap ? photo.getHeight() : photo.getWidth();
        int h = swap ? photo.getWidth() : photo.getHeight();
        float scale = size / (float) Math.max(w, h);
        Bitmap result = Bitmap.createBitmap(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Matrix m = new Matrix();
        rotate(m, rotation, photo.getWidth(), photo.getHeight());
        m.postScale(scale, scale);
        canvas.concat(m);
        Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(photo, 0, 0, paint);
        if (data.fullBitmap != null && !data.fullBitmap.isRecycled()) {
            // DST_OUT clears the drawn photo wherever the sky bitmap is opaque, leaving it
            // transparent there.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
            canvas.drawBitmap(data.fullBitmap, 0, 0, paint);
        }
        return result;
    }
}
