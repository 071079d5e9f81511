/*
 * Plain holder pairing a SparseArray of GlyphMetrics with index and count fields; no behavior.
 */
package rs.lib.display;

import android.util.SparseArray;

import rs.lib.text.cache.GlyphMetrics;

public class TextureIndex {
	public SparseArray<GlyphMetrics> textures;
	public int index;
	public int count;
}
