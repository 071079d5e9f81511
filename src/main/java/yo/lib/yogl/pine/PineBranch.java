/*
 * Wraps one pine display node for swaying and coloring. The body is the node's body_mc child or
 * the node itself, and snow_mc is optional.
 */
package yo.lib.yogl.pine;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

public class PineBranch {

	private DisplayObject node;
	/**
	 * Sway phase in radians, advanced by PineSwayController; it is not the rotation itself.
	 */
	public float angle = 0;
	private DisplayObject body;
	private DisplayObject snow;

	public PineBranch(DisplayObject node)  {
		this.node = node;
		if (node instanceof DisplayObjectContainer) {
			DisplayObjectContainer container = (DisplayObjectContainer)node;
			body = container.getChildByName("body_mc");
			snow = container.getChildByName("snow_mc");
		}

		if (body == null) {
			body = node;
		}
	}

	/**
	 * @param bodyColors color transform for body.
	 * @param snowColors color transform for snow.
	 */
	public void applyColors(float[] bodyColors, float[] snowColors)
	{
		ColorTransforms.apply(body, bodyColors);

		if (snow != null) {
			ColorTransforms.apply(snow, snowColors);
		}
	}

	public void setAngle(float value)
	{
		// Rotates the whole node, so the body and the snow swing together.
		node.setRotation(value);
	}

}
