package yo.lib.skyeraser.core;

import android.graphics.Canvas;
import android.view.MotionEvent;

import yo.lib.android.util.ViewUtils;
import yo.lib.skyeraser.drawable.MagnifyGlassDrawable;

public class StrokeController {
    private float scale;
    private final float density;
    private MagnifyGlassDrawable strokeInUse;
    private MagnifyGlassDrawable pendingStroke;
    private int strokeWidth;
    private final DrawingView view;

    public StrokeController(DrawingView view) {
        this.view = view;
        density = view.getContext().getResources().getDisplayMetrics().density;
    }

    public void allocateStroke() {
        strokeInUse = new MagnifyGlassDrawable();
        strokeInUse.setRotation(strokeWidth);
    }

    public void releaseStroke() {
        if (strokeInUse != null) {
            strokeInUse.recycle();
            strokeInUse = null;
        }
    }

    public void onTouch(MotionEvent event, float x, float y) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (usesStroke()) {
                    pendingStroke = configureStroke();
                    // Keeps the border about 1dp on screen at any zoom; for example density 2 at
                    // scale 4 gives 0 after the int cast.
                    pendingStroke.setBorderWidth((int) (density * 1.0F / scale));
                    pendingStroke.setTouchPosition(x, y);
                }
                break;
            case MotionEvent.ACTION_UP:
                endStroke();
                break;
            case MotionEvent.ACTION_MOVE:
                if (pendingStroke != null) {
                    pendingStroke.setTouchPosition(x, y);
                }
                break;
        }
    }

    private boolean usesStroke() {
        switch (view.getState()) {
            case COLOR_ERASER:
            case COLOR_KILL_PIXEL:
                return true;
            default:
                return false;
        }
    }

    private MagnifyGlassDrawable configureStroke() {
        MagnifyGlassDrawable d = null;
        switch (view.getState()) {
            case COLOR_ERASER:
            case COLOR_KILL_PIXEL:
                // Reuses the drawable from allocateStroke(), so that must run before a touch in
                // these states.
                d = strokeInUse;
                d.setCrosshairVisible(true);
                d.setOffset(view.getPaddingX(), view.getPaddingY());
                d.setAlignRight(ViewUtils.isRtl(view));
                d.setTransform(view.getInvertedDrawMatrix());
                d.setSource(view.getDrawCache());
                // Magnifies 3 more than the current photo scale.
                d.setScale(view.getPhotoScale() + 3.0F);
                break;
        }
        return d;
    }

    public void endStroke() {
        pendingStroke = null;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    public void setStrokeWidth(int strokeWidth) {
        this.strokeWidth = strokeWidth;
    }

    public void draw(Canvas canvas) {
        if (pendingStroke != null) pendingStroke.draw(canvas);
    }
}
