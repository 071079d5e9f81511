/*
 * Font family name or typeface, which takes precedence, plus pixel size; FontManager keys painters
 * by instance.
 */
package rs.lib.text.cache;

import android.graphics.Typeface;

public class FontStyle {
	public String name = null;
	public int size = 22;
	public Typeface typeface = null;
	public int index;
	
	public FontStyle(String name, int size) {
		this.name = name;
		this.size = size;
	}
}
