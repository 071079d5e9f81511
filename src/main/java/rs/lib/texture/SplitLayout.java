/*
 * Splits a texture region into three strips that follow one another along one axis: a first strip
 * of beforeSize, a second of afterSize, and a third that takes whatever is left. Both sizes are
 * divided by the texture scale before use, and the axis string chooses whether the strips run left
 * to right or top to bottom. All of the work happens in the constructor, and the getters return
 * the stored results.
 */
package rs.lib.texture;

import rs.lib.display.BaseTexture;
import rs.lib.display.Rectangle;
import rs.lib.display.TextureRegion;
import rs.lib.util.CoreUtil;

public class SplitLayout {
	private TextureRegion region;
	private TextureRegion first;
	private TextureRegion second;
	private TextureRegion third;
	private float size;
	private float remainder;
	private String direction;
	public static String HORIZONTAL = "horizontal";
	public static String VERTICAL = "vertical";
	
	/**
	 * Uses the horizontal axis. fromBorder and toBorder become beforeSize and afterSize.
	 */
	public SplitLayout(TextureRegion region, float fromBorder, float toBorder) {
		this(region, fromBorder, toBorder, HORIZONTAL);
	}
	
	public SplitLayout(TextureRegion region, float beforeSize, float afterSize, String axis) {
		float scale = region.getTexture().scale;
		beforeSize = beforeSize/scale;
		afterSize = afterSize/scale;
		this.region = region;
		this.size = beforeSize;
		this.direction = axis;
		
		Rectangle bounds = region.getRect();
		float px = bounds.x;
		float py = bounds.y;
		float width = bounds.width;
		float height = bounds.height;
		
		BaseTexture texture = region.getTexture();
		// The axis is compared by value, so null is handled. If the axis matches neither constant,
		// all three regions stay null and remainder stays 0.
		if (CoreUtil.equalsNullSafe(axis, HORIZONTAL)) {
			Rectangle rect = new Rectangle(px, py, beforeSize, height); 
			first = new TextureRegion(texture, rect);
			rect = new Rectangle(px + beforeSize, py, afterSize, height);
			second = new TextureRegion(texture, rect);
			// Example: width 100 with scaled sizes 20 and 30 gives a remainder of 50, and the
			// third strip starts at px + 50.
			remainder = width - (size + afterSize);
			rect = new Rectangle(px + beforeSize + afterSize, py, remainder, height);
			third = new TextureRegion(texture, rect);
		} else if (CoreUtil.equalsNullSafe(axis, VERTICAL)) {
			Rectangle rect = new Rectangle(px, py, width, beforeSize); 
			first = new TextureRegion(texture, rect);
			rect = new Rectangle(px, py + beforeSize, width, afterSize);
			second = new TextureRegion(texture, rect);
			remainder = height - (size + afterSize);
			rect = new Rectangle(px, py + beforeSize + afterSize, width, remainder);
			third = new TextureRegion(texture, rect);
		}
	}
	
	public String getDirection () {
		return direction;
	}

	public TextureRegion getFirst() {
		return first;
	}

	/**
	 * Holds beforeSize after it has been divided by the texture scale.
	 */
	public float getSize() {
		return size;
	}

	public TextureRegion getThird() {
		return third;
	}
	
	public float getRemainder() {
		return remainder;
	}

	public TextureRegion getRegion() {
		return region;
	}

	public TextureRegion getSecond() {
		return second;
	}
}
