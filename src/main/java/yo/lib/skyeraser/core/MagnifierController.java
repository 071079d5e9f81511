/*
 * Shows a magnifying glass while a finger is down on the drawing view: a press configures the
 * shared drawable from the view's current matrix, draw cache and scale, moves follow the finger
 * and a lift hides it. The touch points it gets are in photo pixels and draw() runs inside the
 * view's photo matrix, so the glass is placed in photo coordinates. The drawable is made in
 * allocateMagnifier() and recycled in releaseMagnifier().
 */
package yo.lib.skyeraser.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import yo.lib.android.util.ViewUtils;
import yo.lib.skyeraser.drawable.MagnifyGlassDrawable;

public class MagnifierController {
    /**
     * Screen pixels per photo pixel, pushed by the view on every matrix change.
     */
    private float scale;
    private final float density;
    private MagnifyGlassDrawable magnifier;
    /**
     * The glass being shown, or null when hidden; draw() paints nothing then.
     */
    private MagnifyGlassDrawable shownMagnifier;
    /**
     * Only passed to a drawable made afterwards, in allocateMagnifier().
     */
    private int rotation;
    private final DrawingView view;

    public MagnifierController(DrawingView view) {
        this.view = view;
        density = view.getContext().getResources().getDisplayMetrics().density;
    }

    public void allocateMagnifier() {
        magnifier = new MagnifyGlassDrawable();
        magnifier.setRotation(rotation);
    }

    public void releaseMagnifier() {
        if (magnifier != null) {
            magnifier.recycle();
            magnifier = null;
        }
    }

    public void onTouch(MotionEvent event, float x, float y) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (showsMagnifier()) {
                    shownMagnifier = configureMagnifier();
                    // Keeps the border about 1dp on screen at any zoom; for example density 2 at
                    // scale 4 gives 0 after the int cast.
                    shownMagnifier.setBorderWidth((int) (density * 1.0F / scale));
                    shownMagnifier.setTouchPosition(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                hideMagnifier();
                break;
            case MotionEvent.ACTION_MOVE:
                // Moves with no glass shown are ignored.
                if (shownMagnifier != null) {
                    shownMagnifier.setTouchPosition(x, y);
                }
                break;
        }
    }

    private boolean showsMagnifier() {
        switch (view.getState()) {
            case COLOR_ERASER:
            case COLOR_KILL_PIXEL:
                return true;
            // Every current State shows the glass, so this branch is not reached with them.
            default:
                return false;
        }
    }

    private MagnifyGlassDrawable configureMagnifier() {
        MagnifyGlassDrawable d = null;
        switch (view.getState()) {
            case COLOR_ERASER:
            case COLOR_KILL_PIXEL:
                // Reuses the drawable from allocateMagnifier(), so that must run before a touch in
                // these states.
                d = magnifier;
                d.setCrosshairVisible(true);
                d.setOffset(view.getPaddingX(), view.getPaddingY());
                d.setAlignRight(ViewUtils.isRtl(view));
                d.setTransform(view.getInvertedDrawMatrix());
                // The view's photo-with-veil cache, refreshed on each mask rebuild.
                d.setSource(view.getDrawCache());
                // Magnifies 3 more than the current photo scale.
                d.setScale(view.getPhotoScale() + 3.0F);
                break;
        }
        return d;
    }

    public void hideMagnifier() {
        shownMagnifier = null;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void draw(Canvas canvas) {
        if (shownMagnifier != null) shownMagnifier.draw(canvas);
    }
}
