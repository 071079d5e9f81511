/*
 * Builds a new PhotoData from the given one on a loader thread and fills in what it lacks. The
 * photo comes from the data's source URI, or else from the landscape zip at the landscape's local
 * path. The zip is opened once, shared by the preview and mask steps, and closed in every case.
 * The preview is decoded twice, once for its size and once sampled down; the mask, from the backup
 * or the zip, is brought to the preview's size. Any IOException or OutOfMemoryError ends the load
 * with null.
 */
package yo.lib.skyeraser.data.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.content.AsyncTaskLoader;
import android.util.DisplayMetrics;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import yo.lib.skyeraser.core.BitmapBackupManager;
import yo.lib.skyeraser.core.PhotoData;
import yo.lib.skyeraser.core.bitmap.InputStreamHelper;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.utils.IoUtils;

/**
 * Loads the bitmaps of a photo off the main thread: the preview (the photo sampled down to about
 * the screen size) and, when asked, the mask (the erased sky, opaque where the sky was) at the
 * preview's size. Answers a copy of the given photo data with them, or null on failure.
 */
public class PhotoDataLoader extends AsyncTaskLoader<PhotoData> {
    private static final String TAG = "PhotoDataLoader";
    private PhotoData photoData;
    /**
     * Only logged, as request; neither the preview nor the mask step reads it.
     */
    private int rotation;
    private boolean requiresMask;

    public PhotoDataLoader(Context context) {
        super(context);
    }

    public void setPhotoData(PhotoData photoData) {
        this.photoData = photoData;
    }

    /**
     * The request code of the asking screen (0); the preview is loaded as stored either way.
     */
    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setRequiresMask(boolean requiresMask) {
        this.requiresMask = requiresMask;
    }

    @Override
    protected void onStartLoading() {
        // Loads again on every start; no earlier result is handed back from a cache here.
        forceLoad();
    }

    @Override
    public PhotoData loadInBackground() {
        EraserLog.debug(TAG, "loadInBackground: %s, request=%d, requiresMask=%b", photoData, rotation, requiresMask);
        PhotoData result = new PhotoData(photoData);
        ZipFile zipFile = null;
        try {
            // Without a source URI the photo lives in the landscape zip. Otherwise zipFile stays
            // null, which is how openPhoto picks its stream.
            if (!result.hasSourceUri()) {
                zipFile = new ZipFile(result.landscapeInfo.getLocalPath());
            }
            // A preview that is present and not recycled is reused.
            if (result.previewBitmap == null || result.previewBitmap.isRecycled()) {
                loadPreview(result, zipFile);
            }
            if (requiresMask && (result.fullBitmap == null || result.fullBitmap.isRecycled())) {
                // A recycled mask is dropped first, so when no mask is found fullBitmap ends null
                // rather than recycled.
                result.fullBitmap = null;
                loadMask(result, zipFile);
            }
        } catch (IOException | OutOfMemoryError e) {
            EraserLog.error(TAG, "loadInBackground: error %s", e);
            return null;
        } finally {
            IoUtils.closeSilently(zipFile);
        }
        return result;
    }

    private InputStream openPhoto(PhotoData data, ZipFile zipFile) throws IOException {
        if (zipFile == null) {
            InputStream stream = InputStreamHelper.openInputStream(getContext(), data.sourceUri);
            // A null stream becomes an IOException, so the one catch in loadInBackground handles
            // it.
            if (stream == null) throw new IOException("can't open " + data.sourceUri);
            return stream;
        }
        return openEntry(zipFile, "photo.jpg");
    }

    private InputStream openEntry(ZipFile zipFile, String name) throws IOException {
        ZipEntry entry = zipFile.getEntry(name);
        // A missing entry is an error here; loadMask checks for mask.png beforehand, so a photo
        // without a mask is not treated as one.
        if (entry == null) throw new IOException(name + " missing in " + zipFile.getName());
        return zipFile.getInputStream(entry);
    }

    /**
     * Full size in width and height, the photo's size PanAndCropController reads, both as the
     * manifest's rotation turns it.
     */
    private void loadPreview(PhotoData data, ZipFile zipFile) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        InputStream in = openPhoto(data, zipFile);
        try {
            // With inJustDecodeBounds only the size is read. The stream is used up by this, so it
            // is opened again for the real decode.
            BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeSilently(in);
        }
        int width = options.outWidth;
        int height = options.outHeight;
        // A stream that isn't a decodable image leaves non-positive sizes.
        if (width <= 0 || height <= 0) throw new IOException("not an image: " + data.sourceUri);
        DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        int maxSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int sampleSize = 1;
        // Doubles the sample size while the long side, halved once more, still reaches the
        // screen's long side. Example: a 4000x3000 photo on a 1920x1080 screen: 4000/2 = 2000 >=
        // 1920 gives 2, then 4000/4 = 1000 stops the loop, so the preview is about 2000x1500.
        while (Math.max(width, height) / (sampleSize * 2) >= maxSide) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        // Mutable ARGB_8888, so the preview can be changed and keeps full alpha.
        options.inMutable = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        in = openPhoto(data, zipFile);
        Bitmap bitmap;
        try {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        } finally {
            IoUtils.closeSilently(in);
        }
        if (bitmap == null) throw new IOException("decode failed: " + data.sourceUri);
        data.previewBitmap = bitmap;
        // Stored so preview pixels can be turned into full-size ones, as the horizon loader does
        // with its level.
        data.sampleSize = sampleSize;
        // A quarter turn, 90 or 270 degrees, swaps the sides; 0 and 180 keep them.
        boolean swap = data.landscapeInfo.getManifest().getRotation() / 90 % 2 != 0;
        // These are the decoded full sizes, not the sampled preview's.
        data.width = swap ? height : width;
        data.height = swap ? width : height;
    }

    /**
     * The mask the backup manager kept over an activity restart (the photo data is then marked
     * maskBackedUp) wins, else the landscape file's mask.png; a new photo has none yet.
     */
    private void loadMask(PhotoData data, ZipFile zipFile) throws IOException {
        Bitmap mask = data.maskBackedUp ? BitmapBackupManager.getInstance(getContext()).restore("mask") : null;
        // mask.png is optional, so without it the load ends with no mask instead of an error.
        if (mask == null && zipFile != null && zipFile.getEntry("mask.png") != null) {
            InputStream in = openEntry(zipFile, "mask.png");
            try {
                mask = BitmapFactory.decodeStream(in);
            } finally {
                IoUtils.closeSilently(in);
            }
        }
        // With no mask from either source, fullBitmap stays null.
        if (mask == null) return;
        Bitmap preview = data.previewBitmap;
        if (mask.getWidth() != preview.getWidth() || mask.getHeight() != preview.getHeight()) {
            // Scaled without filtering, so pixels are picked rather than blended, and the mask
            // lines up pixel for pixel with the preview.
            mask = Bitmap.createScaledBitmap(mask, preview.getWidth(), preview.getHeight(), false);
        }
        if (!mask.isMutable() || mask.getConfig() != Bitmap.Config.ARGB_8888) {
            // The result is always mutable ARGB_8888, matching the preview's config.
            mask = mask.copy(Bitmap.Config.ARGB_8888, true);
        }
        data.fullBitmap = mask;
    }
}
