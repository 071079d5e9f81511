/*
 * Stretches an image split into three pieces along one axis given by the SplitLayout direction.
 * startPart keeps its length at the start, endPart sits at offset s and is stretched to fill, and
 * middlePart keeps its length at the far end. Across that axis, all pieces scale with the
 * requested size. The constructor places the pieces in texture units, then setSize runs the first
 * layout.
 */
package rs.lib.view.box;

import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Rectangle;
import rs.lib.util.CoreUtil;
import rs.lib.texture.SplitLayout;

public class ThreePartImage extends SizeableImage {
	private float scale;
	private SplitLayout settings;
	private DisplayObjectContainer startPart;
	private DisplayObjectContainer middlePart;
	private DisplayObjectContainer endPart;
	/**
	 * Unscaled length of the stretched piece, the region length minus the start size and the
	 * remainder.
	 */
	private float middleSize;

	public ThreePartImage (SplitLayout settings) {
		this(settings, 1.0f);
	}
		
	public ThreePartImage (SplitLayout settings, float scale) {
		super();
			
		this.scale = 1;

		this.settings = settings;
		this.scale = scale;

		startPart = new DisplayObject2(settings.getFirst());
		middlePart = new DisplayObject2(settings.getThird());
		endPart = new DisplayObject2(settings.getSecond());

		addChild(startPart);
		addChild(middlePart);
		addChild(endPart);
			
		float s = settings.getSize();
		float remainder = settings.getRemainder();
		Rectangle r = settings.getRegion().getRect();
			
		if (CoreUtil.equalsNullSafe(settings.getDirection(), SplitLayout.HORIZONTAL)) {
			middleSize = r.width - s - remainder;
			middlePart.setX(middleSize + s);
			endPart.setX(s);
		} else if (CoreUtil.equalsNullSafe(settings.getDirection(), SplitLayout.VERTICAL)) {
			middleSize = r.height - s - remainder;
			middlePart.setY(middleSize + s);
			endPart.setY(s);
		}

		// settings and scale must be set before this call, because setSize runs layout, which
		// reads both; with a direction other than the two handled, middleSize stays 0 and layout
		// changes nothing.
		setSize(r.width * scale, r.height * scale);
	}
		
	@Override
	protected void layout () {
			
		Rectangle r = settings.getRegion().getRect();
			
		if (CoreUtil.equalsNullSafe(settings.getDirection(), SplitLayout.HORIZONTAL)) {
			float s = settings.getSize() * scale;
			float remainder = settings.getRemainder() * scale;
			// Across the axis, a height twice the scaled region height doubles every piece
			// vertically.
			float sizeFactor = height / (r.height * scale);
				
			startPart.setScaleX(1 * scale);
			startPart.setScaleY(sizeFactor * scale);
				
			endPart.setX(s);
			// With region width 100, size 20, remainder 20 and scale 1, middleSize is 60; for
			// width 200 this piece scales by (200 - 40) / 60, about 2.67, and middlePart starts at
			// 180.
			endPart.setScaleX(((width - s - remainder) / (middleSize * scale)) * scale);
			endPart.setScaleY(scale * sizeFactor);
				
			middlePart.setX(width - remainder);
			middlePart.setScaleX(1.0f * scale);
			middlePart.setScaleY(sizeFactor * scale);
		} else if (CoreUtil.equalsNullSafe(settings.getDirection(), SplitLayout.VERTICAL)) {
			float s = settings.getSize() * scale;
			float remainder = settings.getRemainder() * scale;
			float sizeFactor = width / (r.width * scale);
				
			startPart.setScaleX(sizeFactor * scale);
			// This piece takes the container's own scaleY times scale.
			startPart.setScaleY(getScaleY() * scale);
				
			endPart.setY(s);
			endPart.setScaleX(sizeFactor * scale);
			endPart.setScaleY(((height - s - remainder) / (middleSize * scale)) * scale);
				
			middlePart.setY(height - remainder);
			middlePart.setScaleX(sizeFactor * scale);
			middlePart.setScaleY(1 * scale);
		}
	}
}
