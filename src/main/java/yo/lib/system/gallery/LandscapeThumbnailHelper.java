/*
 * Builds a JPEG preview for a landscape zip. It decodes the zip's photo.jpg and mask.png entries,
 * tints the mask with one fixed color, and draws it partly transparent over the rotated photo.
 * createThumbnail caches the result as the zip name plus .thumb_new2 in the thumbnail directory
 * and returns an existing file without rebuilding it. readImage decodes each entry in two passes,
 * once for bounds and once subsampled to about screen size. It then crops to the requested size
 * and applies EXIF rotation, rewinding or reopening the entry stream between passes. Decoded
 * bitmaps live in instance fields, so an instance serves one call at a time.
 */
package yo.lib.system.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.ThumbnailUtils;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.App;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.util.DisplayUtil;

import yo.lib.skyeraser.colorkill.ColorKillTransform;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

public class LandscapeThumbnailHelper {
    /**
     * An alpha of 180 out of 255 makes the mask draw partly transparent over the photo.
     */
    private static Paint ourMaskPaint = new Paint();
    private static Paint ourMaskConvertPaint;

    public static final String LOG_TAG = "LandscapeThumbnailHelper";

    static {
        ourMaskPaint.setAlpha(180);
        ourMaskConvertPaint = new Paint();
        // SRC_IN keeps each mask pixel's alpha but replaces its color with the filter color, so
        // the mask's shape survives while its own colors are dropped.
        ColorFilter filter = new PorterDuffColorFilter(0xFF84C2FF, PorterDuff.Mode.SRC_IN);
        ourMaskConvertPaint.setColorFilter(filter);
    }

    private boolean myIsFinished;
    private Bitmap myPhoto;
    private Bitmap myMask;
    private String myThumbDir;

    public LandscapeThumbnailHelper(String thumbDir) {
        myThumbDir = thumbDir;
    }

    @Nullable
    public File createThumbnail(final String zipFilePath, final LandscapeInfo landscapeInfo, final int maxWidth, final int maxHeight) {
        long start = System.currentTimeMillis();
        EraserLog.log(LOG_TAG, "createThumbnail: processing %s", zipFilePath);
        File zipFile = new File(zipFilePath);
        // This is the same naming that DeleteLandscapesLoader uses to remove thumbnails, e.g.
        // a.zip maps to a.zip.thumb_new2 inside myThumbDir.
        File thumbFile = new File(myThumbDir + File.separator + zipFile.getName() + ".thumb_new2");
        File thumbDir = thumbFile.getParentFile();
        if(!thumbDir.exists()) {
            //noinspection ResultOfMethodCallIgnored
            thumbDir.mkdirs();
        }

        // A cached file is returned as is, so the thumbnail is built once per zip name until that
        // file is deleted.
        if(thumbFile.exists()) {
            EraserLog.log(LOG_TAG, "doInBackground: thumbnail file found. Loading from %s ...", thumbFile.getAbsolutePath());
            return thumbFile;
        }

        ZipFile zf = null;
        try {
            zf = new ZipFile(zipFile.getAbsolutePath());
            Enumeration<? extends ZipEntry> entries = zf.entries();
            while(entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String zName = entry.getName();
                switch (zName) {
                    case "mask.png":
                        myMask = readImage(zf, entry, maxWidth, maxHeight);
                        break;
                    case "photo.jpg":
                        myPhoto = readImage(zf, entry, maxWidth, maxHeight);
                        break;
                }
            }
        } catch(IOException ioe) {
            ioe.printStackTrace();
            recycleBitmaps();
            return null;
        } finally {
            IoUtils.closeSilently(zf);
        }
        // Both layers are required. A zip missing either entry, or one whose image fails to
        // decode, produces no thumbnail.
        if(myMask == null || myPhoto == null) {
            recycleBitmaps();
            return null;
        }

        // colorize mask
        if(!myMask.isMutable()) {
            Bitmap bitmap = myMask.copy(Bitmap.Config.ARGB_8888, true);
            if(bitmap == null) {
                recycleBitmaps();
                return null;
            }
            myMask.recycle();
            myMask = bitmap;
        }
        Canvas maskCanvas = new Canvas(myMask);
        maskCanvas.drawBitmap(myMask, 0, 0, ourMaskConvertPaint);

        // readImage crops both layers to the requested size, which lets the mask be drawn at 0,0
        // over the photo on a canvas the photo's size.
        Bitmap thumb = Bitmap.createBitmap(myPhoto.getWidth(), myPhoto.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas photoCanvas = new Canvas(thumb);
        Matrix rotationMatrix = new Matrix();
        // The manifest rotation applies only to the composite drawing. A rotation of zero leaves
        // the identity matrix, and save and restore scope the matrix to the two draws.
        if(landscapeInfo.getManifest().getRotation() != 0) {
            ColorKillTransform.rotate(rotationMatrix, landscapeInfo.getManifest().getRotation(), myPhoto.getWidth(), myPhoto.getHeight());
        }
        photoCanvas.save();
        photoCanvas.concat(rotationMatrix);
        photoCanvas.drawBitmap(myPhoto, 0, 0, null);
        photoCanvas.drawBitmap(myMask, 0, 0, ourMaskPaint);
        photoCanvas.restore();
        recycleBitmaps();

        try {
            EraserLog.log(LOG_TAG, "doInBackground: saving thumbnail to %s ...", thumbFile.getAbsolutePath());
            FileOutputStream out = new FileOutputStream(thumbFile);
            // JPEG keeps no alpha, so the composite is written opaque at top quality.
            thumb.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();
        } catch (IOException e) {
            EraserLog.logError(LOG_TAG, "doInBackground: saving thumbnail error: " + e.toString());
            e.printStackTrace();
        }

        EraserLog.log(LOG_TAG, "doInBackground: %d ms", System.currentTimeMillis() - start);

        thumb.recycle();
        return thumbFile;
    }

    private void recycleBitmaps() {
        if(myMask != null) {
            myMask.recycle();
            myMask = null;
        }
        if(myPhoto != null) {
            myPhoto.recycle();
            myPhoto = null;
        }
    }

    private static int toNearestPower2(int i) {
        // Rounds up to a power of two, e.g. 3 gives 4 and 5 gives 8. Zero or a negative value
        // gives 1.
        if(i <= 0) return 1;
        return (int) Math.pow(2, Math.ceil(Math.log(i) / Math.log(2)));
    }

    public boolean isFinished() {
        return myIsFinished;
    }

    /**
     * Returns the entry decoded, scaled and center-cropped by ThumbnailUtils to maxWidth by
     * maxHeight, and turned by its EXIF rotation. It returns null if the full decode fails. The
     * caller owns the bitmap and must recycle it.
     */
    public static Bitmap readImage(ZipFile zf, ZipEntry entry, int maxWidth, int maxHeight) throws IOException {
        InputStream is = zf.getInputStream(entry);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        if(!is.markSupported()) {
            is = new BufferedInputStream(is);
        }
        // The mark lets the bounds-only pass be rewound. If that pass reads past 1 MB, reset fails
        // and resetStream reopens the entry instead.
        is.mark(1024 * 1024);
        BitmapFactory.decodeStream(is, null, options);
        int[] screenSize = DisplayUtil.getScreenSize(App.getInstance().getContext());
        int screenWidth = screenSize[0];
        int screenHeight = screenSize[1];

        int imageHeight = options.outHeight;
        int imageWidth = options.outWidth;

        options = new BitmapFactory.Options();
        int max = Math.max(imageWidth, imageHeight);
        int min = Math.min(screenWidth, screenHeight);
        // The subsample factor is the image's long side over the screen's short side. For example,
        // a 4000 px image on a 1080 px wide screen gives 4000/1080 = 3.7, floored to 3, then
        // rounded up to 4. Images no larger than the screen get 0 and thus 1.
        int sample = toNearestPower2((int) Math.round(Math.floor(max / (float) min)));
        options.inSampleSize = sample;
        is = resetStream(is, zf, entry);
        Bitmap src = BitmapFactory.decodeStream(is, null, options);
        if (src == null) {
            return null;
        }
        is = resetStream(is, zf, entry);
        int rotation = ExifUtils.getRotation(is);
        // For an odd multiple of 90 degrees, the target box is swapped before cropping, so the
        // rotated result still fits maxWidth by maxHeight. For example, 90 degrees with 200x100
        // crops to 100x200 before turning.
        if((rotation / 90) % 2 != 0) {
            int swap = maxWidth;
            maxWidth = maxHeight;
            maxHeight = swap;
        }
        Bitmap thumb = ThumbnailUtils.extractThumbnail(src, maxWidth, maxHeight);
        src.recycle();
        is = resetStream(is, zf, entry);
        IoUtils.closeSilently(is);
        thumb = BitmapUtil.rotateBitmap(thumb, rotation);
        return thumb;
    }

    /**
     * Rewinds to the mark when possible. Otherwise it closes the stream and opens the entry again
     * from its start, so callers must keep using the returned stream.
     */
    private static InputStream resetStream(InputStream is, ZipFile zf, ZipEntry entry) throws IOException {
        try {
            is.reset();
        } catch(IOException e) {
            IoUtils.closeSilently(is);
            is = zf.getInputStream(entry);
        }
        return is;
    }
}
