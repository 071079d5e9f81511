/*
 * Turns touch events into moves of the photo matrix. Every event goes to a scale detector first;
 * one-finger moves become translation steps, and pinches become scale steps about the fingers'
 * focus. Each step is limited by the layers coordinator, post-concatenated onto the one matrix,
 * and submitted back to the layers; draw paints the bitmap with that matrix. The tracked pointer
 * id and last position carry a drag from event to event, and the listener hears when each gesture
 * starts and ends.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * Pans (one finger) and zooms (two fingers) the photo of the crop view. Each step is passed
 * through the layers' limits, so the photo keeps covering the frame, and then becomes the current
 * position.
 */
public class TouchHandler {
    private final LayersCoordinator layers;
    private final Bitmap bitmap;
    /**
     * Starts as the layers' start matrix and is changed only by apply, so it always holds the
     * photo's current placement.
     */
    private final Matrix matrix;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private TouchListener listener;
    private float lastX;
    private float lastY;
    /**
     * Id of the finger the drag follows; -1 between gestures, so a stray move finds no pointer
     * index and is ignored.
     */
    private int pointerId = -1;

    public interface TouchListener {
        void onInteractionStart();

        void onInteractionEnd();
    }

    public TouchHandler(Context context, LayersCoordinator layers, Bitmap bitmap) {
        this.layers = layers;
        this.bitmap = bitmap;
        matrix = layers.getStartPhotoMatrix();
        // Submitted at once so the layers know the placement before the first gesture.
        layers.submitPositionMatrix(matrix);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float factor = detector.getScaleFactor();
                Matrix step = new Matrix();
                step.setScale(factor, factor, detector.getFocusX(), detector.getFocusY());
                // A rejected scale is dropped. Returning true still marks the event as used, so
                // the rejected factor is not carried into the next event.
                if (layers.constrainScale(step) == null) return true;
                apply(layers.constrainTranslation(step));
                return true;
            }
        });
    }

    private void apply(Matrix step) {
        // postConcat applies the step in view coordinates, after the placement so far.
        matrix.postConcat(step);
        layers.submitPositionMatrix(matrix);
        layers.invalidate();
    }

    public void setListener(TouchListener listener) {
        this.listener = listener;
    }

    public boolean onTouch(MotionEvent event) {
        // The detector sees every event, downs and ups included, so it can track a pinch even when
        // the switch below returns early.
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                if (listener != null) listener.onInteractionStart();
                return true;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_POINTER_DOWN:
                // the drag goes on from wherever the tracked finger is now
                pointerId = event.getPointerId(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0);
                int index = event.findPointerIndex(pointerId);
                lastX = event.getX(index);
                lastY = event.getY(index);
                return true;
            case MotionEvent.ACTION_MOVE: {
                int i = event.findPointerIndex(pointerId);
                // Panning pauses while a pinch runs, so a two-finger gesture isn't both scaled and
                // moved.
                if (i < 0 || scaleDetector.isInProgress()) return true;
                float x = event.getX(i);
                float y = event.getY(i);
                Matrix step = new Matrix();
                // Example: last position (100, 200) and now (110, 195) give a step of (10, -5).
                step.setTranslate(x - lastX, y - lastY);
                apply(layers.constrainTranslation(step));
                // The raw position is kept even when the limits shortened the step, so a drag held
                // at an edge doesn't build up a debt.
                lastX = x;
                lastY = y;
                return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                pointerId = -1;
                if (listener != null) listener.onInteractionEnd();
                return true;
        }
        return false;
    }

    public void draw(Canvas canvas) {
        // A recycled bitmap can't be drawn, so the frame is skipped.
        if (bitmap.isRecycled()) return;
        canvas.drawBitmap(bitmap, matrix, paint);
    }
}
