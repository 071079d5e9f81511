/*
 * Lays out a string as one sprite per glyph, using a font looked up by name in the stage's font
 * manager, with an optional drop shadow. Layout is lazy: getTextWidth, getTextHeight and
 * doUpdateTransform run layoutGlyphs while layoutDirty is set, and layoutGlyphs sets shadowDirty
 * so the shadow is rebuilt afterwards from the visible glyphs. findLineBreak picks each line's
 * character range, and layoutGlyphs reuses or grows the glyph pool, hides surplus sprites and then
 * shifts lines for center or right alignment. Unused sprites are hidden rather than removed.
 */
package rs.lib.display;

import java.util.Vector;
import rs.lib.text.cache.GlyphMetrics;
import rs.lib.view.box.ScaleParams;

public class TextField extends DisplayObjectContainer {
    /**
     * label names the font, start is the requested size (-1 for the font's own size), and length
     * is the alignment used when alignment is -1.
     */
    public NamedRange layout;
    /**
     * -1 defers to layout.length; 0 leaves lines left-aligned, 2 right-aligns them, and any other
     * value centers them on x = 0.
     */
    public int alignment;
    private String text;
    private DisplayObjectContainer glyphLayer;
    private DisplayObjectContainer shadowLayer;
    private Vector<DisplayObject2> glyphs;
    private boolean layoutDirty;
    /**
     * Index into glyphs of each line's first sprite. During alignment a closing entry is appended,
     * so line i covers [get(i), get(i + 1)).
     */
    private Vector<Integer> lineStarts;
    /**
     * Pen width of each line in unscaled font units.
     */
    private Vector<Float> lineWidths;
    private boolean shadowDirty;
    private Vector<DisplayObject2> shadowGlyphs;
    /**
     * scaleX and scaleY are used as the shadow's x and y offset, index as its colour and weight as
     * its alpha.
     */
    private ScaleParams shadow;
    /**
     * Reused out-parameter filled by findLineBreak.
     */
    private LineRange lineRange;
    private float textWidth;
    private float textHeight;
    /**
     * A NaN value turns off width-based wrapping in findLineBreak.
     */
    private float maxWidth;
    private int filterMode;
    /**
     * Slots 4 to 6 are the red, green and blue multipliers read by getColor and written by
     * setColor; the same array is passed to every glyph.
     */
    private float[] colorTransform = {0, 0, 0, 1, 1, 1, 1, 0};

    public String getText() {
        return text;
    }

    public void setTextWidth(float value) {
        if (textWidth == value) return;
        textWidth = value;
    }

    public float getTextWidth() {
        if (layoutDirty) {
            layoutGlyphs();
            layoutDirty = false;
        }

        return textWidth;
    }

    public void setTextHeight(float value) {
        if (textHeight == value) return;
        textHeight = value;
    }

    public float getTextHeight() {
        if (layoutDirty) {
            layoutGlyphs();
            layoutDirty = false;
        }

        return textHeight;
    }

    @Override
    public int getColor() {
        if (colorTransform == null) return 0xffffff;
        // Each multiplier is scaled to 0-255 and truncated: 1.0 gives 255 and 0.5 gives 127 (from
        // 127.5).
        int r = (int) (colorTransform[4] * 255) & 0xff;
        int g = (int) (colorTransform[5] * 255) & 0xff;
        int b = (int) (colorTransform[6] * 255) & 0xff;
        return r << 16 | g << 8 | b;
    }

    @Override
    public void setColor(int value) {
        // Writes into the existing array in place, so 0xFF8000 leaves 1.0, about 0.502 and 0.0 in
        // slots 4 to 6.
        float[] s = colorTransform;
        s[4] = ((value >>> 16) & 0xff) / 255.0f;
        s[5] = ((value >> 8) & 0xff) / 255.0f;
        s[6] = ((value) & 0xff) / 255.0f;
        setColorTransform(s);
    }

    @Override
    protected void doUpdateTransform() {
        // Glyphs are laid out before the shadow because layoutShadow copies positions and textures
        // from the visible glyphs.
        if (layoutDirty) {
            layoutGlyphs();
            layoutDirty = false;
        }

        if (shadowDirty) {
            layoutShadow();
            shadowDirty = false;
        }
    }

    /**
     * Returns false only when i is already at or past n. Otherwise it stores the next line's
     * [start, end) in range and returns true.
     */
    private boolean findLineBreak(int i, int n, TextureIndex baseFont, LineRange range) {
        char code;
        int from = i;

        // Skips leading spaces and newlines to find where the line starts.
        for (; i < n; i++) {
            code = text.charAt(i);
            if (code != ' ' && code != '\n') break;
        }

        // a tail of blanks only is still scanned from its start
        if (i >= n) i = from;

        if (i >= n) return false;

        float maxWidth = this.maxWidth;
        float currentWidth = 0;
        int lastCode = -1;
        GlyphMetrics uv;
        // Accumulates each glyph's advance, plus kerning against the previous glyph, to measure
        // the line.
        for (int j = i; j < n; j++) {
            code = text.charAt(j);
            // A newline ends the line after the last character before it that is not a blank, CR
            // or newline; for "ab \nc" from 0 the range is [0, 2). If only blanks precede the
            // newline, the scan carries on past it.
            if ('\n' == code) {
                for (int k = j; k >= i; k--) {
                    code = text.charAt(k);
                    if ('\r' == code || ' ' == code || '\n' == code) continue;

                    range.start = i;
                    range.end = k + 1;
                    return true;
                }
            }

            // Characters without metrics in this font add no width and leave lastCode unchanged.
            uv = baseFont.textures.get(code, null);
            if (uv == null) continue;

            if (lastCode != -1 && uv.kerning.get(lastCode, 0) != 0) {
                currentWidth += uv.kerning.get(lastCode);
            }

            currentWidth += uv.advance;
            // On overflow the line breaks at the last space after i and before j, and that space
            // is excluded. With glyphs 10 wide and maxWidth 35, "ab cd" overflows at j = 3 and
            // gives [0, 2). With no such space, the scan continues.
            if (!Float.isNaN(maxWidth) && currentWidth > maxWidth) {
                for (int k = j - 1; k > i; k--) {
                    if (' ' == text.charAt(k)) {
                        range.start = i;
                        range.end = k;
                        return true;
                    }
                }
            }

            lastCode = code;
        }

        // No break was found, so the line runs to the end of the text.
        range.start = i;
        range.end = n;

        return true;
    }

    private void layoutGlyphs() {
        TextureIndex baseFont = Stage.getInstance().getFontManager().getFont(layout.label);
        // If the font is missing, the previous sprites, sizes and dirty flags are left as they
        // were.
        if (baseFont == null) return;

        int length = text.length();

        lineStarts.clear();
        lineWidths.clear();

        int glyphN = glyphs.size();
        float scale;
        // Scale is requested size over the font's index; for example, 24 over 32 gives 0.75.
        if (layout.start == -1) {
            scale = 1;
        } else {
            scale = layout.start / (float) baseFont.index;
        }

        int i = 0;
        int glyphIndex = 0;
        float y = 0;
        float width = 0;
        int lineN = 0;

        // At most 100 lines are laid out; any remaining text is not shown.
        while (lineN < 100 && findLineBreak(i, length, baseFont, lineRange)) {
            lineStarts.add(glyphIndex);

            int code;
            int lastCode = -1;
            float x = 0;

            for (int j = lineRange.start; j < lineRange.end; j++) {
                code = text.charAt(j);
                GlyphMetrics uv = baseFont.textures.get(code, null);
                if (uv == null) continue;

                if (lastCode != -1 && uv.kerning.get(lastCode, 0) != 0) {
                    x += uv.kerning.get(lastCode);
                }

                // Indices past the existing pool get a new sprite added to glyphLayer, while
                // existing sprites only swap texture.
                boolean add = glyphIndex >= glyphN;
                if (add) {
                    DisplayObject2 g = new DisplayObject2(uv.texture);
                    g.filtering = filterMode;
                    glyphs.add(g);
                    glyphLayer.addChild(g);
                }

                DisplayObject2 g = glyphs.get(glyphIndex);
                if (!add) {
                    g.setTexture(uv.texture);
                }

                // The pen x and bearings are in font units and are scaled together, so kerning and
                // advance also scale.
                g.setX((uv.bearingX + x) * scale);
                g.setY((uv.bearingY + y) * scale);
                g.setScaleX(scale);
                g.setScaleY(scale);
                g.setColorTransform(colorTransform);
                g.setVisible(true);

                x += uv.advance;
                lastCode = code;
                glyphIndex++;
            }

            lineN++;

            lineWidths.add(x);
            width = Math.max(x, width);

            // Resumes one past the line end, skipping the space or character there; findLineBreak
            // then skips any further blanks or newlines.
            i = lineRange.end + 1;
            // Each line moves down by the font's count in unscaled units, so textHeight is lines
            // times count times scale.
            y += baseFont.count;
        }

        // Sprites beyond this layout are hidden so they can be reused next time.
        if (glyphN > glyphIndex) {
            for (i = glyphIndex; i < glyphN; i++) {
                glyphs.get(i).setVisible(false);
            }
        }

        textWidth = width * scale;
        textHeight = y * scale;
        shadowDirty = true;

        int alignment = this.alignment;
        if (alignment == -1) alignment = layout.length;

        // Left alignment keeps every line starting at x = 0, so the shift pass is skipped.
        if (alignment == 0) return;

        // A closing entry, so the last line also has an end index.
        lineStarts.add(glyphIndex);
        lineN = lineStarts.size() - 1;

        for (i = 0; i < lineN; i++) {
            int start = lineStarts.get(i);
            int end = lineStarts.get(i + 1);

            float currentWidth = lineWidths.get(i);
            float dx;

            // Widths are unscaled, so dx is multiplied by scale; a 100-unit line at scale 0.5
            // moves -50 when right-aligned or -25 when centered.
            if (alignment == 2) {
                // right
                dx = -currentWidth * scale;
            } else {
                // center
                dx = -currentWidth / 2 * scale;
            }

            for (int j = start; j < end; j++) {
                DisplayObject2 glyph = glyphs.get(j);
                glyph.setX(glyph.getX() + dx);
            }
        }
    }

    private void layoutShadow() {
        // With no shadow settings, every shadow sprite is hidden.
        if (shadow == null) {
            int n = shadowGlyphs.size();
            for (int i = 0; i < n; i++) {
                shadowGlyphs.get(i).setVisible(false);
            }
            return;
        }

        int n = glyphs.size();
        int i = 0;
        // Counts the leading visible glyphs; layoutGlyphs hides only the tail of the pool, so this
        // matches the glyphs just laid out.
        while (i < n && glyphs.get(i).isVisible()) {
            i++;
        }

        int m = shadowGlyphs.size();
        for (int j = 0; j < i; j++) {
            DisplayObject2 g1 = glyphs.get(j);
            TextureRegion uv = g1.getTexture();
            boolean add = j >= m;
            if (add) {
                DisplayObject2 g = new DisplayObject2(uv);
                shadowGlyphs.add(g);
                // The shadow layer is created on first need and inserted at child index 0, ahead
                // of the other children.
                if (shadowLayer == null) {
                    shadowLayer = new DisplayObjectContainer();
                    addChildAt(shadowLayer, 0);
                }
                shadowLayer.addChild(g);
            }

            DisplayObject2 g = shadowGlyphs.get(j);
            if (!add) {
                g.setTexture(uv);
            }

            // Each shadow sprite follows its glyph, offset by the shadow settings and at the same
            // scale.
            g.setX(g1.getX() + shadow.scaleX);
            g.setY(g1.getY() + shadow.scaleY);
            g.setScaleX(g1.getScaleX());
            g.setScaleY(g1.getScaleY());
            g.setColor(shadow.index);
            g.setAlpha(shadow.weight);
            g.setVisible(true);
        }

        // Shadow sprites past the visible glyph count are hidden.
        if (m > i) {
            for (int j = i; j < m; j++) {
                shadowGlyphs.get(j).setVisible(false);
            }
        }
    }

    private static class LineRange {
        public int start;
        public int end;
    }
}
