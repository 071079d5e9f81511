/*
 * Draws a bitmap fitted into the view through photoMatrix, with an optional draggable horizon line
 * shaded beneath. horizonLevel is a row in bitmap pixels, and -1 means no horizon. Drawing maps
 * that row to a view y through photoMatrix; touch maps a finger y back through inverseMatrix. The
 * matrices stay null until a photo is set, and they are rebuilt in setPhoto and onSizeChanged, so
 * whichever of the two comes last fixes the fit. Level changes reach HorizonLevelListener, and
 * size changes also notify ResizeListener.
 */
package yo.lib.skyeraser.ui.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.res.ResourcesCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import yo.lib.R2;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.skyeraser.util.MatrixFitter;

public class PreviewPhotoView extends View {
    /**
     * The bitmap's bounds in view coordinates after fitting; used to clamp drags to the photo's
     * top edge.
     */
    private RectF photoRect;
    private Bitmap photo;
    /**
     * Measured in bitmap pixel rows; -1 disables both drawing and dragging of the horizon.
     */
    private float horizonLevel = -1.0F;
    private Matrix photoMatrix;
    private Paint photoPaint;
    private Paint fillPaint;
    private Drawable thumbDrawable;
    /**
     * A reusable two-float point shared by mapHorizonToY and onTouchEvent, so mapping a point
     * allocates nothing.
     */
    private float[] pointBuffer = new float[2];
    private float thumbOffset = 0;
    private HorizonLevelListener horizonListener;
    /**
     * The smallest view y the thumb centre can be dragged to: a margin plus half the thumb height.
     */
    private int horizonThreshold;
    private Matrix inverseMatrix;
    /**
     * Becomes true on the first drag that changes the level; nothing shown resets it.
     */
    private boolean horizonTouched;
    private ResizeListener resizeListener;

    public PreviewPhotoView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getContext().getResources().getColor(R2.color.sky_eraser_horizon_fill));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.MULTIPLY));

        photoPaint = new Paint();
        photoPaint.setAntiAlias(true);

        thumbDrawable = ResourcesCompat.getDrawable(getResources(), R2.drawable.horizon_bubble, getContext().getTheme());
        // With a 40 px margin and a 48 px tall thumb, the threshold is 40 + 24 = 64 px.
        horizonThreshold = getContext().getResources().getDimensionPixelSize(R2.dimen.preview_horizon_level_threshold) + thumbDrawable.getIntrinsicHeight() / 2;
    }

    @Override
    protected void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        EraserLog.debug("PreviewPhotoView", "onSizeChanged: w=%d, h=%d", w, h);
        // The fit depends on the view size, so the matrices must be rebuilt. The listener is then
        // told the unchanged level so it can reposition anything based on the new mapping.
        updateMatrices();
        if (horizonListener != null) {
            horizonListener.onHorizonLevelChanged(horizonLevel);
        }
        if (resizeListener != null) {
            resizeListener.onResize();
        }
        invalidate();
    }

    /**
     * photo must be non-null, since the log line reads its size.
     */
    public void setPhoto(Bitmap photo) {
        EraserLog.debug("PreviewPhotoView", "setPhoto: w=%d, h=%d", photo.getWidth(), photo.getHeight());
        this.photo = photo;
        updateMatrices();
        invalidate();
    }

    private void updateMatrices() {
        EraserLog.debug("PreviewPhotoView", "reconfigure");
        Bitmap photo = this.photo;
        if (photo == null) {
            EraserLog.debug("PreviewPhotoView", "reconfigure: photo NOT set yet");
            return;
        }
        photoMatrix = new Matrix();
        // MatrixFitter fills photoMatrix to place a bitmap of this size inside the view's
        // rectangle; before layout, that rectangle is 0 by 0.
        MatrixFitter.fitToRect(photo.getWidth(), photo.getHeight(), new Rect(0, 0, getWidth(), getHeight()), photoMatrix);
        photoRect = new RectF(0, 0, photo.getWidth(), photo.getHeight());
        // Maps the bitmap's own bounds through the matrix to get where it lands on screen.
        photoMatrix.mapRect(photoRect);

        inverseMatrix = new Matrix();
        // The inverse turns a touch position back into a bitmap row.
        photoMatrix.invert(inverseMatrix);
    }

    public void setHorizonLevel(float horizonLevel) {
        // The listener is called only on a real change, but the view is redrawn every time.
        boolean isChanged = horizonLevel != this.horizonLevel;
        this.horizonLevel = horizonLevel;
        if (isChanged && horizonListener != null) {
            horizonListener.onHorizonLevelChanged(this.horizonLevel);
        }
        invalidate();
    }

    public float getThumbVerticalPosition() {
        return mapHorizonToY(horizonLevel);
    }

    /**
     * Maps the point at the bitmap's centre column and the given row, and returns its view y. If
     * the matrix scales by 0.5 and shifts down 100 px, row 400 becomes 300. It returns 0 when
     * there is no photo.
     */
    public float mapHorizonToY(float y) {
        Bitmap p = photo;
        if (p == null)
            return 0;

        pointBuffer[0] = p.getWidth() / 2;
        pointBuffer[1] = y;
        photoMatrix.mapPoints(pointBuffer);
        return pointBuffer[1];
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.TRANSPARENT);
        if (photo == null) {
            return;
        }
        canvas.save();
        // Concatenating the matrix lets the bitmap be drawn at its own pixel origin while
        // appearing fitted.
        canvas.concat(photoMatrix);
        canvas.drawBitmap(photo, 0, 0, photoPaint);
        canvas.restore();

        if (horizonLevel != -1.0F) {
            final int position = (int) getThumbVerticalPosition();
            // Uses the MULTIPLY fill paint to tint everything from the horizon line down to the
            // bottom of the view.
            canvas.drawRect(0, position, getWidth(), getHeight(), fillPaint);
            int height = thumbDrawable.getIntrinsicHeight();
            int width = thumbDrawable.getIntrinsicWidth();
            // Centres the thumb both horizontally and on the line; integer halving can shift it by
            // one pixel.
            thumbDrawable.setBounds((getWidth() - width) / 2, position - height / 2, (getWidth() + width) / 2, position + height / 2);
            thumbDrawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(@NonNull MotionEvent event) {
        // Returning false lets touches pass through when there is no horizon or no fitted photo
        // yet.
        if (horizonLevel == -1.0F || photoRect == null)
            return false;
        if (event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) {
            float y = event.getY();

            float max = getMaxHorizonPosition();
            // At most one of these clamps applies. A touch at or above max pins to max; otherwise
            // y is kept within 0 and the view height. With max 100, a touch at y=80 becomes 100,
            // and a touch at 500 in a 400 px view becomes 400.
            if (max != -1.0F && event.getY() <= max) {
                y = max;
            } else if (event.getY() < 0) {
                y = 0;
            } else if (event.getY() >= getHeight()) {
                y = getHeight();
            }

            // Also keeps the line from rising above the photo's top edge.
            if (y < photoRect.top) {
                y = photoRect.top;
            }

            // The centre x is used only as a placeholder; only the mapped y matters, and it
            // becomes the new bitmap row.
            pointBuffer[0] = ((float) getWidth()) / 2;
            pointBuffer[1] = y;
            inverseMatrix.mapPoints(pointBuffer);
            y = pointBuffer[1];
            final boolean isChanged = (y != horizonLevel);
            if (isChanged && !horizonTouched) {
                horizonTouched = true;
            }
            // setHorizonLevel notifies the listener only if the row actually changed.
            setHorizonLevel(y);
            invalidate();
            return true;
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            EraserLog.debug("PreviewPhotoView", "onTouchEvent: myHorizonLevel=%f", horizonLevel);
            return true;
        }
        return false;
    }


    /**
     * Returns the larger of the threshold and the photo's top. With a threshold of 64 and a top of
     * 100, the result is 100.
     */
    private float getMaxHorizonPosition() {
        float maxHorizon = horizonThreshold;
        if (photoRect.top > horizonThreshold)
            maxHorizon = photoRect.top;
        return maxHorizon;
    }

    public void setHorizonLevelListener(HorizonLevelListener listener) {
        this.horizonListener = listener;
    }

    public float getHorizonLevel() {
        return horizonLevel;
    }

    public boolean hasTouchedHorizon() {
        return horizonTouched;
    }

    /**
     * Allows to set color filter for targeted photo
     *
     * @param filter filter
     */
    public void setColorFilter(LightingColorFilter filter) {
        photoPaint.setColorFilter(filter);
        invalidate();
    }

    /**
     * Null before a photo is set, and replaced by a new object on every refit, so callers should
     * not keep the returned reference.
     */
    public Matrix getPhotoMatrix() {
        return photoMatrix;
    }

    /**
     * Adds half the thumb height, as initPaints does, so the given threshold bounds the thumb's
     * top edge rather than its centre.
     */
    public void setMaxHorizonThreshold(int threshold) {
        horizonThreshold = threshold + thumbDrawable.getIntrinsicHeight() / 2;
        invalidate();
    }

    public RectF getPhotoRect() {
        return photoRect;
    }

    public interface HorizonLevelListener {
        void onHorizonLevelChanged(float horizonLevel);
    }

    public interface ResizeListener {
        void onResize();
    }

    public void setResizeListener(ResizeListener listener) {
        this.resizeListener = listener;
    }

    /**
     * Does not invalidate and keeps the old matrices; the photo disappears on the next redraw, and
     * mapHorizonToY returns 0 from then on.
     */
    public void clearPhoto() {
        photo = null;
    }
}
