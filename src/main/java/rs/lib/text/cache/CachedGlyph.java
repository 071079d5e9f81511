/*
 * Holds one rasterized glyph or text run: its bitmap, its atlas region and its placement offsets.
 */
package rs.lib.text.cache;

import android.graphics.Bitmap;

import rs.lib.display.TextureRegion;

public class CachedGlyph {
	public Bitmap bitmap;
	public TextureRegion texture;
	public int bearingX = 0;
	public int bearingY = 0;
	public int advance = 0;
}
