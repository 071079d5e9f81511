/*
 * Reads the photo data's preview, its mask and the landscape manifest. It computes a level in
 * preview rows and multiplies it by the sample size before storing it with setHorizonLevel. The
 * manifest itself is the loader's result, so the caller gets the object that holds the level.
 */
package yo.lib.skyeraser.loader.horizon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.support.v4.content.AsyncTaskLoader;

import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * Finds a first horizon level for a photo off the main thread and writes it into the manifest,
 * in full-size pixels of the photo as rotated: the lowest row where the erased sky (the mask)
 * still covers a tenth of the width, or the middle of the photo when there is no mask.
 */
public class HorizonLoader extends AsyncTaskLoader<Object> {
    private PhotoData photoData;

    public HorizonLoader(Context context) {
        super(context);
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }

    @Override
    protected void onStartLoading() {
        forceLoad();
    }

    @Override
    public Object loadInBackground() {
        LandscapeManifest manifest = photoData.landscapeInfo.getManifest();
        Bitmap preview = photoData.previewBitmap;
        int rotation = manifest.getRotation();
        // The preview's height as turned: a quarter turn makes its width the height.
        int height = rotation / 90 % 2 != 0 ? preview.getWidth() : preview.getHeight();
        // The level used when there is no usable mask.
        int level = height / 2;
        Bitmap mask = photoData.fullBitmap;
        if (mask != null && !mask.isRecycled()) {
            if (rotation % 360 != 0) {
                Matrix m = new Matrix();
                m.postRotate(rotation);
                // The mask is turned like the photo, so its rows run across the upright picture.
                mask = Bitmap.createBitmap(mask, 0, 0, mask.getWidth(), mask.getHeight(), m, false);
            }
            int w = mask.getWidth();
            int[] row = new int[w];
            // Rows are scanned from the bottom, so the first match is the lowest row with enough
            // sky.
            for (int y = mask.getHeight() - 1; y >= 0; y--) {
                mask.getPixels(row, 0, w, 0, y, w, 1);
                int covered = 0;
                for (int p : row) {
                    if (Color.alpha(p) != 0) covered++;
                }
                // Example: with w = 1000 a row needs at least 100 pixels of non-zero alpha, since
                // 100 * 10 >= 1000.
                if (covered * 10 >= w) {
                    // The level is the line just below the matching row.
                    level = y + 1;
                    break;
                }
            }
            // Only the turned copy made here is recycled; the photo data's own mask stays in use.
            if (mask != photoData.fullBitmap) mask.recycle();
        }
        // Example: level 540 in a preview with sampleSize 2 is stored as 1080.
        manifest.setHorizonLevel(level * photoData.sampleSize);
        EraserLog.debug("HorizonLoader", "loadInBackground: level=%d", manifest.getHorizonLevel());
        return manifest;
    }
}
