/*
 * Holds an atlas region with bearings, an advance and an int-to-int kerning table.
 */
package rs.lib.text.cache;

import android.util.SparseIntArray;

import rs.lib.display.TextureRegion;

public class GlyphMetrics  {
	public TextureRegion texture;
	public int bearingX;
	public int bearingY;
	public int advance;
	public SparseIntArray kerning;

}
