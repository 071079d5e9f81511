/*
 * Packs glyph bitmaps into the atlas region named "reserved" and keeps one FontPainter per style.
 * init must run first, because packBitmap reads the region origin, width limit and base texture
 * that init sets. FontPainter.createTexture calls packBitmap and wraps the returned position in a
 * TextureRegion. When the base texture fires a reload event, the packing cursor returns to the
 * region origin and each painter drops its atlas regions, so glyphs are uploaded again on next
 * use. changeEvent then tells listeners such as text fields to lay out again.
 */
package rs.lib.text.cache;

import android.graphics.Bitmap;
import android.util.Pair;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.display.BaseTexture;
import rs.lib.display.Rectangle;
import rs.lib.display.SceneRenderer;
import rs.lib.display.TextureIndex;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.texture.TextureAtlas;

public class FontManager {
	
	private SceneRenderer renderer;
	private BaseTexture texture;
	private int posX;
	private int posY;
	private int originX;
	private int originY;
	private int widthLimit;

	private EventListener reloadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("FontManager.onTextureReload()");
			posX = originX;
			posY = originY;
			rowHeight = 0;
			
			for (FontPainter fontPainter: fontPainters.values())
				fontPainter.invalidateTextures();
			
			changeEvent.dispatch(null);
		}
	};
	public final Signal changeEvent = new Signal();
	
	private HashMap<FontStyle, FontPainter> fontPainters = new HashMap<FontStyle, FontPainter>();
	private final NameCache bitmapFonts = new NameCache();
	private int rowHeight = 0;
	
	public FontManager(SceneRenderer renderer) {
		this.renderer = renderer;
	}
	
	public void init(TextureAtlas atlas) {
		Rectangle rd = atlas.getRegionData("reserved");
		originX = (int)rd.x;
		originY = (int)rd.y;
		widthLimit = (int)rd.width;
		texture= atlas.getBaseTexture();
		posX = originX;
		posY = originY;
		rowHeight = 0;
		
		texture.listeners.addListener(reloadListener);
	}
	
	public void dispose() {
		for (FontPainter fontPainter: fontPainters.values())
			fontPainter.releaseBitmaps();
		fontPainters = null;
		
		if(texture != null) {
			texture.listeners.removeListener(reloadListener);
			texture = null;
		}
	}
	
	/**
	 * Creates the painter for a style on first request; later calls with the same FontStyle
	 * instance return that painter.
	 */
	public FontPainter getFont(FontStyle style) {
		FontPainter fontPainter = fontPainters.get(style);
		if(fontPainter == null) {
			fontPainter = new FontPainter(this, style);
			fontPainters.put(style, fontPainter);
		}
		
		return fontPainter;
	}

	/**
	 * A bitmap font by name, or null when there is none.
	 */
	public TextureIndex getFont(String name) {
		return bitmapFonts.find(name);
	}

	public BaseTexture getTexture() {
		return texture;
	}

	/**
	 * Places bitmaps in rows from left to right with a 1-pixel gap, and starts a new row below the
	 * tallest bitmap of the current one; it returns the upper-left corner used. For example, with
	 * originX 0, widthLimit 100, posX 90 and a width of 10, 90+10+1 >= 100, so the bitmap wraps to
	 * posX 0.
	 */
	public Pair<Integer, Integer> packBitmap(Bitmap bitmap) {
		int bitmapW = bitmap.getWidth();
		int bitmapH = bitmap.getHeight();
		if (posX + bitmapW + 1 >= originX + widthLimit) {
			posX = originX;
			posY = posY + rowHeight + 1;
			rowHeight = 0;
		}

		renderer.getTextureManager().uploadBitmap(texture, posX, posY, bitmap);

		Pair<Integer, Integer> pair = new Pair<Integer, Integer>(posX, posY);
		posX = posX + bitmapW + 1;
		rowHeight = Math.max(bitmapH, rowHeight);
		
		texture.markClean ();
		
		
		return pair;

	}
}
