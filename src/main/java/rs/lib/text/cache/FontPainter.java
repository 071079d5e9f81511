/*
 * Draws single characters of one font style into bitmaps, caches them by code point, and packs
 * each into the shared atlas through FontManager when it is first needed. getGlyph rasterizes a
 * character once, then calls createTexture whenever the glyph has no region: at first use, and
 * after invalidateTextures has cleared the regions on an atlas reload. Bitmaps stay in memory
 * until releaseBitmaps. The paint, canvas and fill paint are shared with TextBitmapCache, which
 * exists only when the locale is right-to-left.
 */
package rs.lib.text.cache;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.util.Pair;
import android.util.SparseArray;

import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;
import rs.lib.locale.RsLocale;

public class FontPainter {

	private final Paint fillPaint = new Paint();
	private final TextPaint textPaint = new TextPaint();
	private final Canvas canvas = new Canvas();
	private final Rect bounds = new Rect();
	private final char[] charBuf = new char[1];
	private final float[] widthBuf = new float[1];
	private float[] widthsBuf = new float[1024];
	private final FontManager manager;
	private final SparseArray<CachedGlyph> glyphs = new SparseArray<CachedGlyph>();
	private final int ascent;
	private final int descent;
	private TextBitmapCache textCache = null;

	protected FontPainter (FontManager manager, FontStyle fontStyle) {
		this.manager = manager;

		Typeface typeface;
		if (fontStyle.typeface != null)
			typeface = fontStyle.typeface;
		else
			typeface = Typeface.create(fontStyle.name, Typeface.NORMAL);

		fillPaint.setColor(Color.TRANSPARENT);
		fillPaint.setStyle(Style.FILL);

		textPaint.setTypeface(typeface);
		textPaint.setAntiAlias(true);
		textPaint.setColor(0xffffffff);
		textPaint.setTextSize(fontStyle.size);

		// Line height is descent minus ascent; for example, ascent -20 and descent 5 give 25.
		Paint.FontMetricsInt metrics = textPaint.getFontMetricsInt();
		ascent = metrics.ascent;
		descent = metrics.descent;
		
		// Whole-string bitmaps are cached only for right-to-left locales; otherwise getTextCache
		// returns null.
		if (RsLocale.isRtlLocale)
			textCache = new TextBitmapCache(this);
	}

	public CachedGlyph getGlyph (int codePoint) {
		CachedGlyph glyph = glyphs.get(codePoint);
		if (glyph == null) {
			glyph = rasterize(codePoint);
			if (glyph == null)
				return null;

			glyphs.put(codePoint, glyph);
		}

		if (glyph.texture == null)
			glyph.texture = createTexture(glyph);

		return glyph;
	}
	
	public int getLineHeight() {
		return descent - ascent;
	}
	
	/**
	 * Keeps the bitmaps but drops the atlas regions, so the next getGlyph uploads each glyph
	 * again.
	 */
	protected void invalidateTextures() {
		for (int i=0, n=glyphs.size(); i<n; ++i) {
			CachedGlyph glyph = glyphs.valueAt(i);
			glyph.texture = null;
		}
	}
	
	protected void releaseBitmaps() {
		for (int i=0, n=glyphs.size(); i<n; ++i) {
			CachedGlyph glyph = glyphs.valueAt(i);
			glyph.bitmap.recycle();
			glyph.bitmap = null;

			glyph.texture = null;
		}
	}

	protected TextureRegion createTexture (CachedGlyph glyph) {
		Bitmap bitmap = glyph.bitmap;
		Pair<Integer, Integer> pos = manager.packBitmap(bitmap);
		Rectangle rect = new Rectangle(pos.first, pos.second, bitmap.getWidth(), bitmap.getHeight());
		return new TextureRegion(manager.getTexture(), rect);
	}

	private CachedGlyph rasterize (int codePoint) {
		char[] myText = charBuf;
		Character.toChars(codePoint, myText, 0);

		textPaint.getTextWidths(myText, 0, 1, widthBuf);
		// The advance is the truncated measured width, raised to 1 when it is zero, so a blank
		// glyph still gets at least a 1x1 bitmap.
		int advance = (int) widthBuf[0];
		if (advance == 0) advance = 1;

		textPaint.getTextBounds(myText, 0, 1, bounds);
		int bearingX = bounds.left;
		int bearingY = bounds.top;
		int bitmapW = bounds.width();
		int bitmapH = bounds.height();

		CachedGlyph glyph = new CachedGlyph();
		glyph.advance = advance;

		// Blank glyphs get an empty square bitmap of the advance size
		boolean blank = Character.isWhitespace(codePoint) || (bitmapW == 0 || bitmapH == 0);
		if (blank) {
			bitmapW = advance;
			bitmapH = advance;
		} else {
			glyph.bearingX = bearingX;
			// Both bounds.top and ascent are negative above the baseline, so a glyph top of -15
			// with ascent -20 gives -5. TextField places the sprite at y - bearingY, which puts it
			// 5 pixels below the line top.
			glyph.bearingY = -bearingY + ascent;
		}

		if (bitmapW <= 0 || bitmapH <= 0)
			throw new RuntimeException("bitmapW=" + bitmapW + ", bitmapH=" + bitmapW + ", myText=" + String.valueOf(myText) + " bitmap width and hight must be > 0");

		glyph.bitmap = Bitmap.createBitmap(bitmapW, bitmapH, Config.ARGB_8888);
		canvas.setBitmap(glyph.bitmap);
		canvas.drawRect(0, 0, bitmapW, bitmapH, fillPaint);
		// Shifting by the negated bounds puts the top-left of the ink at the bitmap origin; a
		// bounds top of -15 puts the baseline at row 15.
		if (!blank)
			canvas.drawText(myText, 0, 1, -bearingX, -bearingY, textPaint);

		return glyph;
	}

	public TextPaint getTextPaint () {
		return textPaint;
	}

	public Canvas getCanvas () {
		return canvas;
	}

	public Paint getFillPaint () {
		return fillPaint;
	}

	public int getAscent () {
		return ascent;
	}
	
	public TextBitmapCache getTextCache() {
		return textCache;
	}
	
	/**
	 * Returns the shared buffer of at least 1024 entries, which the next call overwrites. It grows
	 * to hold the widths of longer text.
	 */
	public float[] measureWidths(String text) {
		if (text.length() > widthsBuf.length)
			widthsBuf = new float[text.length()];
		textPaint.getTextWidths(text, widthsBuf);
		return widthsBuf;
	}
}
