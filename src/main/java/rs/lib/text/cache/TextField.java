package rs.lib.text.cache;

import java.util.Vector;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.util.CoreUtil;
import rs.lib.util.TextUtil;
import rs.lib.view.box.ScaleParams;

public class TextField extends DisplayObjectContainer {
	
    private EventListener fontListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			markLayoutDirty();
		}
	};
    
    protected float textWidth;
    protected float textHeight;
    private float maxWidth = Float.NaN;
    private float letterSpacing = 0;
    private FontManager fontManager;
    private String text;
    private DisplayObjectContainer shadowLayer;
    protected float[] colorTransform = {0,0,0,1,1,1,1,0};
    protected int filtering = -1;
    private int state = 0;
    public FontStyle style;
    private boolean layoutDirty;
    private final DisplayObjectContainer glyphContainer;
    /** -1 takes the style's alignment; 0 is left, 2 is right, any other value centers **/
    public int alignment = -1;
    
    private final Vector<DisplayObject2> glyphSprites = new Vector<DisplayObject2>();
    private final Vector<Integer> lineStarts = new Vector<Integer>();
    private final Vector<Float> lineWidths = new Vector<Float>();
    
    private TextLayout rtlLayout;
    
    protected boolean shadowDirty = false;
    private final Vector<DisplayObject2> shadowSprites = new Vector<DisplayObject2>();
    private ScaleParams shadow = null;
	private final TextRange lineRange = new TextRange();
	private Signal changeEvent;
    
	public TextField(FontStyle style) {
		this(Stage.getInstance().getFontManager(), style);
	}

	public TextField(FontManager fontManager, FontStyle style) {
		this(fontManager, "", style);
	}

	public TextField(FontManager fontManager, String text, FontStyle style) {
		super();
		
        if(style == null)
        	throw new RuntimeException("style is null");
		
		this.fontManager = fontManager;
		myUpdateIsEnable = true;
		
		glyphContainer = new DisplayObjectContainer();
		addChild(glyphContainer);
		
		setText(text);
		setStyle(style);
		
        if(RsLocale.isRtlLocale)
        	rtlLayout = new TextLayout(this);
	}
	
	public void setText(String text) {
		if(text == null) {
			text = "";
			Logger.failWith("text is null");
		}
		
		if (CoreUtil.equalsNullSafe(this.text, text))
			return;
		
		this.text = text;
		markLayoutDirty();
	}

	public String getText() {
		return text;
	}
	
	public void setStyle(FontStyle style) {
		this.style = style;
		markLayoutDirty();
	}

	@Override
	protected void doStageAdded() {
		fontManager.changeEvent.addListener(fontListener);
	}

	@Override
	protected void doStageRemoved() {
		fontManager.changeEvent.removeListener(fontListener);
	}

	private void markLayoutDirty() {
		layoutDirty = true;
	}

	public void setTextWidth(float textWidth) {
		if (this.textWidth == textWidth)
			return;
		
		this.textWidth = textWidth;
		if (changeEvent != null)
			changeEvent.dispatch(null);
	}
	
	public float getTextWidth() {
		if (layoutDirty) {
			layout();
			layoutDirty = false;
		}
		
		return textWidth;
	}

	public void setTextHeight(float textHeight) {
		if(this.textHeight == textHeight)
			return;
		
		this.textHeight = textHeight;
		if(changeEvent != null)
			changeEvent.dispatch(null);
	}
	
	public float getTextHeight() {
		if(layoutDirty) {
			layout();
			layoutDirty = false;
		}
		
		return textHeight;
	}
	
	@Override
	public int getColor() {
		if(colorTransform == null)
			return 0xFFFFFF;
		
		float[] colors = colorTransform;
		return (((int)(255F * colors[4]) & 0xFF) << 16) 
				| (((int)(255F * colors[5]) & 0xFF) << 8) 
				 | ((int)(255F * colors[6]) & 0xFF);
	}

	public void setShadow(ScaleParams value) {
		if (CoreUtil.equalsNullSafe(value, shadow))
			return;
		
		shadow = value;
		shadowDirty = true;
	}

	@Override
	public void setColor(int color) {
		if (super.getColor() == color)
			return;
		
        super.setColor(color);
        updateColorTransform2();
	}

	private void updateColorTransform2() {
		int color = super.getColor();
		colorTransform[4] = ((color >>> 16) & 0xFF) / 255F;
		colorTransform[5] = ((color >> 8) & 0xFF) / 255F;
		colorTransform[6] = (color & 0xFF) / 255F;
		
		for (int i = 0, n = glyphSprites.size(); i < n; i++) {
			DisplayObject2 c = glyphSprites.get(i);
			if(c.isVisible()) c.setColorTransform(colorTransform);
		}
	}
	
	@Override
	protected void doUpdateTransform() {
		if (layoutDirty) {
			layout();
			layoutDirty = false;
		}
		if (shadowDirty) {
			updateShadow();
			shadowDirty = false;
		}
	}

	/** Finds the next line starting at offset; returns false when no text is left **/
	private boolean nextLineRange (int offset, int length, FontPainter font, float[] widths, TextRange lineRange) {
		for (int i = offset; i < length; i++) {
			char ch = text.charAt(i);
			if (ch != ' ' && ch != '\n') {
				offset = i;
				break;
			}
		}
		if (offset >= length || text.charAt(offset) == ' ' || text.charAt(offset) == '\n') return false;

		float maxWidth = this.maxWidth;
		float width = 0;

		for (int i = offset; i < length; i++) {
			char ch = text.charAt(i);
			char ch1 = (i + 1 < length) ? text.charAt(i + 1) : '\u0000';

			if ('\n' == ch) {
				for (int j = i; j >= offset; j--) {
					ch = text.charAt(j);
					if ('\r' != ch && ' ' != ch && '\n' != ch) {
						lineRange.start = offset;
						lineRange.end = j + 1;
						return true;
					}
				}
			}

			if(font.getGlyph(ch) == null) continue;

			width += widths[i];
			if (!Float.isNaN(maxWidth) && width > maxWidth) {
				if (TextUtil.isCjkOrHangul(ch) || TextUtil.isKana(ch)) {
					lineRange.start = offset;
					lineRange.end = i;
					if (lineRange.start == lineRange.end) lineRange.end++;
					return true;
				}
				int j = i - 1;
				while (j > offset) {
					char ch2 = text.charAt(j);
					if (' ' == ch2 || '-' == ch2 || '/' == ch2 || '.' == ch2) {
						lineRange.start = offset;
						lineRange.end = j;
						return true;
					}
					j--;
				}
			}
		}

		lineRange.start = offset;
		lineRange.end = length;
		return true;
	}
	
	private boolean isLayouting() {
		return state == 1;
	}

	
	private void layout () {
		isLayouting();
		
		if(RsLocale.isRtlLocale) {
			if(rtlLayout == null) return;
			rtlLayout.layoutLines();
			return;
		}
		
		FontPainter fontPainter = fontManager.getFont(style);
		if (fontPainter == null) return;
		
		int length = text.length();
		lineStarts.clear();
		lineWidths.clear();
		final int glyphCount = glyphSprites.size ();

		float y = 0, maxLineWidth = 0;
		int lineOffset = 0, startIndex = 0;
		
		final float lineHeight = fontPainter.getLineHeight();
		
		final float[] widths = fontPainter.measureWidths(text);

		while (nextLineRange(lineOffset, length, fontPainter, widths, lineRange)) {
			lineStarts.add(startIndex);

			float x = 0;
			for (int i = lineRange.start, n = lineRange.end; i < n; i++) {
				char ch = text.charAt(i);

				final CachedGlyph glyph = fontPainter.getGlyph(ch);
				if (glyph == null)
					continue;

				final boolean newGlyph = startIndex >= glyphCount;
				if (newGlyph) {
					DisplayObject2 cachedGlyph = new DisplayObject2(glyph.texture, true);
					cachedGlyph.filtering = this.filtering;
					glyphSprites.add(cachedGlyph);
					glyphContainer.addChild(cachedGlyph);
				}

				DisplayObject2 cachedGlyph = glyphSprites.get(startIndex);

				if (!newGlyph)
					cachedGlyph.setTexture(glyph.texture);
				cachedGlyph.setX((int)(x + glyph.bearingX));
				cachedGlyph.setY((int)(y - glyph.bearingY));
				cachedGlyph.setColorTransform(colorTransform);
				cachedGlyph.setVisible(true);
				
				x += widths[i] + letterSpacing;
				startIndex++;
			}

			y += lineHeight;
			
			float lineWidth = Math.abs(x);
			try {
				lineWidths.add (lineWidth);
			} catch(OutOfMemoryError e) {
				Logger.analyticsAssertLabeled("TextField.OutOfMemoryError", "posY=" + String.valueOf(y) + ", text=" + text);
			}
			
			if(lineWidths.size() > 1000) {
				Logger.logNonFatalDetail("LineWidths.size() is too long", "posY=" + String.valueOf(y) + ", text=" + text);
				break;
			}
			
			
			maxLineWidth = Math.max(lineWidth, maxLineWidth);
			lineOffset = lineRange.end;

			if (lineOffset < text.length() && text.charAt(lineOffset) == ' ')
				lineOffset++;
		}
		
		if (glyphCount > startIndex) {
			for (int i = startIndex; i < glyphCount; i++) {
				DisplayObject2 cachedGlyph = glyphSprites.get(i);
				cachedGlyph.setVisible(false);
			}
		}
		
		shadowDirty = true;

		int alignment = this.alignment;
		if (alignment == -1)
			alignment = style.index;

		if (alignment != 0) {
			lineStarts.add (startIndex);
			int lineCount = lineStarts.size () - 1;
			for (int i = 0; i < lineCount; i++) {
				int lineStart = lineStarts.get(i);
				int lineEnd = lineStarts.get(i + 1);
				float lineWidth = lineWidths.get(i);

				float shift = (alignment == 2 ? -lineWidth : -lineWidth / 2);

				for (int ii = lineStart; ii < lineEnd; ii++) {
					DisplayObject2 g = glyphSprites.get (ii);
					g.setX ((int)(g.getX() + shift));
				}
			}
		}
		
		if(textWidth != maxLineWidth || textHeight != y) {
			textWidth = maxLineWidth;
			textHeight = y;
			if (changeEvent != null)
				changeEvent.dispatch(null);
		}
	}
	
	private void updateShadow() {
		if(shadow == null) {
			for (int i = 0, n = shadowSprites.size(); i < n; i++) {
				shadowSprites.get(i).setVisible(false);
			}
		} else {
			int n = glyphSprites.size();
			
			int glyphCount = 0;
			for (int i = 0; i < n; i++) {
				if(glyphSprites.get(i).isVisible()) {
					glyphCount++;
				} else 
					break;
			}
			
			int spriteCount = shadowSprites.size();
			for (int i = 0; i < glyphCount; i++) {
				DisplayObject2 glyphSprite = glyphSprites.get(i);
				
				TextureRegion texture = glyphSprite.getTexture();
				
				boolean newSprite = i >= spriteCount;
				if(newSprite) {
					DisplayObject2 shadowSprite = new DisplayObject2(texture);
					shadowSprites.add(shadowSprite);
					if(shadowLayer == null) {
						shadowLayer = new DisplayObjectContainer();
						addChildAt(shadowLayer, 0);
					}
					shadowLayer.addChild(shadowSprite);
				}
				
				DisplayObject2 cachedGlyph = shadowSprites.get(i);
				if(!newSprite) cachedGlyph.setTexture(texture);
				
				cachedGlyph.setX(glyphSprite.getX() + shadow.scaleX);
				cachedGlyph.setY(glyphSprite.getY() + shadow.scaleY);
				cachedGlyph.setScaleX(glyphSprite.getScaleX());
				cachedGlyph.setScaleY(glyphSprite.getScaleY());
				cachedGlyph.setColor(shadow.index);
				cachedGlyph.setAlpha(shadow.weight);
				cachedGlyph.setVisible(true);
			}
			
			if(spriteCount > glyphCount) {
				for (int i = glyphCount; i < spriteCount; i++) {
					DisplayObject2 cachedGlyph = shadowSprites.get(i);
					cachedGlyph.setVisible(false);
				}
			}
			
		}
	}

	public void setMaxWidth(float width) {
		if(maxWidth == width)
			return;
		
		maxWidth = width;
		markLayoutDirty();
	}

	public void setLetterSpacing(float value) {
		if(letterSpacing == value)
			return;
		
		letterSpacing = value;
		markLayoutDirty();	
	}
	
	public FontManager getFontManager() {
		return fontManager;
	}

	public Vector<DisplayObject2> getGlyphSprites() {
		return glyphSprites;
	}
	
	public Vector<Integer> getLineStarts() {
		return lineStarts;
	}
	
	public Vector<Float> getLineWidths() {
		return lineWidths;
	}
	
	public TextRange getLineRange() {
		return lineRange;
	}
	
	public DisplayObjectContainer getGlyphContainer() {
		return glyphContainer;
	}
	
	protected static class TextRange {
		public int start;
		public int end;
	}

	public float getMaxWidth() {
		return maxWidth;
	}
	
	public void setFiltering(int filtering) {
		this.filtering = filtering;
	}
	
	public FontPainter getFont() {
		return fontManager.getFont(style);
	}
}
