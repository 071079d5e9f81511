/*
 * Every transform here is six floats in rows [a b c / d e f], mapping (x, y) to (a x + b y + c, d
 * x + e y + f). Point and rectangle conversions read the object's world transform, while
 * computeBounds walks the children with transforms built by localTransform. The setters dispatch
 * on type and fall back to scaling by computeBounds. The getters go through ownSize, which also
 * handles text fields and treats a box with a NaN width as sized by its content. boundsOf is the
 * shared step that turns a transformed rectangle into an axis-aligned box.
 */
package rs.lib.view.box;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.text.cache.TextField;
import rs.lib.ui.button.Control;

/**
 * Geometry helpers for display objects: mapping points and rectangles between an object and the
 * stage, measuring content bounds, and sizing. Objects with a size of their own (controls, boxes,
 * sizeable images, sprites) are sized directly; any other object is scaled to the wanted size,
 * and its size is that of its content bounds as seen by its parent.
 */
public class ActorSizer {

	public static Point2 localToGlobal(DisplayObject dob, Point2 p) {
		// Allocates a new result; the three-argument form lets a caller reuse a Point2.
		return localToGlobal(dob, p, new Point2());
	}

	public static Point2 localToGlobal(DisplayObject dob, Point2 p, Point2 out) {
		float[] m = dob.getWorldTransform();
		float x = p.x;
		float y = p.y;
		// With m = [2 0 10 / 0 2 20], the point (3, 4) maps to (16, 28).
		out.x = m[0] * x + m[1] * y + m[2];
		out.y = m[3] * x + m[4] * y + m[5];
		return out;
	}

	public static Point2 globalToLocal(DisplayObject dob, Point2 p) {
		return globalToLocal(dob, p, new Point2());
	}

	public static Point2 globalToLocal(DisplayObject dob, Point2 p, Point2 out) {
		float[] m = dob.getWorldTransform();
		// Inverts the 2x2 part; a zero determinant, as with a zero scale, gives infinite or NaN
		// coordinates.
		float det = m[0] * m[4] - m[1] * m[3];
		// The translation comes off first: with the matrix above, (16, 28) becomes (6, 8), and
		// dividing by det 4 gives back (3, 4).
		float x = p.x - m[2];
		float y = p.y - m[5];
		out.x = (m[4] * x - m[1] * y) / det;
		out.y = (m[0] * y - m[3] * x) / det;
		return out;
	}

	/**
	 * The stage-space bounding box of a rectangle given in the object's space.
	 */
	public static Rectangle localToGlobal(DisplayObject dob, Rectangle r, Rectangle out) {
		float[] m = dob.getWorldTransform();
		// Only the corners are boxed, so rotation or skew makes the result larger than the
		// rectangle itself.
		boundsOf(m[0], m[1], m[2], m[3], m[4], m[5], r.x, r.y, r.width, r.height, out);
		return out;
	}

	/**
	 * The bounding box, in the object's space, of a rectangle given in stage space.
	 */
	public static Rectangle globalToLocal(DisplayObject dob, Rectangle r, Rectangle out) {
		float[] m = dob.getWorldTransform();
		float det = m[0] * m[4] - m[1] * m[3];
		// These are the entries of the inverse matrix: the adjugate divided by det; c and f are
		// minus the inverse applied to the translation.
		float a = m[4] / det, b = -m[1] / det, d = -m[3] / det, e = m[0] / det;
		float c = -(a * m[2] + b * m[5]);
		float f = -(d * m[2] + e * m[5]);
		boundsOf(a, b, c, d, e, f, r.x, r.y, r.width, r.height, out);
		return out;
	}

	/**
	 * The object's scale on the stage applied to a length.
	 */
	public static float scaleToStage(DisplayObject dob, float value) {
		float[] m = dob.getWorldTransform();
		// This is the length of the transformed x axis, so rotation leaves it unchanged: scale 2
		// turned 90 degrees gives m[0] 0, m[3] 2 and factor 2. The vertical scale is not used.
		return value * (float) Math.sqrt(m[0] * m[0] + m[3] * m[3]);
	}

	/**
	 * Whether dob is part of the container's subtree, the container included.
	 */
	public static boolean isPartOf(DisplayObject container, DisplayObject dob) {
		// Walks the parent links upwards; a null dob, or a chain that ends without meeting the
		// container, gives false.
		while (dob != null) {
			if (dob == container) return true;
			dob = dob.parent;
		}
		return false;
	}

	public static DisplayObject findByPath(DisplayObjectContainer container, String path) {
		DisplayObject dob = container;
		// Each slash-separated name is looked up among the current object's children, so "a/b"
		// means child b of child a; a step that is not a container, or a missing name, gives null.
		for (String name : path.split("/")) {
			if (!(dob instanceof DisplayObjectContainer)) return null;
			dob = ((DisplayObjectContainer) dob).getChildByName(name);
			if (dob == null) return null;
		}
		return dob;
	}

	public static void addOrRemove(DisplayObjectContainer container, DisplayObject child, boolean add) {
		// -1 makes the four-argument form append the child.
		addOrRemove(container, child, add, -1);
	}

	/**
	 * Adds the child at index, or last for -1, when add is true, and takes it out otherwise.
	 */
	public static void addOrRemove(DisplayObjectContainer container, DisplayObject child, boolean add, int index) {
		if (child == null) return;
		// Only a direct child counts as contained; a child held by another container is treated as
		// absent.
		boolean contains = child.parent == container;
		// Nothing is done when the wanted state already holds, so a child that is already added is
		// not moved to index.
		if (add == contains) return;
		if (!add) {
			container.removeChild(child);
		} else if (index < 0 || index > container.children.size()) {
			container.addChild(child);
		} else {
			container.addChildAt(child, index);
		}
	}

	public static void setBounds(DisplayObject dob, float x, float y, float width, float height) {
		dob.setX(x);
		dob.setY(y);
		setSize(dob, width, height);
	}

	public static void setSize(DisplayObject dob, float width, float height) {
		// Type order matters: an object that is both a Control and another sized type takes the
		// Control path.
		if (dob instanceof Control) {
			((Control) dob).setSize(width, height);
		} else if (dob instanceof RsBox) {
			((RsBox) dob).setSize(width, height);
		} else if (dob instanceof SizeableImage) {
			((SizeableImage) dob).setSize(width, height);
		} else if (dob instanceof DisplayObject2) {
			((DisplayObject2) dob).setSize(width, height);
		} else {
			// Any other object is scaled to fit, one axis at a time, from its unscaled content
			// bounds.
			setWidth(dob, width);
			setHeight(dob, height);
		}
	}

	public static void setWidth(DisplayObject dob, float width) {
		if (dob instanceof Control) {
			((Control) dob).setWidth(width);
		} else if (dob instanceof RsBox) {
			((RsBox) dob).setWidth(width);
		} else if (dob instanceof SizeableImage) {
			((SizeableImage) dob).setWidth(width);
		} else if (dob instanceof DisplayObject2) {
			((DisplayObject2) dob).setWidth(width);
		} else {
			// computeBounds measures in the object's own space, so the current scale does not
			// distort it: content 50 wide and width 100 give scaleX 2.
			Rectangle b = computeBounds(dob);
			// Empty content keeps the old scale instead of dividing by zero.
			if (b.width != 0) dob.setScaleX(width / b.width);
		}
	}

	public static void setHeight(DisplayObject dob, float height) {
		if (dob instanceof Control) {
			((Control) dob).setHeight(height);
		} else if (dob instanceof RsBox) {
			((RsBox) dob).setHeight(height);
		} else if (dob instanceof SizeableImage) {
			((SizeableImage) dob).setHeight(height);
		} else if (dob instanceof DisplayObject2) {
			((DisplayObject2) dob).setHeight(height);
		} else {
			Rectangle b = computeBounds(dob);
			if (b.height != 0) dob.setScaleY(height / b.height);
		}
	}

	/**
	 * Width as seen by the parent: own or content width times the horizontal scale.
	 */
	public static float getWidth(DisplayObject dob) {
		// abs keeps mirrored objects positive; rotation is not taken into account.
		return localWidth(dob) * Math.abs(dob.getScaleX());
	}

	public static float getHeight(DisplayObject dob) {
		return localHeight(dob) * Math.abs(dob.getScaleY());
	}

	/**
	 * Writes the width and height as seen by the parent into out.
	 */
	public static Point2 measure(DisplayObject dob, Point2 out) {
		out.x = getWidth(dob);
		out.y = getHeight(dob);
		return out;
	}

	/**
	 * Bounding box of the object's content in its own space: its own area for objects with a size,
	 * the union of the children's boxes otherwise. Empty containers give a zero rectangle.
	 */
	public static Rectangle computeBounds(DisplayObject dob) {
		Rectangle out = new Rectangle();
		// Sized objects report their own area at the origin, and their children are not looked at.
		if (ownSize(dob, out)) return out;
		if (!(dob instanceof DisplayObjectContainer)) return out;
		DisplayObjectContainer container = (DisplayObjectContainer) dob;
		boolean first = true;
		Rectangle r = new Rectangle();
		for (int i = 0; i < container.children.size(); i++) {
			DisplayObject child = container.children.get(i);
			// Hidden children add nothing to the box.
			if (!child.isVisible()) continue;
			Rectangle b = computeBounds(child);
			// The child's box is carried into this object's space through the child's local
			// transform, not its world transform.
			float[] m = localTransform(child);
			boundsOf(m[0], m[1], m[2], m[3], m[4], m[5], b.x, b.y, b.width, b.height, r);
			// The first visible child seeds the union, so the origin is not included by default;
			// boxes (0,0,10,10) and (20,5,10,10) give (0,0,30,15).
			if (first) {
				out.copyFrom(r);
				first = false;
				continue;
			}
			// Right and bottom are taken before x and y change, because both depend on them.
			float x1 = Math.max(out.getRight(), r.getRight());
			float y1 = Math.max(out.getBottom(), r.getBottom());
			out.x = Math.min(out.x, r.x);
			out.y = Math.min(out.y, r.y);
			out.width = x1 - out.x;
			out.height = y1 - out.y;
		}
		return out;
	}

	private static float localWidth(DisplayObject dob) {
		Rectangle r = new Rectangle();
		if (ownSize(dob, r)) return r.width;
		return computeBounds(dob).width;
	}

	private static float localHeight(DisplayObject dob) {
		Rectangle r = new Rectangle();
		if (ownSize(dob, r)) return r.height;
		return computeBounds(dob).height;
	}

	private static boolean ownSize(DisplayObject dob, Rectangle out) {
		float w, h;
		if (dob instanceof Control) {
			w = ((Control) dob).getWidth();
			h = ((Control) dob).getHeight();
		} else if (dob instanceof RsBox && !Float.isNaN(((RsBox) dob).getWidth())) {
			w = ((RsBox) dob).getWidth();
			h = ((RsBox) dob).getHeight();
		} else if (dob instanceof SizeableImage) {
			w = ((SizeableImage) dob).getWidth();
			h = ((SizeableImage) dob).getHeight();
		} else if (dob instanceof DisplayObject2) {
			w = ((DisplayObject2) dob).getWidth();
			h = ((DisplayObject2) dob).getHeight();
		} else if (dob instanceof TextField) {
			// Text fields report the size of their laid-out text.
			w = ((TextField) dob).getTextWidth();
			h = ((TextField) dob).getTextHeight();
		} else {
			// Unsized objects leave out untouched, and callers fall back to content bounds.
			return false;
		}
		out.setRect(0, 0, w, h);
		return true;
	}

	/**
	 * The object's transform within its parent, rows [a b c / d e f], as the display tree builds
	 * it: custom transform, or position, scale, rotation and pivot.
	 */
	private static float[] localTransform(DisplayObject dob) {
		float[] custom = dob.getCustomTransform();
		// A custom transform replaces position, scale, rotation and pivot entirely.
		if (custom != null) return custom;
		float r = dob.getRotation();
		// Rotation is in radians; at zero the trig calls are skipped and the matrix stays exact.
		float sr = r == 0 ? 0 : (float) Math.sin(r);
		float cr = r == 0 ? 1 : (float) Math.cos(r);
		float a = cr * dob.getScaleX();
		float b = -sr * dob.getScaleY();
		float d = sr * dob.getScaleX();
		float e = cr * dob.getScaleY();
		// c and f place the pivot point at (x, y): a px + b py + c equals x.
		float c = dob.getX() - a * dob.getPivotX() - b * dob.getPivotY();
		float f = dob.getY() - e * dob.getPivotY() - d * dob.getPivotX();
		return new float[]{a, b, c, d, e, f};
	}

	private static void boundsOf(float a, float b, float c, float d, float e, float f,
								 float x, float y, float w, float h, Rectangle out) {
		// All four corners are transformed because rotation or a negative scale can make any of
		// them the extreme; a 90 degree turn (a 0, b -1, d 1, e 0) takes (0,0,10,5) to
		// (-5,0,5,10).
		float x0 = a * x + b * y + c;
		float y0 = d * x + e * y + f;
		float x1 = a * (x + w) + b * y + c;
		float y1 = d * (x + w) + e * y + f;
		float x2 = a * x + b * (y + h) + c;
		float y2 = d * x + e * (y + h) + f;
		float x3 = a * (x + w) + b * (y + h) + c;
		float y3 = d * (x + w) + e * (y + h) + f;
		float minX = Math.min(Math.min(x0, x1), Math.min(x2, x3));
		float minY = Math.min(Math.min(y0, y1), Math.min(y2, y3));
		out.x = minX;
		out.y = minY;
		out.width = Math.max(Math.max(x0, x1), Math.max(x2, x3)) - minX;
		out.height = Math.max(Math.max(y0, y1), Math.max(y2, y3)) - minY;
	}
}
