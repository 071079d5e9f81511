/*
 * Keeps the view, bitmap and frame sizes plus the last submitted photo matrix, and uses them to
 * test and correct photo transforms. Callers store a matrix with submitPositionMatrix.
 * constrainScale and constrainTranslation then adjust a change applied after that stored matrix so
 * the photo keeps covering the frame. The stored matrix and its inverse also give the crop
 * rectangle, scale and pivot in bitmap pixels, with scale and pivot multiplied by the sample size.
 * getStartPhotoMatrix gives the first placement, from the orientation info when set, or else a fit
 * into the default frame.
 */
package yo.lib.skyeraser.core.editor;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.Animation;

import rs.lib.display.Point2;

import yo.lib.R;
import yo.lib.android.util.ViewUtils;
import yo.lib.skyeraser.colorkill.ColorKillTransform;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.skyeraser.util.MatrixFitter;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

/**
 * Keeps the geometry of the photo, the frame and the control bar,
 * shared by the crop view and its touch handler.
 */
public class LayersCoordinator {
    private final View view;

    /**
     * width and height of the view
     */
    private int viewWidth;
    private int viewHeight;

    /**
     * width and height of the bitmap
     */
    private int bitmapWidth;
    private int bitmapHeight;

    /**
     * size of the margin around framed photo
     */
    private final int margin;

    /**
     * size of the control bar at the bottom
     */
    private int controlsHeight;

    /**
     * scratch matrix used when checking the scale of a proposed transform
     */
    private Matrix baseMatrix = new Matrix();

    /**
     * scratch matrix used when checking the translation of a proposed transform
     */
    private Matrix scratchMatrix = new Matrix();

    /**
     * last submitted photo matrix and its inverse
     */
    private final Matrix currentMatrix = new Matrix();
    private final Matrix inverseMatrix = new Matrix();

    private final Rect frameRect = new Rect();
    private final RectF frameRectF = new RectF();

    private final Rect photoRect = new Rect();
    private final RectF photoBounds = new RectF();

    /**
     * Result of the last submitPositionMatrix check, kept only to log when it changes.
     */
    private boolean positionOk;
    private final RectF frameCopy = new RectF();

    private boolean animating;
    private LayersListener listener;

    /**
     * size of the preview frame
     */
    private Point2 photoSize;

    /**
     * how close, in pixels, the photo top may come to the frame bottom
     */
    private final int bottomTolerance;
    private int rotation;
    private int sampleSize = 1;
    private LandscapeManifest.OrientationInfo orientationInfo;

    /**
     * Margin is 5 mm and bottomTolerance is 10 mm, both converted to pixels for the display.
     * controlsHeight is 48 dp plus twice the base content margin, for example 144 + 2 * 16 = 176
     * px at density 3.
     */
    public LayersCoordinator(View view) {
        this.view = view;
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM,
                5.0F, view.getContext().getResources().getDisplayMetrics());
        controlsHeight = ViewUtils.dpToPx(view.getContext(), 48);
        int baseMargin = view.getResources().getDimensionPixelSize(R.dimen.base_content_margin);
        controlsHeight += baseMargin * 2;
        bottomTolerance = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_MM, 10.0F,
                view.getContext().getResources().getDisplayMetrics());

        // The view size is still zero here, so this frame stays degenerate until setViewSize
        // replaces it.
        setFrameRect(getDefaultFrame());
    }

    public void setFrameRect(Rect rect) {
        EraserLog.verbose("LayersCoordinator", "setFrameRect: rect=%s", rect);
        frameRect.set(rect);
        frameRectF.set(frameRect);
    }

    public int getControlsHeight() {
        return controlsHeight;
    }


    public int getMargin() {
        return margin;
    }

    public boolean submitPositionMatrix(Matrix matrix) {
        // The matrix is stored even when the check fails, so later constraint calls and getters
        // work from it.
        setCurrentMatrix(matrix);

        boolean ok = isPositionOk(matrix);
        if (positionOk != ok) {
            EraserLog.debug("LayersCoordinator", "submitPositionMatrix: positionMatrixOk=%b", ok);
        }
        positionOk = ok;

        return ok;
    }

    public Point2 getViewSize() {
        return new Point2(viewWidth, viewHeight);
    }

    public boolean isPositionOk(Matrix matrix) {
        photoBounds.set(0, 0, bitmapWidth, bitmapHeight);
        matrix.mapRect(photoBounds);
        photoBounds.round(photoRect);

        // A valid position keeps the photo bottom at or below the frame bottom and its top at
        // least bottomTolerance above the frame bottom. The photo must also overlap the frame and
        // cover both frame sides. Example: a frame bottom of 1700 with a tolerance of 60 allows a
        // photo top of at most 1640.
        if (photoRect.bottom < frameRect.bottom) {
            return false;
        }
        if (photoRect.top > frameRect.bottom - bottomTolerance) {
            return false;
        }
        // intersect clips photoRect to the frame, so the last test passes only when the photo's
        // own left and right edges reach or pass the frame sides.
        if (!photoRect.intersect(frameRect.left, frameRect.top, frameRect.right, frameRect.bottom)) {
            return false;
        }
        return photoRect.left <= frameRect.left && photoRect.right >= frameRect.right;
    }

    /**
     * Only shrinking is limited. If the result would be narrower than the current photo and the
     * current photo already rounds to the frame width, it returns null. If the result would drop
     * below the frame width, it is scaled back up to match. Example: a frame width of 1000, a
     * current photo of 1200 and a proposed 800 give scale 1.25 and width 1000.
     */
    public Matrix constrainScale(Matrix matrix) {
        RectF photoBounds = this.photoBounds;
        RectF frameCopy = this.frameCopy;
        mapCurrentPhotoRect(currentMatrix, frameCopy);
        mapPhotoRect(currentMatrix, baseMatrix, matrix, photoBounds);
        if (photoBounds.width() < frameCopy.width()) {
            if (Math.round(frameCopy.width()) <= Math.round(frameRectF.width())) {
                return null;
            }
            if (photoBounds.width() < frameRectF.width()) {
                float scale = frameRectF.width() / photoBounds.width();
                // postScale works about the view origin, so this step also moves the photo.
                matrix.postScale(scale, scale);
                mapPhotoRect(currentMatrix, baseMatrix, matrix, photoBounds);
            }
        }
        return matrix;
    }

    /**
     * Adds only translations. They pull the photo bottom down to the frame bottom, keep its top no
     * lower than maxTop, and close any side gap. Each correction remaps photoBounds so the next
     * test sees the shifted position.
     */
    public Matrix constrainTranslation(Matrix matrix) {
        RectF photoBounds = this.photoBounds;
        RectF frameCopy = this.frameCopy;
        mapPhotoRect(currentMatrix, scratchMatrix, matrix, photoBounds);
        mapCurrentPhotoRect(currentMatrix, frameCopy);
        if (photoBounds.bottom < frameRectF.bottom) {
            matrix.postTranslate(0.0F, frameRectF.bottom - photoBounds.bottom);
            mapPhotoRect(currentMatrix, scratchMatrix, matrix, photoBounds);
        }
        float maxTop = frameRectF.bottom - bottomTolerance;
        if (photoBounds.top > maxTop) {
            matrix.postTranslate(0.0F, -(photoBounds.top - maxTop));
            mapPhotoRect(currentMatrix, scratchMatrix, matrix, photoBounds);
        }
        // When the photo is narrower than the frame, both gaps exist and only the left one is
        // closed. Example: a frame left of 30 and a photo left of 50 add a shift of -20.
        boolean leftGap = photoBounds.left > frameRectF.left;
        boolean rightGap = photoBounds.right < frameRectF.right;
        if (leftGap || rightGap) {
            if (leftGap) {
                matrix.postTranslate(-(photoBounds.left - frameRectF.left), 0.0F);
                mapPhotoRect(currentMatrix, scratchMatrix, matrix, photoBounds);
            } else {
                matrix.postTranslate(frameRectF.right - photoBounds.right, 0.0F);
                mapPhotoRect(currentMatrix, scratchMatrix, matrix, photoBounds);
            }
            mapPhotoRect(currentMatrix, scratchMatrix, matrix, photoBounds);
        }
        return matrix;
    }

    /**
     * maps the bitmap bounds through source followed by transform, using target as scratch
     */
    private void mapPhotoRect(Matrix source, Matrix target, Matrix transform, RectF rect) {
        rect.set(0.0F, 0.0F, bitmapWidth, bitmapHeight);
        target.reset();
        target.set(source);
        target.postConcat(transform);
        target.mapRect(rect);
    }

    private void mapCurrentPhotoRect(Matrix matrix, RectF rect) {
        rect.set(0.0F, 0.0F, bitmapWidth, bitmapHeight);
        currentMatrix.mapRect(rect);
    }

    private void setCurrentMatrix(Matrix matrix) {
        currentMatrix.set(matrix);
        currentMatrix.invert(inverseMatrix);
    }

    /**
     * Bitmap pixels per on-screen pixel along the bitmap's width, which is measured vertically at
     * 90 or 270 degrees. Example: a 2000 px wide bitmap drawn 1000 px wide gives 2.
     */
    public float getCurrentScale() {
        RectF rect = new RectF(0.0F, 0.0F, bitmapWidth, bitmapHeight);
        currentMatrix.mapRect(rect);
        if (rotation / 90 % 2 != 0) {
            return bitmapWidth / rect.height();
        }
        return bitmapWidth / rect.width();
    }

    @NonNull
    public RectF getVisiblePhotoRect() {
        RectF result = new RectF();
        photoBounds.set(0.0F, 0.0F, bitmapWidth, bitmapHeight);
        currentMatrix.mapRect(photoBounds);
        frameCopy.set(frameRect);
        result.set(photoBounds);
        MatrixFitter.intersect(result, frameCopy);
        return result;
    }

    public void invalidate() {
        view.invalidate();
    }

    public void setViewSize(int width, int height) {
        EraserLog.debug("LayersCoordinator", "setViewSize: width=%d, height=%d", width, height);
        this.viewWidth = width;
        this.viewHeight = height;
        // Any frame set through setFrameRect is replaced by the default for the new size.
        setFrameRect(getDefaultFrame());
    }

    public void setBitmapSize(int width, int height) {
        EraserLog.debug("LayersCoordinator", "setBitmapSize: width=%d, height=%d", width, height);
        this.bitmapWidth = width;
        this.bitmapHeight = height;
    }

    /**
     * Maps the frame back through the inverse of the stored matrix into bitmap pixels, then
     * rounds. Example: scale 0.5 followed by a translate of (30, 30) turns frame (30, 30, 530,
     * 530) into (0, 0, 1000, 1000).
     */
    public Rect getCropRect() {
        Matrix inverse = new Matrix();
        currentMatrix.invert(inverse);
        RectF rect = new RectF(frameRect);
        inverse.mapRect(rect);
        Rect result = new Rect();
        rect.round(result);
        return result;
    }

    public void setPhotoSize(Point2 photoSize) {
        this.photoSize = photoSize;
    }

    /**
     * With orientation info, the undisclosed size and pivot are divided by sampleSize. The scale
     * fits the undisclosed width to photoSize.x but is raised if the rotated bitmap would come out
     * narrower, and photoSize must be set for this branch. Example: photoSize.x 900 with
     * undisclosed width 3000 and sampleSize 2 gives scale 900/1500 = 0.6. A 1400 px bitmap would
     * then be 840 wide, so the scale becomes 900/1400.
     */
    public Matrix getStartPhotoMatrix() {
        Matrix matrix = new Matrix();
        LandscapeManifest.OrientationInfo orientationInfo = this.orientationInfo;
        if (orientationInfo != null) {
            float undisclosedWidth = orientationInfo.getUndisclosedSize().x / sampleSize;
            float undisclosedHeight = this.orientationInfo.getUndisclosedSize().y / sampleSize;
            float scale = photoSize.x / undisclosedWidth;
            float rotatedWidth = rotation / 90 % 2 != 0 ? bitmapHeight : bitmapWidth;
            if (rotatedWidth * scale < photoSize.x) {
                scale = photoSize.x / rotatedWidth;
            }
            matrix.postScale(scale, scale);
            float pivotX = this.orientationInfo.getPivot().x / sampleSize;
            float pivotY = this.orientationInfo.getPivot().y / sampleSize;
            EraserLog.debug("LayersCoordinator",
                    "getStartPhotoMatrix: pivotX=%f, pivotY=%f, unDisclosedPhotoWidth=%f, unDisclosedPhotoHeight=%f",
                    pivotX, pivotY, undisclosedWidth, undisclosedHeight);
            ColorKillTransform.rotate(matrix, rotation, bitmapWidth * scale, bitmapHeight * scale);
            // Places the scaled pivot at the horizontal centre of the view, controlsHeight above
            // its bottom.
            matrix.postTranslate(viewWidth / 2.0F - pivotX * scale, viewHeight - pivotY * scale - controlsHeight);
        } else {
            // Without orientation info, MatrixFitter.fit places the photo in the default frame
            // area.
            Rect rect = new Rect(margin, margin, viewWidth - margin, viewHeight - controlsHeight);
            MatrixFitter.fit(bitmapWidth, bitmapHeight, rect, rotation, matrix);
        }
        return matrix;
    }

    public Rect getDefaultFrame() {
        return new Rect(margin, margin, viewWidth - margin, viewHeight - controlsHeight);
    }

    public boolean isAnimating() {
        return animating;
    }

    /**
     * Replaces the animation's listener with one that sets animating while it runs; CropImageView
     * ignores touches during that time.
     */
    public void startAnimation(Animation animation) {
        animation.setAnimationListener(new AnimationStateListener());
        view.startAnimation(animation);
    }

    /**
     * Frame in bitmap coordinates, using the inverse saved by submitPositionMatrix; before any
     * submit, that inverse is the identity.
     */
    public RectF getFrameInPhotoRect() {
        RectF rect = new RectF();
        rect.set(frameRect);
        inverseMatrix.mapRect(rect);
        return rect;
    }

    public void setListener(LayersListener listener) {
        this.listener = listener;
    }

    public void setRealPhotoSampleSize(int sampleSize) {
        EraserLog.debug("LayersCoordinator", "setRealPhotoSampleSize: realPhotoSampleSize=%d", sampleSize);
        this.sampleSize = sampleSize;
    }

    public float getPhotoScale() {
        float scale = getCurrentScale();
        EraserLog.debug("LayersCoordinator", "getPhotoScale: scale=%f, myRealPhotoSampleSize=%d", scale, this.sampleSize);
        // Example: scale 1.5 with sample size 4 gives 6.
        int sampleSize = this.sampleSize;
        // Multiplied by sample size to express scale against the full-resolution photo.
        return sampleSize > 1 ? scale * sampleSize : scale;
    }

    /**
     * Bottom centre of the frame in bitmap coordinates, rounded when unrotated. For 90, 180 and
     * 270 degrees it is recomputed, unrounded, from the frame edges and the bitmap size; any other
     * rotation keeps the first point. Example at 90 degrees: bitmapHeight 1000 with a frame top of
     * 200 and height 400 give x = 600, and y is the frame's right edge.
     */
    public PointF getPhotoPivot() {
        RectF rect = getFrameInPhotoRect();
        PointF pivot = new PointF(Math.round(rect.left) + Math.round(rect.width() / 2.0F), Math.round(rect.bottom));
        int rotation = this.rotation;
        if (rotation == 90) {
            pivot.x = bitmapHeight - (rect.top + rect.height() / 2.0F);
            pivot.y = rect.right;
        } else if (rotation == 270) {
            pivot.x = rect.top + rect.height() / 2.0F;
            pivot.y = bitmapWidth - rect.left;
        } else if (rotation == 180) {
            pivot.x = bitmapWidth - (rect.left + rect.width() / 2.0F);
            pivot.y = bitmapHeight - rect.top;
        }
        if (sampleSize > 1) {
            pivot.x *= (float) sampleSize;
            pivot.y *= (float) sampleSize;
        }
        EraserLog.debug("LayersCoordinator", "getPhotoPivot: point=%s, myRealPhotoSampleSize=%d", pivot, sampleSize);
        return pivot;
    }

    /**
     * Example: 100 at current scale 2 with sample size 3 gives 600.
     */
    public float toDisplayScale(float value) {
        return value * getCurrentScale() * sampleSize;
    }

    public void setOrientationInfo(LandscapeManifest.OrientationInfo orientationInfo) {
        this.orientationInfo = orientationInfo;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    /**
     * Flips animating on at start and off at end; repeats leave it unchanged.
     */
    private class AnimationStateListener implements Animation.AnimationListener {
        @Override
        public void onAnimationStart(Animation animation) {
            LayersCoordinator.this.animating = true;
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            LayersCoordinator.this.animating = false;
        }

        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    interface LayersListener {}

}
