/*
 * Keeps a photo and a layered mask and turns touches into edits on it: gestures change the
 * photo-to-screen matrix, and other touches are mapped into photo pixels and passed to the tool of
 * the current state. Each finished kill or stroke is recorded in the history and makes the overlay
 * be recomposed from the base mask, the kill mask and the strokes, after which the draw cache is
 * refreshed for the magnifier. setPhoto must run before the view can be used; until then touches
 * and drawing are ignored.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

import yo.lib.skyeraser.core.bitmap.BitmapAllocationHelper;
import yo.lib.skyeraser.util.MatrixFitter;

/**
 * The eraser's canvas: the photo with the erased sky shown as a red veil over it. In the
 * COLOR_KILL_PIXEL state a tap erases the region of similar colour around it (ColorKillController);
 * in COLOR_ERASER the finger paints sky (pen 1) or restores the photo (pen 2) (PathController).
 * Two fingers pan and zoom (GestureController). The resulting mask is opaque where the sky is.
 */
public class DrawingView extends View implements GestureController.MatrixChangeListener, GestureController.TransformListener,
        PathController.PathListener, ColorKillController.ColorKillListener {

    public enum State {
        COLOR_KILL_PIXEL, COLOR_ERASER
    }

    public interface MaskListener {
        /**
         * A colour kill started; the mask changes when it ends.
         */
        void onMaskUpdateStarted();

        void onMaskChanged();
    }

    /**
     * Opaque red that the tools paint into the mask; it shows as a half-strength veil because
     * overlayPaint has alpha 0x80.
     */
    private static final int MASK_COLOR = 0xFFDC0000;
    private State state = State.COLOR_KILL_PIXEL;
    private Bitmap photo;
    private Bitmap baseMask;
    /**
     * The composed mask in photo pixels, rebuilt by rebuildMask and copied by createMask.
     */
    private Bitmap overlay;
    /**
     * Scratch bitmap handed to the path controller when it draws its strokes.
     */
    private Bitmap buffer;
    private Bitmap drawCache;
    /**
     * Maps photo pixels to view pixels; invertedDrawMatrix is recomputed as its inverse on every
     * change.
     */
    private final Matrix drawMatrix = new Matrix();
    private final Matrix invertedDrawMatrix = new Matrix();
    private final Paint overlayPaint = new Paint();
    private final float density;
    private GestureController gestures;
    private ColorKillController colorKill;
    private PathController paths;
    private MagnifierController magnifier;
    /**
     * The tool of each step, oldest first; undo takes back the newest.
     */
    private final List<State> history = new ArrayList<>();
    private MaskListener listener;

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = context.getResources().getDisplayMetrics().density;
        overlayPaint.setAlpha(0x80);
    }

    /**
     * Starts editing: mask is the sky erased so far (null for none) and is not changed; the photo
     * and mask must be the same size.
     */
    public void setPhoto(Bitmap photo, Bitmap mask) {
        // Recycles the bitmaps of a previous photo before new ones of this photo's size are made.
        release();
        this.photo = photo;
        this.baseMask = mask;
        overlay = BitmapAllocationHelper.createBitmapLike(photo);
        buffer = BitmapAllocationHelper.createBitmapLike(photo);
        drawCache = BitmapAllocationHelper.createBitmapLike(photo);
        gestures = new GestureController(getContext());
        gestures.matrixListener = this;
        gestures.transformListener = this;
        gestures.setMinScale(1f);
        colorKill = new ColorKillController(this);
        colorKill.updateBounds();
        colorKill.setListener(this);
        paths = new PathController(this);
        paths.setListener(this);
        paths.setPenType(1);
        magnifier = new MagnifierController(this);
        magnifier.allocateMagnifier();
        // The new controllers have no steps yet, so the history starts empty too.
        history.clear();
        // The controllers are created first because fitPhoto uses gestures and rebuildMask reads
        // colorKill and paths.
        fitPhoto();
        rebuildMask();
    }

    public void release() {
        // Before the first setPhoto the controllers don't exist yet.
        if (photo == null) return;
        colorKill.release();
        magnifier.releaseMagnifier();
        paths.reset();
        BitmapAllocationHelper.recycleBitmap(overlay);
        BitmapAllocationHelper.recycleBitmap(buffer);
        BitmapAllocationHelper.recycleBitmap(drawCache);
        overlay = buffer = drawCache = null;
        // photo and baseMask came from the caller, so they are only dropped, not recycled.
        photo = null;
        baseMask = null;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (photo != null) fitPhoto();
    }

    /**
     * The whole photo in the view, centred; waits for the view's size.
     */
    private void fitPhoto() {
        gestures.setScale(1f);
        // Before layout the size is 0; onSizeChanged calls this again once the size is known.
        if (getWidth() == 0 || getHeight() == 0) return;
        MatrixFitter.fitToRect(photo.getWidth(), photo.getHeight(), new Rect(0, 0, getWidth(), getHeight()), drawMatrix);
        // An identity change keeps drawMatrix as it is but refreshes its inverse, the magnifier
        // scale and the screen.
        onMatrixChanged(new Matrix());
    }

    public void setState(State state) {
        this.state = state;
        // Drops a stroke in progress so it doesn't carry over into the other tool.
        paths.cancel();
    }

    public State getState() {
        return state;
    }

    /**
     * 1 paints sky, 2 restores the photo.
     */
    public void setPenType(int type) {
        paths.setPenType(type);
    }

    public int getPenType() {
        return paths.getPenType();
    }

    public boolean canUndo() {
        return !history.isEmpty();
    }

    public void undo() {
        if (history.isEmpty()) return;
        // Each entry names the controller that owns the step, so that controller undoes its own
        // last step; the mask is then recomposed from scratch.
        State step = history.remove(history.size() - 1);
        if (step == State.COLOR_KILL_PIXEL) {
            colorKill.undo();
        } else {
            paths.undo();
        }
        rebuildMask();
    }

    /**
     * A new bitmap with the mask as edited so far.
     */
    public Bitmap createMask() {
        // A copy, so later edits and the recycling in release don't reach the returned bitmap.
        return overlay.copy(Bitmap.Config.ARGB_8888, true);
    }

    public void setMaskListener(MaskListener listener) {
        this.listener = listener;
    }

    /**
     * Redraws the mask from its parts: the given mask, the colour kills, then the strokes.
     */
    private void rebuildMask() {
        // Cleared first because every part is drawn again on top.
        overlay.eraseColor(0);
        Canvas canvas = new Canvas(overlay);
        if (baseMask != null && !baseMask.isRecycled()) canvas.drawBitmap(baseMask, 0, 0, null);
        if (colorKill.hasMask()) canvas.drawBitmap(colorKill.getMask(), 0, 0, null);
        paths.drawResult(canvas, buffer, photo);
        // Refreshed after every rebuild so the magnifier shows the current mask.
        Canvas cache = new Canvas(drawCache);
        cache.drawBitmap(photo, 0, 0, null);
        cache.drawBitmap(overlay, 0, 0, overlayPaint);
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false before a photo is set lets the touch go to other views.
        if (photo == null) return false;
        if (gestures.onTouchEvent(event)) {
            // two fingers: whatever a tool had started is dropped
            paths.cancel();
            colorKill.cancelTouch();
            magnifier.hideMagnifier();
            invalidate();
            return true;
        }
        float[] point = {event.getX(), event.getY()};
        // Screen coordinates become photo pixels, the space the tools and the magnifier work in.
        invertedDrawMatrix.mapPoints(point);
        magnifier.onTouch(event, point[0], point[1]);
        if (state == State.COLOR_KILL_PIXEL) {
            colorKill.onTouch(event, point[0], point[1]);
        } else {
            paths.onTouchEvent(event, point[0], point[1]);
        }
        invalidate();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (photo == null) return;
        canvas.save();
        canvas.concat(drawMatrix);
        canvas.drawBitmap(photo, 0, 0, null);
        // The overlay and the stroke in progress are composed in one layer and blended at half
        // alpha together, so where they overlap the veil is not laid twice over the photo.
        int layer = canvas.saveLayer(0, 0, photo.getWidth(), photo.getHeight(), overlayPaint);
        canvas.drawBitmap(overlay, 0, 0, null);
        if (paths.hasCurrentPath()) paths.drawMaskedPath(canvas, photo);
        canvas.restoreToCount(layer);
        // Drawn inside drawMatrix, so the magnifier is placed in photo pixels.
        magnifier.draw(canvas);
        canvas.restore();
    }

    @Override
    public void onMatrixChanged(Matrix m) {
        // The gesture's change is applied after the current transform, in view coordinates.
        drawMatrix.postConcat(m);
        drawMatrix.invert(invertedDrawMatrix);
        magnifier.setScale(getPhotoScale());
        invalidate();
    }

    @Override
    public void onTransformChanged(Matrix m) {
        onMatrixChanged(m);
    }

    @Override
    public void onPathStarted() {
    }

    @Override
    public void onPathCommitted() {
        // Recorded for undo before the mask is recomposed and the listener is told.
        history.add(State.COLOR_ERASER);
        rebuildMask();
        if (listener != null) listener.onMaskChanged();
    }

    @Override
    public void onColorKillStart() {
        if (listener != null) listener.onMaskUpdateStarted();
    }

    @Override
    public void onColorKillEnd() {
        // a release while the kill ran leaves nothing to show
        if (photo == null) return;
        history.add(State.COLOR_KILL_PIXEL);
        rebuildMask();
        if (listener != null) listener.onMaskChanged();
    }

    @Override
    public void onMaskPrepared() {
    }

    public Bitmap getPhoto() {
        return photo;
    }

    public int getMaskColor() {
        return MASK_COLOR;
    }

    /**
     * A pen 24dp wide on screen, in photo pixels.
     */
    public float getPenStrokeWidth() {
        // For example density 2 with the photo drawn at 0.25 gives 24 * 2 / 0.25 = 192 photo
        // pixels.
        return 24 * density / getPhotoScale();
    }

    /**
     * The photo sits at the origin of the draw cache, so there is no padding.
     */
    public int getPaddingX() {
        return 0;
    }

    public int getPaddingY() {
        return 0;
    }

    /**
     * Screen pixels per photo pixel.
     */
    public float getPhotoScale() {
        float[] values = new float[9];
        drawMatrix.getValues(values);
        // The matrix's x scale; a photo drawn at a quarter of its size gives 0.25.
        return values[Matrix.MSCALE_X];
    }

    public Matrix getInvertedDrawMatrix() {
        return invertedDrawMatrix;
    }

    /**
     * The photo with the mask over it, in photo pixels: what the magnifier shows.
     */
    public Bitmap getDrawCache() {
        return drawCache;
    }
}
