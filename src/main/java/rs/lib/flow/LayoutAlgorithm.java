package rs.lib.flow;

import java.util.ArrayList;

import rs.lib.display.DisplayObject;

/**
 * Items are passed in order; the result object may be reused by the caller or left null to get a
 * new one.
 */
public interface LayoutAlgorithm {
	/**
	 * Arranges items inside specified bounds according to layout algorithm.
	 */
	ArrangeResult arrange (ArrayList<DisplayObject> items, LayoutBounds bounds, ArrangeResult result);
}
