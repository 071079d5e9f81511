/*
 * Draws a texture cut into a three-by-three grid at any size. The constructor builds one display
 * object per cell from the GridLayout and records the full size and the center cell rectangle,
 * each multiplied by scale. Every size change from SizeableImage calls layout. Layout keeps the
 * corner cells at their scaled size and stretches the center column across and the middle row
 * down. It places the right column and the bottom row against the new right and bottom edges.
 */
package rs.lib.view.box;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.texture.GridLayout;

public class NinePartImage extends SizeableImage {
	private float scale;
	private float totalHeight;
	private float totalWidth;
	private DisplayObjectContainer topLeft;
	private DisplayObjectContainer topCenter;
	private DisplayObjectContainer topRight;
	private DisplayObjectContainer middleLeft;
	private DisplayObjectContainer middleCenter;
	private DisplayObjectContainer middleRight;
	private DisplayObjectContainer bottomLeft;
	private DisplayObjectContainer bottomCenter;
	private DisplayObjectContainer bottomRight;
	/**
	 * Center cell in scaled units; layout derives every offset and stretch factor from it together
	 * with totalWidth and totalHeight.
	 */
	private Rectangle centerRect;

	public NinePartImage (GridLayout layout) {
		this(layout, 1.0f);
	}
		
	public NinePartImage (GridLayout layout, float scale) {
		super();
			
		this.scale = 1;

		this.scale = scale;
		this.topLeft = new DisplayObject2(layout.getTopLeft());
		this.topCenter = new DisplayObject2(layout.getTopCenter());
		this.topRight = new DisplayObject2(layout.getTopRight());
		this.middleLeft = new DisplayObject2(layout.getMidLeft());
		this.middleCenter = new DisplayObject2(layout.getMidCenter());
		this.middleCenter.name = "middleCenter";
		this.middleRight = new DisplayObject2(layout.getMidRight());
		this.bottomLeft = new DisplayObject2(layout.getBottomLeft());
		this.bottomCenter = new DisplayObject2(layout.getBottomCenter());
		this.bottomRight = new DisplayObject2(layout.getBottomRight());
			
		// The whole region gives the unstretched size; subtracting the center cell from it later
		// yields the border thickness.
		Rectangle r = layout.getRegion().getRect();
		totalWidth = r.width * this.scale;
		totalHeight = r.height * this.scale;

		this.addChild(topLeft);
		this.addChild(topCenter);
		this.addChild(topRight);
			
		this.addChild(middleLeft);
		this.addChild(middleCenter);
		this.addChild(middleRight);
			
		this.addChild(bottomLeft);
		this.addChild(bottomCenter);
		this.addChild(bottomRight);

		r = layout.getGridRect();
		centerRect = new Rectangle(r.x * this.scale, r.y * this.scale, r.width * this.scale, r.height * this.scale);
	}
		
	@Override
	protected void layout () {
		Rectangle center = centerRect;

			
		// The middle span is whatever the borders leave: with totalWidth 30, a center 10 wide and
		// width 50, the borders take 20 and middleWidth is 30, so scaleMiddleX is 3.
		float middleWidth = width - (totalWidth - center.width);
		float middleHeight = height - (totalHeight - center.height);
			
		float scaleMiddleX = middleWidth / center.width;
		float scaleMiddleY = middleHeight / center.height;
			
		// Width of the right column: with totalWidth 30, center.x 10 and center.width 10 it is 10,
		// so the right cells sit at x = width - 10.
		float rightWidth = totalWidth - (center.x + center.width);

		topLeft.setScaleX(scale * 1);
		topLeft.setScaleY(scale * 1);
			
		topCenter.setX(center.x);
		topCenter.setScaleX(scale * scaleMiddleX);
		topCenter.setScaleY(scale * 1);
			
		topRight.setX(width - rightWidth);
		topRight.setScaleX(scale * 1);
		topRight.setScaleY(scale * 1);
			
		middleLeft.setY(center.y);
		middleLeft.setScaleX(scale * 1);
		middleLeft.setScaleY(scale * scaleMiddleY);
			
		middleCenter.setX(center.x);
		middleCenter.setY(center.y);
		middleCenter.setScaleX(scale * scaleMiddleX);
		middleCenter.setScaleY(scale * scaleMiddleY);
			
		middleRight.setX(width - rightWidth);
		middleRight.setY(center.y);
		middleRight.setScaleX(scale * 1);
		middleRight.setScaleY(scale * scaleMiddleY);
			
		// Top of the bottom row, measured back from the new height: with totalHeight 30, center.y
		// 10, center.height 10 and height 60, the bottom row is 10 high and starts at y 50.
		float bottomY = height - (totalHeight - (center.y + center.height));
			
		bottomLeft.setX(0);
		bottomLeft.setY(bottomY);
		bottomLeft.setScaleX(scale * 1);
		bottomLeft.setScaleY(scale * 1);
			
		bottomCenter.setY(bottomY);
		bottomCenter.setX(center.x);
		bottomCenter.setScaleX(scale * scaleMiddleX);
		bottomCenter.setScaleY(scale * 1);
			
		bottomRight.setX(width - rightWidth);
		bottomRight.setY(bottomY);
		bottomRight.setScaleX(scale * 1);
		bottomRight.setScaleY(scale * 1);
	}
}
