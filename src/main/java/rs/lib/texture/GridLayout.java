/*
 * Cuts a texture region into a 3x3 grid of nine sub-regions around a central rectangle. The
 * constructor copies the grid rectangle, divides it by the texture scale, then derives all nine
 * rectangles from the region bounds, and the getters only return what the constructor built. The
 * grid's x and y are the width of the left column and the height of the top row, its width and
 * height size the middle column and row, and whatever is left of the region forms the right column
 * and bottom row.
 */
package rs.lib.texture;

import rs.lib.display.BaseTexture;
import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;

public class GridLayout {
	private TextureRegion region;
	private TextureRegion topLeft;
	private TextureRegion topCenter;
	private TextureRegion topRight;
	private TextureRegion midLeft;
	private TextureRegion midCenter;
	private TextureRegion midRight;
	private TextureRegion bottomLeft;
	private TextureRegion bottomCenter;
	private TextureRegion bottomRight;
	private Rectangle gridRect;
	
	public GridLayout(TextureRegion region, Rectangle gridRect) {
		this.region = region;
		// A new rectangle is built here, so the scaling below does not change the gridRect the
		// caller passed in.
		this.gridRect = new Rectangle(gridRect.x, gridRect.y, gridRect.width, gridRect.height);
		// Example: with scale 2, a grid rectangle of (10, 10, 20, 20) becomes (5, 5, 10, 10)
		// before any cell is cut.
		float scale = region.getTexture().scale;
		this.gridRect.x = this.gridRect.x/scale;
		this.gridRect.y = this.gridRect.y/scale;
		this.gridRect.width = this.gridRect.width/scale;
		this.gridRect.height = this.gridRect.height/scale;
		Rectangle bounds = region.getRect();
		BaseTexture texture = region.getTexture();
		float px = bounds.x;
		float py = bounds.y;
		float width = bounds.width;
		float height = bounds.height;
		
		float gPx = this.gridRect.x;
		float gPy = this.gridRect.y;
		float gWidth = this.gridRect.width;
		float gHeight = this.gridRect.height;
		
		// Right column width and bottom row height take what the grid leaves over. Example: region
		// width 40, gPx 5 and gWidth 10 give 40 - 15 = 25.
		float strechXGridWidth = width - (gPx + gWidth);
		float stretchYGridHeight = height - (gPy + gHeight);
		Rectangle rect;
		// Columns start at px, px + gPx and px + gPx + gWidth, and rows at py, py + gPy and py +
		// gPy + gHeight. All nine cells share the same source texture.
		rect = new Rectangle(px, py, gPx, gPy);  
		topLeft = new TextureRegion(texture, rect);
		rect = new Rectangle(px + gPx, py, gWidth, gPy);
		topCenter = new TextureRegion(texture, rect);
		rect = new Rectangle(px + gPx + gWidth, py, strechXGridWidth, gPy);
		topRight = new TextureRegion(texture, rect);
		
		rect = new Rectangle(px, py + gPy, gPx, gHeight);
		midLeft = new TextureRegion(texture, rect);
		rect = new Rectangle(px + gPx, py + gPy, gWidth, gHeight);
		midCenter = new TextureRegion(texture, rect);
		rect = new Rectangle(px + gPx + gWidth, py + gPy, strechXGridWidth, gHeight);
		midRight = new TextureRegion(texture, rect);
		
		rect = new Rectangle(px, py + gPy + gHeight, gPx, stretchYGridHeight);
		bottomLeft = new TextureRegion(texture, rect);
		rect = new Rectangle(px + gPx, py + gPy + gHeight, gWidth, stretchYGridHeight);
		bottomCenter = new TextureRegion(texture, rect);
		rect = new Rectangle(px + gPx + gWidth, py + gPy + gHeight, strechXGridWidth, stretchYGridHeight);
		bottomRight = new TextureRegion(texture, rect);
	}

	public TextureRegion getBottomCenter() {
		return bottomCenter;
	}

	public TextureRegion getBottomLeft() {
		return bottomLeft;
	}

	public TextureRegion getBottomRight() {
		return bottomRight;
	}

	public TextureRegion getMidCenter() {
		return midCenter;
	}

	public TextureRegion getMidLeft() {
		return midLeft;
	}

	public TextureRegion getMidRight() {
		return midRight;
	}

	/**
	 * Returns the scaled copy built in the constructor, not the rectangle that was passed in.
	 */
	public Rectangle getGridRect() {
		return gridRect;
	}

	public TextureRegion getRegion() {
		return region;
	}

	public TextureRegion getTopCenter() {
		return topCenter;
	}

	public TextureRegion getTopLeft() {
		return topLeft;
	}

	public TextureRegion getTopRight() {
		return topRight;
	}
}
