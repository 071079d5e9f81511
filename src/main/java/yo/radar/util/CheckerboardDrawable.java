/*
 * Paints a translucent checkerboard over its bounds: the whole canvas is filled with the darker
 * shade, then lighter squares are drawn in columns whose starting row alternates. cellSize must be
 * positive, because the drawing loops advance by it.
 */
package yo.radar.util;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

public class CheckerboardDrawable extends Drawable {

    private int cellSize;
    /**
     * Both colours are black with partial alpha, 0x70 and 0x30, so whatever lies underneath shows
     * through.
     */
    private int darkColor = 0x70000000;
    private int lightColor = 0x30000000;
    private Paint darkPaint = new Paint();
    private Paint lightPaint = new Paint();

    public CheckerboardDrawable(int cellSize) {
        this.cellSize = cellSize;

        darkPaint.setColor(darkColor);
        lightPaint.setColor(lightColor);
    }

    /**
     * Uses drawPaint, which fills the entire canvas clip, not just the drawable's bounds. The
     * light squares are limited to the bounds.
     */
    @Override
    public void draw(Canvas canvas) {

        canvas.drawPaint(darkPaint);

        // paint light cells over the dark background
        final Rect bounds = getBounds();
        boolean even = true;
        // With cellSize 10 and bounds 0 to 40, column x=0 gets light cells at y=0 and 20, and
        // column x=10 gets them at y=10 and 30, producing the alternating pattern.
        for(int x = bounds.left; x < bounds.right; x += cellSize) {
            int offsetY = even ? 0 : cellSize;
            for(int y = bounds.top; y < bounds.bottom; y += (cellSize << 1))
                canvas.drawRect(x, y + offsetY, x + cellSize, y + offsetY + cellSize, lightPaint);

            even = !even;
        }
    }

    /**
     * Left empty, so alpha changes from callers have no effect on the paints.
     */
    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {

    }

    /**
     * Reports OPAQUE even though both paint colours are translucent.
     */
    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }
}
