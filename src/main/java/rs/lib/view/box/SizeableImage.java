/*
 * Base for images sized from outside: setSize always stores both values and calls layout, while
 * setWidth and setHeight call it only when the value changes; layout must be overridden, since
 * this class throws from it.
 */
package rs.lib.view.box;

import rs.lib.display.DisplayObjectContainer;

public class SizeableImage extends DisplayObjectContainer {
	protected float width;
	protected float height;
		
	public void setSize (float w, float h) {
		this.width = w;
		this.height = h;
			
		layout();
	}
		
	protected void layout () {
		throw new RuntimeException("override SizeableImage.layout() method");
	}
		
	public void setWidth (float w) {
		if (width == w) return;
			
		width = w;
		layout();
	}
		
	public float getWidth () {
		return width;
	}
		
	public void setHeight (float h) {
		if (height == h) return;
			
		height = h;
		layout();
	}
		
	public float getHeight () {
		return height;
	}
}
