/*
 * Lays out a text model's string as positioned glyph display objects, filling the glyph,
 * line-start and line-width vectors it takes from the model. layoutLines asks findLineBreak for
 * each line's range, gives every drawable character a tile, groups the line into direction runs,
 * then assigns x positions by walking those runs backward. Finally it writes the text width and
 * height back to the model and marks its shadow dirty.
 */
package rs.lib.text.cache;

import java.util.Vector;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;

public class TextLayout {

	private String text;
	private TextField model;
	private Vector<DisplayObject2> glyphs;
	private Vector<Integer> lineStarts;
	private Vector<Float> lineWidths;
	private TextField.TextRange lineRange;
	private DisplayObjectContainer container;
	private Vector<Integer> runs;
	
	TextLayout(TextField model) {
		this.model = model;
		glyphs = model.getGlyphSprites();
		lineStarts = model.getLineStarts();
		lineWidths = model.getLineWidths();
		lineRange = model.getLineRange();
		container = model.getGlyphContainer();
		runs = new Vector<Integer>();
	}
	
	/**
	 * Skips leading spaces and newlines, then sums glyph advances. At the first newline the line
	 * ends before its trailing whitespace; once past maxWidth it ends at the nearest earlier
	 * space; otherwise it runs to end. Returns false when only whitespace is left.
	 */
	private boolean findLineBreak(int start, int end, FontPainter font, TextField.TextRange range) {
		int i = start;
		char c;
		for (; i < end; i++) {
			c = text.charAt(i);
			if (c == ' ' || c == '\n') continue;
			start = i;
			break;
		}
		if (i >= end) return false;
		float maxWidth = model.getMaxWidth();
		float width = 0;
		for (i = start; i < end; i++) {
			c = text.charAt(i);
			CachedGlyph glyph = null;
			if (('\n' == c)) {
				for (int j = i; j >= start; j--) {
					c = text.charAt(j);
					if (('\r' == c) || (' ' == c) || ('\n' == c)) continue;
					range.start = start;
					range.end = j + 1;
					return true;
				}
			}
			if (isComplexScriptChar(c)) {
				int j = i + 1;
				for (; j < end; j++) {
					char c2 = text.charAt(j);
					if (!isComplexScriptChar(c2) || !Character.isLetter(c2)) {
						String str = text.substring(i, j);
						glyph = font.getTextCache().getGlyph(str);
						break;
					}
				}
				// A complex-script sequence that reaches the text end stops the measuring, and the
				// line takes the rest.
				if (j == end) break;
				i = j - 1;
			} else glyph = font.getGlyph(c);
			if (glyph == null) continue;
			width += glyph.advance;
			// A NaN max width disables wrapping; an over-wide line with no earlier space keeps
			// scanning and stays over width.
			if (!Float.isNaN(maxWidth) && width > maxWidth) {
				for (int j = i - 1; j > start; j--) {
					c = text.charAt(j);
					if (' ' == c) {
						range.start = start;
						range.end = j;
						return true;
					}
				}
			}
		}
		range.start = start;
		range.end = end;
		return true;
	}

	protected void layoutLines() {
		text = model.getText();
		FontPainter font = model.getFontManager().getFont(model.style);
		if (font == null) return;
		TextBitmapCache cache = font.getTextCache();
		int len = text.length();
		int index = 0;
		lineStarts.clear();
		lineWidths.clear();
		glyphs.clear();
		container.removeChildren();
		int gCount = glyphs.size();
		int gIndex = 0;
		float lineHeight = font.getLineHeight();
		float textHeight = 0;
		float textWidth = 0;
		Vector<Float> bearings = new Vector<Float>();
		char c;
		int lineStart = 0;
		while(findLineBreak(lineStart, len, font, lineRange)) {
			// Skips the newline or space that ended the line; after the last line this passes len,
			// and the next call returns false.
			lineStart = lineRange.end + 1;
			lineStarts.add(gIndex);
			runs.clear();
			float xPos = 0;
			if (text.substring(lineRange.start, lineRange.end) != "") {
				float w = 0;
				int runLength = 0;
				int runCharacter = 0;
				int lastCharacter = -1;
				int plastCharacter = -1;
				int runPlastCharacter = 0;
				int runLastCharacter = 0;
				index = lineRange.start;
				for (; index < lineRange.end; index++) {
					c = text.charAt(index);
					// Directionality values 1, 2, 16 and 17 are the Character right-to-left
					// classes, which give direction 1.
					int lineDirection =  ((Character.getDirectionality(c) != 1) && 
							(Character.getDirectionality(c) != 2) && 
							(Character.getDirectionality(c) != 16) && 
							(Character.getDirectionality(c) != 17)) ? 0 : 1;
					// Run kind: 1 for a left-to-right character other than '%', 0 for
					// right-to-left characters and '%', 2 for a space.
					int mod = (c != "%".charAt(0)) ? 1 : 0;
					if ((lineDirection == 0) && (mod == 1)) mod = 1; else mod = 0;
					if (c == ' ') mod = 2;
					if (w == 0) runCharacter = mod;
					if (runCharacter != mod) {
						// When a kind-1 run closes after a space run that itself followed a kind-1
						// run, the two stored runs are dropped and their lengths added, so
						// left-to-right words separated by spaces form one run.
						if (runCharacter == 1)
							if ((lastCharacter == 2) && (plastCharacter == 1)) {
								int rc = runs.size();
								runs.remove(rc - 1);
								runs.remove(rc - 2);
								runLength += runPlastCharacter + runLastCharacter;
								lastCharacter = -1;
								runLastCharacter = -1;
							}
						// a run keeps its kind in the high 16 bits and its length in the low 16 bits
						runs.add( (runCharacter << 16 | runLength));
						plastCharacter = lastCharacter;
						runPlastCharacter = runLastCharacter;
						runLastCharacter = runLength;
						lastCharacter = runCharacter;
						runLength = 0;
						runCharacter = mod;
					}
					runLength++;
					CachedGlyph glyph = null;
					// A complex-script letter and the complex-script characters after it become
					// one cached glyph, counted as one run character.
					if (isComplexScriptChar(c) && Character.isLetter(c)) {
						int i2 = index + 1;
						for (; i2 < len; i2++) {
							char c2 = text.charAt(i2);
							if (!isComplexScriptChar(c2)) break;
						}
						String str = text.substring(index, i2);
						glyph = cache.getGlyph(str);
						index = i2 - 1;
					} else glyph = font.getGlyph(c);
					// Characters without a glyph get no tile and are taken back out of the run.
					if (glyph == null) { runLength--; continue; }
					boolean newSource = false;
					if (gIndex >= gCount) newSource = true;
					if (newSource) {
						DisplayObject2 glyphTile = new DisplayObject2(glyph.texture, true);
						glyphTile.filtering = model.filtering;
						glyphs.add(glyphTile);
						container.addChild(glyphTile);
						gCount++;
					}
					DisplayObject2 tile = glyphs.get(gIndex);
					if (!newSource) {
						tile.setTexture(glyph.texture);
					} 
					// x holds the advance for now; the placement pass reads it back and replaces
					// it with the final position.
					tile.setX(glyph.advance);
					// bearings grows with gIndex across all lines, so it is indexed like glyphs.
					bearings.add((float) glyph.bearingX);
					tile.setY((int)(textHeight - glyph.bearingY));
					tile.setColorTransform(model.colorTransform);
					tile.setVisible(true);
					w += glyph.advance;
					gIndex++;
				}
				if (runLength > 0) {
					if ((runCharacter == 1) && (lastCharacter == 2) && (plastCharacter == 1)) {
						int rc = runs.size();	// remove two last
						runs.remove(rc - 1);
						runs.remove(rc - 2);
						runLength += runPlastCharacter + runLastCharacter;
					} 
					runs.add( (runCharacter << 16 | runLength));
				} 
				// Placement starts at xPos 0 from the line's last glyph and takes runs last to
				// first, so runs go right to left; a kind-1 run is read forward from its first
				// glyph, other runs backward. Two right-to-left glyphs X then Y are thus placed Y
				// at 0, then X after it.
				index = gIndex - 1;
				int rc = runs.size();
				for (int j = 0; j < rc; j++) {
					Integer r = runs.get(rc - j - 1);
					int mod = r.intValue() >> 16;
					r = r.intValue() & '\uFFFF';
					for (int i2 = 0; i2 < r.intValue(); i2++) {
						DisplayObject2 tile = glyphs.get(index - ((mod == 1) ? r.intValue() - i2 - 1 : i2));
						float advance = tile.getX();
						tile.setX(xPos + bearings.get(index - ((mod == 1) ? r.intValue() - i2 - 1 : i2)));
						xPos += advance;
					} 
					index -= r.intValue();
				}

			}
			textHeight += lineHeight;
			float lineWidth = Math.abs(xPos);
			lineWidths.add(lineWidth);
			textWidth = Math.max(lineWidth, textWidth);
		}
		model.textWidth = textWidth;
		model.textHeight = textHeight;
		model.shadowDirty = true;
		// A closing entry makes lineStarts one longer than the line count, so line k spans glyphs
		// lineStarts[k] up to lineStarts[k+1].
		lineStarts.add(gIndex);
	}

	/**
	 * True when the char code lies in one of the listed code point ranges.
	 */
	private boolean isComplexScriptChar(int charCode) {
		if ((charCode >= 1536) && (charCode <= 1791)) return true;
		if ((charCode >= 1872) && (charCode <= 1919)) return true;
		if ((charCode >= 2208) && (charCode <= 2303)) return true;
		if ((charCode >= 64336) && (charCode <= 65023)) return true;
		if ((charCode >= 65136) && (charCode <= 65279)) return true;
		if ((charCode >= 68224) && (charCode <= 68255)) return true;
		if ((charCode >= 68192) && (charCode <= 68223)) return true;
		if ((charCode >= 126464) && (charCode <= 126719)) return true;
		if ((charCode >= 64336) && (charCode <= 65023)) return true;
		return false;
	}

}
