/*
 * Measures single-line text with one anti-aliased Paint, resized from textSize on each call. Null
 * text measures 0 in both directions.
 */
package yo.widget.clock.data;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;

/**
 * Measures a one-line text drawn at textSize (in pixels), the size RemoteViews text would take.
 */
public class ClockTextMeasurer {
    public int textSize;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public ClockTextMeasurer(Context context) {
        // Starts from the Paint's default text size until a caller sets textSize.
        textSize = (int) paint.getTextSize();
    }

    public int measureWidth(String text) {
        if (text == null) return 0;
        paint.setTextSize(textSize);
        // Rounds up, so a 99.2 px text counts as 100 px and a fit check never underestimates it.
        return (int) Math.ceil(paint.measureText(text));
    }

    public int measureHeight(String text) {
        if (text == null) return 0;
        paint.setTextSize(textSize);
        Rect bounds = new Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        // This is the height of the glyph bounds, not the font's line height, so text without
        // descenders measures shorter.
        return bounds.height();
    }
}
