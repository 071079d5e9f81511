/*
 * Turns multi-touch events into step-by-step matrices: pinch steps reach transformListener as
 * scale-about-focus matrices, and drag steps reach matrixListener as translations. Touches go
 * unconsumed until a second pointer goes down. From then on, moves switch between SCALE, while the
 * ScaleGestureDetector reports a pinch, and DRAG. PRE_END marks a pause after which the next move
 * only re-anchors the drag point, so no jump is emitted. Each listener gets only the change since
 * the previous step.
 */
package yo.lib.skyeraser.core;

import android.content.Context;
import android.graphics.Matrix;
import android.support.v4.view.MotionEventCompat;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

public class GestureController {
    private final ScaleGestureDetector scaleDetector;
    private Matrix drawMatrix = new Matrix();
    public TransformListener transformListener;
    public MatrixChangeListener matrixListener;
    private float minScale;
    private int pointerId;
    private float lastX;
    private float lastY;
    private boolean touching;
    private Matrix dragMatrix = new Matrix();
    /**
     * END means no gesture is active, so events are returned unconsumed.
     */
    private GestureState state = GestureState.END;
    private float scale = 1f;
    private final ScaleListener scaleListener = new ScaleListener();

    public GestureController(Context context) {
        scaleDetector = new ScaleGestureDetector(context, scaleListener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        final int action = MotionEventCompat.getActionMasked(event);

        switch (action) {
            case MotionEvent.ACTION_DOWN:
                pointerId = event.getPointerId(0);
                lastX = event.getX();
                lastY = event.getY();
                touching = true;
                // Only the first pointer is recorded, and the event is left for other handlers.
                return false;
            case MotionEvent.ACTION_POINTER_DOWN:
                scaleDetector.onTouchEvent(event);
                setState(GestureState.PRE_END);
                break;
            case MotionEventCompat.ACTION_POINTER_UP:
                scaleDetector.onTouchEvent(event);
                updatePointer(event);
                onDrag(event);
                break;
            case MotionEvent.ACTION_UP:
                // A plain one-finger touch ends unconsumed here; otherwise execution falls through
                // to CANCEL, which resets and consumes the event.
                if (state == GestureState.END) {
                    reset();
                    return false;
                }
            case MotionEvent.ACTION_CANCEL:
                reset();
                break;
            case MotionEvent.ACTION_MOVE:
                if (!touching) return false;
                // Moves before a second pointer goes down never reach the detector.
                if (state == GestureState.END) {
                    return false;
                }
                scaleDetector.onTouchEvent(event);
                if (state == GestureState.END) {
                    return true;
                }
                // While pinching, no drag is emitted; finger travel is carried by the focus shift
                // in onScale.
                if (state == GestureState.SCALE) {
                    return true;
                }
                return onDrag(event);
        }
        return true;
    }

    private void updatePointer(MotionEvent ev) {
        final int pointerIndex = ev.getActionIndex();
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == this.pointerId) {
            // Picks index 1 if the lifting pointer is at index 0, else index 0, and re-anchors on
            // the remaining pointer so the next step does not jump.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            this.pointerId = ev.getPointerId(newPointerIndex);
            final int idx = ev.findPointerIndex(this.pointerId);
            lastX = ev.getX(idx);
            lastY = ev.getY(idx);
        } else {
            final int idx = ev.findPointerIndex(this.pointerId);
            lastX = ev.getX(idx);
            lastY = ev.getY(idx);
        }
    }

    private boolean onDrag(MotionEvent event) {
        final int pointerIndex = event.findPointerIndex(this.pointerId);
        final float x = event.getX(pointerIndex);
        final float y = event.getY(pointerIndex);

        final float dx = event.getX(pointerIndex) - lastX;
        final float dy = event.getY(pointerIndex) - lastY;
        // On a pointer lift nothing is emitted; the state returns to PRE_END so the next move
        // re-anchors.
        if (event.getActionMasked() == MotionEventCompat.ACTION_POINTER_UP) {
            setState(GestureState.PRE_END);
            return true;
        }
        switch (state) {
            case PRE_END:
                setState(GestureState.DRAG);
                lastX = x;
                lastY = y;
                break;
            case DRAG:
                dragMatrix.reset();
                // The two translations net out to a shift of (dx, dy): with lastX 100 and x 130,
                // points move 30 px right. The same Matrix instance is reused for every step.
                dragMatrix.postTranslate(-lastX, -lastY);
                dragMatrix.postTranslate(lastX + dx, lastY + dy);
                if (matrixListener != null) {
                    matrixListener.onMatrixChanged(dragMatrix);
                }
                lastX = x;
                lastY = y;
        }
        return true;
    }

    private void setState(GestureState state) {
        this.state = state;
    }

    public void reset() {
        setState(GestureState.END);
        lastX = 0;
        lastY = 0;
        pointerId = -1;
    }

    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    public float getScale() {
        return scale;
    }

    /**
     * Sets the running product that pinch steps are checked against; onScale multiplies each
     * accepted factor into it.
     */
    public void setScale(float scale) {
        this.scale = scale;
    }

    public static interface MatrixChangeListener {
        void onMatrixChanged(Matrix m);
    }

    public static interface TransformListener {
        void onTransformChanged(Matrix m);
    }

    private enum GestureState {
        SCALE, DRAG, PRE_END, END
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        private float lastFocusX = 0, lastFocusY = 0;

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor = detector.getScaleFactor();
            float scale = GestureController.this.scale * scaleFactor;
            // Steps that would leave the range from minScale to 100 are ignored. Returning true
            // makes the detector treat the step as handled, so the rejected factor is dropped
            // rather than accumulated. Example: scale 1, minScale 0.5 and factor 0.4 give 0.4,
            // which is ignored.
            if (scale < minScale || scale > 100f)
                return true;
            GestureController.this.scale = scale;
            float focusX = detector.getFocusX();
            float focusY = detector.getFocusY();
            drawMatrix.reset();
            drawMatrix.postTranslate(-focusX, -focusY); // this is because by default
            // scaling goes from top left
            drawMatrix.postScale(scaleFactor, scaleFactor);
            float dx = focusX - lastFocusX;
            float dy = focusY - lastFocusY;
            // The net map sends p to (p − focus) × factor + focus + focus shift. With focus (200,
            // 300) unmoved and factor 1.1, point (300, 300) goes to (310, 300).
            drawMatrix.postTranslate(focusX + dx, focusY + dy);
            lastFocusX = focusX;
            lastFocusY = focusY;
            if (transformListener != null) {
                transformListener.onTransformChanged(drawMatrix);
            }
            return true;
        }

        @Override
        public boolean onScaleBegin(ScaleGestureDetector detector) {
            setState(GestureState.SCALE);
            // Seeding the last focus gives the first onScale step no shift.
            lastFocusX = detector.getFocusX();
            lastFocusY = detector.getFocusY();
            return super.onScaleBegin(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            // Back to PRE_END, so the next move re-anchors the drag at the current finger
            // position.
            setState(GestureState.PRE_END);
        }
    }
}
