/*
 * Rasterizes whole strings into single bitmaps, caches them by exact text, and packs each into the
 * atlas through FontPainter.createTexture on first request. It draws with the owning FontPainter's
 * paint, canvas and fill paint, so the results match that painter's typeface and size.
 */
package rs.lib.text.cache;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;

import java.util.HashMap;

public class TextBitmapCache {

	private final HashMap<String, CachedGlyph> cache = new HashMap<String, CachedGlyph>();
	
	private final TextPaint textPaint;
	private final Canvas canvas;
	private final Paint fillPaint;
	private final Rect bounds = new Rect();
	private FontPainter font;
	
	public TextBitmapCache(FontPainter font) {
		this.font = font;
		textPaint = font.getTextPaint();
		canvas = font.getCanvas();
		fillPaint = font.getFillPaint(); 
	}
	
	
	public CachedGlyph getGlyph (String text) {
		CachedGlyph glyph = cache.get(text);
		if (glyph == null) {
			glyph = rasterize(text);
			if (glyph == null)
				return null;
			cache.put(text, glyph);
		}
		if (glyph.texture == null)
			glyph.texture = font.createTexture(glyph);

		return glyph;
	}

	private CachedGlyph rasterize (String text) {
		int myTextLen = text.length();
		textPaint.getTextBounds(text, 0, myTextLen, bounds);
		// The advance is the ink width of the whole string, not its measured text width.
		int advance = bounds.width();
		int bearingX = bounds.left;
		int bearingY = bounds.top;
		int bitmapW = bounds.width();
		int bitmapH = bounds.height();

		CachedGlyph glyph = new CachedGlyph();
		glyph.advance = advance;

		glyph.bearingX = bearingX;
		// Uses the same line-top offset as FontPainter: the negated bounds top plus the font
		// ascent.
		glyph.bearingY = -bearingY + font.getAscent();

		// Text whose bounds come out empty ends here; unlike FontPainter.rasterize, there is no
		// blank fallback.
		if (bitmapW <= 0 || bitmapH <= 0)
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapW + ", myText=" + String.valueOf(text) + " bitmap width and hight must be > 0");

		glyph.bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Config.ARGB_8888);
		canvas.setBitmap(glyph.bitmap);
		canvas.drawRect(0, 0, bitmapW, bitmapH, fillPaint);
		canvas.drawText(text, 0, myTextLen, -bearingX, -bearingY, textPaint);

		return glyph;
	}

}
