/*
 * Builds a landscape texture from photo.jpg and mask.png, which are read either from a zip archive
 * or from a directory. doStart, on the renderer's GL thread, spawns a worker thread that decodes
 * both images. The worker cuts the mask out of the photo, can add a blurred underlay for soft
 * edges, and turns the result into a pixel buffer. If any step runs out of memory, the whole
 * decode is retried with a doubled sample size, up to 16. The outcome is posted back to the thread
 * controller, where doFinish hands the buffer to the texture and stores the sample size in its
 * depth.
 */
package yo.lib.yogl.stage.landscape.photo;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.IntBuffer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.bitmap.BitmapUtil;
import rs.lib.bitmap.IntBufferPixels;
import rs.lib.display.BaseTexture;
import rs.lib.display.TextureHandle;
import rs.lib.gl.TextureUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.DisplayUtil;
import rs.lib.util.MemoryUtil;

import yo.lib.utils.ExifUtils;
import yo.lib.utils.IoUtils;
import yo.lib.yogl.stage.landscape.LandscapeInfo;

/**
 * Loads the landscape photo and its mask on a worker thread into a texture pixel buffer,
 * optionally keeping an 8-bit alpha copy of the mask.
 */
class PhotoTextureLoadTask extends TextureHandle {
    /**
     * Set when the landscape path is a directory, otherwise myZipFile is set; openInputStream
     * picks the source by checking myZipFile first.
     */
    private File myLandscapeDir;
    private ZipFile myZipFile;
    /**
     * The picture and mask bitmaps are worker-thread state shared by readPhoto, readMask and
     * renderLandscapeBitmap, and are recycled by recycleBitmaps after every attempt.
     */
    private Bitmap myPictureBitmap;
    private Bitmap myMaskBitmap;
    private LandscapeInfo myLandscapeInfo;
    /**
     * Filled on the worker thread and consumed in doFinish, which either gives it to the texture
     * or releases it.
     */
    private IntBufferPixels myPixelBuffer;
    /**
     * The power-of-two decode divisor for the photo; doFinish also stores it as the texture depth.
     */
    private int mySampleSize;
    /**
     * Upper bound of the retry loop: once doubling passes 16, the load fails.
     */
    public static final int MAX_SAMPLE_SIZE = 16;
    private static final int BLUR_FACTOR = 2;
    private boolean myCleanAlphaForFirstPixelRow = false;
    /**
     * Must be set before the task starts; it is read in renderLandscapeBitmap while the mask is
     * still alive.
     */
    public boolean createMaskBitmap8 = false;
    private Bitmap myMaskBitmap8;
    public PhotoTextureLoadTask(BaseTexture texture, LandscapeInfo landscapeInfo) {
        super(texture);
        this.myLandscapeInfo = landscapeInfo;
        // Allows doRetry to be invoked after an error finish.
        this.userCanRetryAfterError = true;
    }


    /**
     * Throws unless called on the renderer's GL thread, because completion is posted back through
     * the thread controller.
     */
    @Override
    protected void doStart() {
        if (myBaseTexture.getOwner().getRenderer().getThreadController().getThread() != Thread.currentThread()) {
            throw new IllegalStateException("GL thread expected");
        }
        this.load();
    }

    /**
     * The fast flag is ignored; every retry repeats the whole load from the start.
     */
    @Override
    protected void doRetry(boolean fast) {
        this.load();
    }

    /**
     * Starts a new unjoined thread on each call, so the decoding never blocks the caller.
     */
    private void load() {
        Thread thread = new Thread(new Runnable() {

            @Override
            public void run() {
                loadBitmaps();
            }
        });
        thread.start();
    }

    /**
     * When cancelled or failed, the buffer is released here; on success its ownership passes to
     * the texture. Nulling the field prevents a later release of a buffer the texture now holds.
     */
    @Override
    protected void doFinish(TaskEvent e) {
        super.doFinish(e);
        if (isCancelled() || myError != null) {
            if (myPixelBuffer != null) {
                myPixelBuffer.release();
                myPixelBuffer = null;
            }
            return;
        }

        myBaseTexture.replaceData(myPixelBuffer);
        myPixelBuffer = null;
        myBaseTexture.depth = mySampleSize;
    }

    @WorkerThread
    private void loadBitmaps() {
        // The resolved path may name a zip archive (a regular file) or an unpacked directory.
        String landscapePath = myLandscapeInfo.getResolvedLocalPath();

        File dir = new File(landscapePath);
        boolean isFile = dir.isFile();

        try {
            if (isFile) {
                if (!dir.exists()) {
                    onBitmapsThreadError(new LoadError("error", "file NOT found " + landscapePath));
                    return;
                }
                myZipFile = new ZipFile(dir.getAbsolutePath());
            }
            else {
                myLandscapeDir = dir;
            }
        }
        catch (FileNotFoundException e) {
            onBitmapsThreadError(new LoadError(e));
            return;
        } catch (IOException e) {
            onBitmapsThreadError(new LoadError(e));
            return;
        }

        // Reset on each run so that a retry does not start from a size doubled by an earlier
        // attempt.
        mySampleSize = 1;

        InputStream inputStream = null;
        try {
            // pick the initial sample size from the photo width and the display size
            inputStream = openInputStream("photo.jpg");
            if (inputStream == null) {
                onBitmapsThreadError(new LoadError("error", "Can't open photo.jpg"));
                return;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Only the header is parsed here, so no pixel memory is allocated; outWidth and
            // outHeight carry the size.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeStream(inputStream, null, options);
            IoUtils.closeSilently(inputStream);
            int width = ScreenInfo.getWidth();
            int height = ScreenInfo.getHeight();
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            // The width is divided by the larger screen side, so screen orientation does not
            // matter. Example: a 4000 px photo on a 1080x1920 screen gives floor(4000 / 1920) = 2,
            // which is then rounded by CoreUtil.floorPowerOfTwo.
            mySampleSize = CoreUtil.floorPowerOfTwo((int)Math.floor((float)originalWidth / Math.max(width, height)));
        }
        catch (IOException e) {
            IoUtils.closeSilently(inputStream);
            onBitmapsThreadError(new LoadError(e));
            return;
        }

        // Each pass decodes everything at the current size. Example: starting at 2, an
        // OutOfMemoryError each time tries 2, 4, 8 and 16, then leaves with 32.
        while (mySampleSize <= MAX_SAMPLE_SIZE) {
            try {
                myPictureBitmap = readPhoto();

                if (myMaskBitmap != null) {
                    myMaskBitmap.recycle();// left over from a previous attempt
                }

                // Needs the already decoded picture, whose dimensions decide how the mask is
                // sampled and scaled.
                myMaskBitmap = readMask(myPictureBitmap, 0);

                if (myPictureBitmap == null) {
                    throw new RuntimeException("myPictureBitmap is null");
                }
                Bitmap landscapeBitmap = renderLandscapeBitmap();
                if (landscapeBitmap == null) {
                    throw new RuntimeException("landscapeBitmap is null, landscape.url=" + myLandscapeInfo.getUrl());
                }
                // The buffer becomes the result, so the rendered bitmap is recycled right after.
                myPixelBuffer = TextureUtil.createPixelBuffer(landscapeBitmap);
                landscapeBitmap.recycle();
                int width = ScreenInfo.getWidth();
                int height = ScreenInfo.getHeight();
                Logger.log("PhotoTextureLoadTask, new PixelBuffer, Display: " + width + " : " + height + ", mySampleSize=" + mySampleSize);
                break;
            } catch (IOException e) {
                onBitmapsThreadError(new LoadError(e));
                return;
            } catch (OutOfMemoryError e) {
                // retry with a larger sample size
            }
            finally {
                // Runs on break, return and on a caught OutOfMemoryError alike, freeing whatever
                // bitmaps the fields still hold before the next attempt.
                recycleBitmaps();
            }
            mySampleSize *= 2;
        }

        // Only reached when every attempt up to MAX_SAMPLE_SIZE ran out of memory.
        if (mySampleSize > MAX_SAMPLE_SIZE) {
            onBitmapsThreadError(new LoadError("error", RsLocale.localize("Landscape load error")));
            return;
        }

        if (myCleanAlphaForFirstPixelRow) {
            // make the first pixel row transparent
            int[] pixels = ((IntBuffer)myPixelBuffer.getBuffer()).array();
            int width = myPixelBuffer.getWidth();
            for (int i = 0; i < width; i++) {
                pixels[i] = 0;
            }
        }

        onBitmapsThreadSuccess();
    }

    /**
     * Posts to the controller thread so that errorFinish never runs on the worker thread.
     */
    private void onBitmapsThreadError(final LoadError error) {
        myThreadController.post(new Runnable() {
            @Override
            public void run() {
                Logger.runningLoadThreadCount--;
                errorFinish(error);
            }
        });
    }

    /**
     * Unlike the error path, skips posting when the controller is stopped; the myIsFinished check
     * avoids a second finish, for example after a cancel.
     */
    private void onBitmapsThreadSuccess() {
        if (myThreadController.isStopped()) {
            return;
        }
        myThreadController.post(new Runnable() {
            @Override
            public void run() {
                Logger.runningLoadThreadCount--;
                if (myIsFinished) return;
                finish();
            }
        });
    }

    private void recycleBitmaps() {
        if (myPictureBitmap != null) {
            myPictureBitmap.recycle();
            myPictureBitmap = null;
        }
        if (myMaskBitmap != null) {
            myMaskBitmap.recycle();
            myMaskBitmap = null;
        }
    }

    @Nullable
    private InputStream openInputStream(String name) throws IOException {
        if (myZipFile != null) {
            ZipEntry entry = myZipFile.getEntry(name);
            if (entry == null) {
                return null;
            }
            return myZipFile.getInputStream(entry);
        }
        File file = new File(myLandscapeDir, name);
        if (!file.exists()) return null;

        return new FileInputStream(file);
    }

    /**
     * Uses myPictureBitmap as the canvas target, so the photo must be mutable, as readPhoto
     * decodes it. DST_OUT scales the photo's alpha by one minus the mask's alpha, so opaque mask
     * pixels become holes. The mask is drawn unscaled at 0,0.
     */
    private Bitmap renderLandscapeBitmap() {
        Bitmap result = myPictureBitmap;
        String landscapePath = myLandscapeInfo.getLocalPath();
        if (result.getWidth() <= 0 || result.getHeight() <= 0) {
            throw new RuntimeException("Unexpected bitmap dimensions, width=" + result.getWidth() + ", height=" + result.getHeight() + ", landscapeLocalPath=" + landscapePath);
        }
        boolean maskExists = myMaskBitmap != null;
        if (!maskExists) {
            return result;
        }
        // A JPEG decodes without alpha; without this flag the cut-out areas would not stay
        // transparent.
        result.setHasAlpha(true);
        Canvas canvas = new Canvas();
        canvas.setBitmap(result);
        Paint drawPaint = new Paint();
        drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        canvas.drawBitmap(myMaskBitmap, 0, 0, drawPaint);
        if (createMaskBitmap8) {
            // Taken before the mask is recycled two lines below.
            myMaskBitmap8 = myMaskBitmap.extractAlpha();
        }
        myMaskBitmap.recycle();
        myMaskBitmap = null;

        // create a blurred version to put under the picture to get smooth edges
        if (myLandscapeInfo.getManifest().isOutlineBlurRequired()) {
            Bitmap blur1 = null;
            Bitmap blur2 = null;
            try {
                // Halving and then restoring the size with filtering gives a softened copy.
                // Example: 1000x600 goes to 500x300 and back to 1000x600.
                blur1 = Bitmap.createScaledBitmap(result, result.getWidth() / 2, result.getHeight() / 2, true);
                if (blur1 == null) {
                    // Treated as out of memory so that loadBitmaps retries with a larger sample
                    // size.
                    throw new OutOfMemoryError("blur1 is null");
                }
                blur2 = Bitmap.createScaledBitmap(blur1, result.getWidth(), result.getHeight(), true);
            }
            catch (OutOfMemoryError e) {
                if (blur1 != null) blur1.recycle();
                throw e;
            }
            blur1.recycle();

            // combine blur2 and picture
            canvas = new Canvas();
            drawPaint = new Paint();
            canvas.setBitmap(blur2);
            // SRC_ATOP draws the sharp photo only where blur2 has coverage and keeps blur2's
            // alpha, so the result takes the blurred copy's softer edges.
            drawPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
            canvas.drawBitmap(result, 0, 0, drawPaint);
            result.recycle();
            result = blur2;
        }

        // The photo was either recycled or is being returned as the result, so the field is
        // cleared to stop recycleBitmaps from freeing it.
        myPictureBitmap = null;
        return result;
    }

    /**
     * Rewinds to the stream's mark when possible; if reset fails, it closes the stream and reopens
     * the named file instead.
     */
    private InputStream resetStream(InputStream stream, String name) throws IOException {
        try {
            stream.reset();
        }
        catch (IOException e) {
            IoUtils.closeSilently(stream);
            stream = openInputStream(name);
        }
        return stream;
    }

    /**
     * Decodes at mySampleSize as a mutable bitmap, because renderLandscapeBitmap draws into it.
     * The EXIF rotation is read from the same stream first, and the image is then rotated to
     * match.
     */
    private Bitmap readPhoto() throws IOException {
        Bitmap picture = null;
        InputStream inputStream = null;
        try {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inSampleSize = mySampleSize;
            opt.inMutable = true;
            inputStream = openInputStream("photo.jpg");
            if (inputStream == null) {
                throw new IOException("Error opening stream for photo.jpg");
            }

            // evaluate orientation
            if (!inputStream.markSupported()) {
                // The wrapper supplies mark and reset, so the stream can be rewound after the EXIF
                // read.
                inputStream = new BufferedInputStream(inputStream);
            }
            int orientation = ExifUtils.getRotation(inputStream);
            inputStream = resetStream(inputStream, "photo.jpg");

            picture = BitmapFactory.decodeStream(inputStream, null, opt);
            if (picture == null) {
                // Deletes the undecodable file in directory mode only.
                removeBrokenFile("photo.jpg");
                throw new IOException("Can't load photo");
            }

            return BitmapUtil.rotateBitmap(picture, orientation);

        } catch (OutOfMemoryError e) {
            if (picture != null) {
                picture.recycle();// release and reuse allocated memory
            }
            throw e;
        }
        finally {
            IoUtils.closeSilently(inputStream);
        }
    }

    /**
     * Samples the mask so that it is not smaller than the picture. If the mask is smaller in
     * either dimension, it is decoded in full and scaled up by the width ratio. Otherwise the
     * width ratio is rounded down to a power of two. Example: a 1000 px picture with a 3000 px
     * mask gives ratio 3, a sample size of 2 and a 1500 px mask that is left unscaled.
     */
    public Bitmap readMask(Bitmap myPictureBitmap, int rotation) throws IOException {
        InputStream inputStream = null;
        Bitmap bitmap = null;
        try {
            // read the photo mask
            inputStream = openInputStream("mask.png");
            if (inputStream == null) {
                throw new IOException("Error opening stream for mask.png");
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            if (!inputStream.markSupported()) {
                inputStream = new BufferedInputStream(inputStream);
            }
            // The available byte count serves as the read limit, so that reset can rewind after
            // the bounds pass.
            inputStream.mark(inputStream.available());
            BitmapFactory.decodeStream(inputStream, null, options);
            int originalWidth = options.outWidth;
            int originalHeight = options.outHeight;
            inputStream = resetStream(inputStream, "mask.png");

            // Decode bitmap with inSampleSize set
            boolean scale;
            BitmapFactory.Options opt = new BitmapFactory.Options();
            if (originalHeight < myPictureBitmap.getHeight() || originalWidth < myPictureBitmap.getWidth()) {
                scale = true;
                opt.inSampleSize = 1;
            } else {
                scale = false;
                float widthScale = (float) originalWidth / myPictureBitmap.getWidth();
                opt.inSampleSize = toNearestPower2(Math.round(widthScale), false);
            }
            inputStream = resetStream(inputStream, "mask.png");
            bitmap = BitmapFactory.decodeStream(inputStream, null, opt);
            // A null bitmap ends the load with an IOException, which the caller reports as an
            // error on the controller thread.
            if (bitmap == null) {
                removeBrokenFile("mask.png");
                LoadError error = new LoadError("error", RsLocale.localize("Landscape load error"));
                error.setDetails("BitmapFactory.decodeStream() produced null, inputStream=" + inputStream + ", opt=" + opt + ", landscape.url=" + myLandscapeInfo.getUrl());
                Logger.analyticsAssertLabeled("mask_decode_error", "url=" + myLandscapeInfo.getUrl());
                throw new IOException("Can't load mask");
            }

            // Example: a 1000 px picture with an 800 px mask gives maskScale 1.25. When the mask
            // was sampled down, the scale stays 1.
            float maskScale = scale == false ? 1 : (float)myPictureBitmap.getWidth() / originalWidth;
            if (rotation != 0 || maskScale > 1) {
                try {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(rotation);
                    matrix.setScale(maskScale, maskScale);
                    Bitmap match = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
                    bitmap.recycle();
                    bitmap = match;
                } catch (NullPointerException e) {
                    double availMemory = MemoryUtil.getAvailableMb();
                    int[] screenSize = DisplayUtil.getScreenSize(App.getInstance().getContext());
                    String log = "available memory: " + availMemory + ";"
                        + "display: w=" + screenSize[0] + "h=" + screenSize[1] + ";"
                        + String.format("mySampleSize: %d", mySampleSize) + ";"
                        + String.format("photo: w=%d, h=%d", myPictureBitmap.getWidth(), myPictureBitmap.getHeight()) + ";"
                        + String.format("mask: w=%d, h=%d", bitmap.getWidth(), bitmap.getHeight()) + ";"
                        + String.format("orientation: %d", rotation) + ";";
                    Logger.analyticsAssertLabeled("NPE in readMask 2", log);
                    throw new OutOfMemoryError("NPE in read mask");
                }
            }
            return bitmap;

        } catch (OutOfMemoryError e) {
            // Frees the partly built mask before rethrowing, so the next attempt has that memory
            // back.
            if (bitmap != null) {
                bitmap.recycle();// release and reuse allocated memory
            }
            throw e;
        }
        finally {
            IoUtils.closeSilently(inputStream);
        }
    }

    /**
     * Does nothing for zip archives; in directory mode it deletes the named file if it exists.
     */
    private void removeBrokenFile(String fileName) {
        if (myZipFile != null) {
            return;
        }
        Logger.logFormatted("PhotoTextureLoadTask", "removeBrokenFile: %s", fileName);
        File file = new File(myLandscapeDir, fileName);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * Takes log base 2, then rounds down, or up when next is true. Example: 3 gives 1.58, which
     * becomes 2 when rounded down and 4 when rounded up. Zero or negative input returns 1.
     */
    public static int toNearestPower2(int value, boolean next) {
        int positive = value;
        if (positive <= 0) return 1;
        else {
            double x = Math.log(positive) / Math.log(2);
            double n = next ? Math.ceil(x) : Math.floor(x);
            return (int) Math.pow(2, n);
        }
    }

    /**
     * Read by the worker at the end of loadBitmaps, so it must be set before the task starts.
     */
    public void setCleanAlphaForFirstPixelRow(boolean clean) {
        myCleanAlphaForFirstPixelRow = clean;
    }

    /**
     * Null unless createMaskBitmap8 was set and a load reached the cut-out step.
     */
    public Bitmap getMaskBitmap8() {
        return myMaskBitmap8;
    }

    /**
     * Creates a fresh task for each create() call and passes the first-row flag on;
     * createMaskBitmap8 is left at its default of false.
     */
    public static class Builder extends TextureHandle.TextureFactory {
        private final BaseTexture myTexture;
        private final LandscapeInfo myLandscapeInfo;
        public boolean cleanAlphaForFirstPixelRow = false;

        public Builder(BaseTexture texture, LandscapeInfo landscapeInfo) {
            myTexture = texture;
            myLandscapeInfo = landscapeInfo;
        }

        @Override
        public TextureHandle create() {
            PhotoTextureLoadTask task = new PhotoTextureLoadTask(myTexture, myLandscapeInfo);
            task.setCleanAlphaForFirstPixelRow(cleanAlphaForFirstPixelRow);
            return task;
        }
    }
}
