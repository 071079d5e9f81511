/*
 * Draws a rectangle filled with a settable color, white by default, and outlined by a frame that
 * is 1 dp wide and black by default, covering the whole view.
 */
package yo.widget.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.annotation.ColorInt;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

import yo.lib.android.util.ViewUtils;

public class ColorBoxView extends View {
    private Paint framePaint;
    private Paint fillPaint;
    private Rect bounds;

    public ColorBoxView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initPaints();
    }

    private void initPaints() {
        Paint emptyPaint = new Paint();
        emptyPaint.setStyle(Paint.Style.STROKE);
        emptyPaint.setColor(0xff000000);
        emptyPaint.setStrokeWidth(ViewUtils.dpToPx(getContext(), 1));
        framePaint = emptyPaint;

        Paint fillPaint = new Paint();
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(0xffffffff);
        this.fillPaint = fillPaint;

        // Bounds stay empty until onSizeChanged, so nothing visible is drawn before the first
        // layout.
        bounds = new Rect(0, 0, 0, 0);
    }

    public void setFrameColor(@ColorInt int color){
        // Unlike setColor, this does not invalidate, so the new frame color appears at the next
        // redraw.
        framePaint.setColor(color);
    }

    public void setColor(@ColorInt int color){
        fillPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int width, int height, int previewWidth, int previewHeight) {
        bounds = new Rect(0, 0, width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The fill is drawn first so that the frame stroke lies on top of it.
        canvas.drawRect(bounds, fillPaint);
        canvas.drawRect(bounds, framePaint);
    }
}
