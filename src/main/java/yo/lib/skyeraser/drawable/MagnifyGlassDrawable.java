/*
 * Paints a circular magnifier showing the part of a source bitmap around a touch point. Each draw
 * renders that area, rotated and scaled about the circle's centre, into an offscreen buffer whose
 * side is a fifth of the screen's larger dimension. The buffer is then drawn inset by margin at
 * the top-left or top-right corner, under a transform matrix set by the caller, with an optional
 * crosshair. The setters only store values that the next draw uses; after recycle the buffer is
 * gone and draw paints nothing.
 */
package yo.lib.skyeraser.drawable;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.drawable.Drawable;

import rs.lib.ScreenInfo;

import yo.lib.skyeraser.util.EraserLog;

public class MagnifyGlassDrawable extends Drawable {
    /**
     * Example: a 1920 px larger dimension gives a 384 px buffer and a radius of 192.
     */
    private final int size = (ScreenInfo.maxDimension() / 5);
    private final float radius = this.size / 2;
    private final Paint paint = new Paint();
    private float offsetY;
    private float offsetX;
    private float touchY;
    private float touchX;
    private boolean alignRight;
    private int margin;
    private final Paint maskPaint = new Paint();
    private final Paint outlinePaint = new Paint();
    private boolean crosshair;
    private Matrix transform;
    private Bitmap sourceBitmap;
    private final Paint clipPaint = new Paint();
    private Bitmap buffer;
    /**
     * Bound to buffer for the drawable's lifetime; once recycle nulls buffer, renderMagnifier
     * stops before using this canvas.
     */
    private final Canvas bufferCanvas;
    private int rotation;
    private float scale;

    @Override
    public void setAlpha(int alpha) {
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
    }

    @Override
    public int getOpacity() {
        // Alpha and colour filter calls are ignored, and the drawable always reports itself
        // opaque.
        return PixelFormat.OPAQUE;
    }

    public MagnifyGlassDrawable() {
        this.paint.setAntiAlias(true);
        this.maskPaint.setAntiAlias(true);
        this.maskPaint.setStrokeWidth(1.0f);
        this.maskPaint.setColor(Color.WHITE);
        this.maskPaint.setStyle(Paint.Style.FILL);
        this.outlinePaint.setAntiAlias(false);
        this.outlinePaint.setColor(Color.BLACK);
        this.outlinePaint.setStyle(Paint.Style.STROKE);
        this.clipPaint.setAntiAlias(true);
        this.clipPaint.setDither(true);
        // SRC_IN keeps source pixels only where the buffer already has pixels, so the bitmap is
        // clipped to the white circle drawn just before it.
        this.clipPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        this.buffer = Bitmap.createBitmap(this.size, this.size, Bitmap.Config.ARGB_8888);
        this.bufferCanvas = new Canvas(this.buffer);
    }

    public void recycle() {
        if (this.buffer != null) {
            this.buffer.recycle();
            this.buffer = null;
        }
    }

    @Override
    public void draw(Canvas canvas) {
        Bitmap magnifier = renderMagnifier(this.sourceBitmap);
        if (magnifier != null) {
            int left = this.margin;
            if (this.alignRight) {
                // Example: canvas width 1080, margin 20, buffer 384 gives left = 1080 - 20 - 384 =
                // 676.
                left = (canvas.getWidth() - this.margin) - magnifier.getWidth();
            }
            drawMagnifier(canvas, left, this.margin, magnifier);
        }
    }

    private void drawMagnifier(Canvas canvas, float left, float top, Bitmap bitmap) {
        canvas.save();
        // The transform also applies to left and top, so the corner position is in the transformed
        // space.
        canvas.concat(this.transform);
        canvas.drawBitmap(bitmap, left, top, null);
        if (this.crosshair) {
            float centerX = left + bitmap.getWidth() / 2.0f;
            float centerY = (bitmap.getHeight() / 2.0f) + top;
            // Each crosshair arm is a tenth of the buffer size, e.g. 38.4 px for a 384 px buffer.
            float arm = this.size / 10.0f;
            canvas.drawLine(centerX, centerY - arm, centerX, centerY + arm, this.outlinePaint);
            canvas.drawLine(centerX - arm, centerY, centerX + arm, centerY, this.outlinePaint);
        }
        canvas.restore();
    }

    // Renders the rotated and scaled area around the touch point into the circular buffer.
    private Bitmap renderMagnifier(Bitmap bitmap) {
        if (this.buffer == null) {
            return null;
        }
        // Clearing to transparent is needed each frame because SRC_IN depends on the freshly drawn
        // mask circle.
        this.buffer.eraseColor(0);
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.maskPaint);
        Matrix matrix = new Matrix();
        matrix.setRotate(this.rotation, this.radius, this.radius);
        matrix.postScale(this.scale, this.scale, this.radius, this.radius);
        float x = this.touchX - this.offsetX;
        // Example: touch (500, 300) with offset (100, 50) gives bitmap point (400, 250); drawing
        // at (192 - 400, 192 - 250) puts that point at the circle centre before rotation and
        // scaling.
        float y = this.touchY - this.offsetY;
        this.bufferCanvas.save();
        this.bufferCanvas.concat(matrix);
        this.bufferCanvas.drawBitmap(bitmap, -(x - this.radius), -(y - this.radius), this.clipPaint);
        this.bufferCanvas.restore();
        // The outline is stroked after the content so the border stays on top of the patch.
        this.bufferCanvas.drawCircle(this.radius, this.radius, this.radius, this.outlinePaint);
        return this.buffer;
    }

    public void setSource(Bitmap bitmap) {
        this.sourceBitmap = bitmap;
    }

    public void setTouchPosition(float x, float y) {
        this.touchX = x;
        this.touchY = y;
    }

    public void setBorderWidth(int width) {
        this.outlinePaint.setStrokeWidth(width);
    }

    public void setTransform(Matrix matrix) {
        this.transform = matrix;
    }

    public void setCrosshairVisible(boolean visible) {
        this.crosshair = visible;
    }

    public void setOffset(int x, int y) {
        this.offsetX = x;
        this.offsetY = y;
    }

    public void setAlignRight(boolean alignRight) {
        this.alignRight = alignRight;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public void setScale(float scale) {
        EraserLog.debug("MagnifyGlassDrawable", "setScale: scale=%f", scale);
        this.scale = scale;
    }
}
