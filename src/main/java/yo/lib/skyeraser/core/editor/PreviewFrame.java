/*
 * Computes once, in the constructor, a centred frame with the screen's aspect inside the layers'
 * default frame and hands it to the layers. draw() then dims the four strips between the frame and
 * the view rect, scales the hud into the frame and outlines it with a 1dp white line.
 */
package yo.lib.skyeraser.core.editor;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import rs.lib.display.Point2;

/**
 * The screen-shaped frame of the crop view: the largest rectangle with the device screen's
 * proportions (in the given orientation) that fits the layers' default frame, centred in it. The
 * area around it is dimmed and the hud image, when given, is drawn over it.
 */
public class PreviewFrame {
    private final Rect rect = new Rect();
    private final Paint dimPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private Bitmap hud;
    private final Rect viewRect;

    public PreviewFrame(Context context, LayersCoordinator layers, int orientation, Bitmap hud, Rect viewRect) {
        this.hud = hud;
        this.viewRect = viewRect;
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        float shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // height / width of the screen in that orientation
        float aspect = orientation == Configuration.ORIENTATION_LANDSCAPE ? shortSide / longSide : longSide / shortSide;
        Rect available = layers.getDefaultFrame();
        // A negative size is treated as 0.
        int width = Math.max(0, available.width());
        int height = Math.max(0, available.height());
        // Too tall for the height means the width is narrowed: for 1000x1000 in portrait, 1000 *
        // 1.78 > 1000, so width becomes about 562 and height stays 1000.
        if (width * aspect > height) {
            width = Math.round(height / aspect);
        } else {
            height = Math.round(width * aspect);
        }
        // Integer halving: (1000 - 562) / 2 = 219 to the left.
        int left = available.left + (available.width() - width) / 2;
        int top = available.top + (available.height() - height) / 2;
        rect.set(left, top, left + width, top + height);
        // The layers are told the frame as soon as it is computed.
        layers.setFrameRect(rect);
        dimPaint.setColor(0x99000000);
        borderPaint.setColor(0xffffffff);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(metrics.density);
    }

    public Point2 getSize() {
        return new Point2(rect.width(), rect.height());
    }

    public Rect getRect() {
        // A copy, so callers can't move the frame.
        return new Rect(rect);
    }

    public void draw(Canvas canvas) {
        // Top and bottom strips span the view's full width and the side strips fill only between
        // them, so no area is dimmed twice.
        canvas.drawRect(viewRect.left, viewRect.top, viewRect.right, rect.top, dimPaint);
        canvas.drawRect(viewRect.left, rect.bottom, viewRect.right, viewRect.bottom, dimPaint);
        canvas.drawRect(viewRect.left, rect.top, rect.left, rect.bottom, dimPaint);
        canvas.drawRect(rect.right, rect.top, viewRect.right, rect.bottom, dimPaint);
        if (hud != null && !hud.isRecycled()) {
            canvas.drawBitmap(hud, null, rect, null);
        }
        canvas.drawRect(rect, borderPaint);
    }

    public void release() {
        hud = null;
    }
}
