/*
 * Plain mutable stop with public fields, read directly by the gradient interpolator and the color
 * lookup. It holds a 0xRRGGBB color, a position, and an alpha that the two-argument constructor
 * sets to 1.
 */
package rs.lib.color.gradient;

/**
 * One stop of a vertical color gradient; position runs from 0 (top) to 255 (bottom).
 */
public class GradientStop {
	public int color;
	public float position;
	public float alpha;

	public GradientStop(int color, float position) {
		this(color, position, 1);
	}

	public GradientStop(int color, float position, float alpha) {
		this.color = color;
		this.position = position;
		this.alpha = alpha;
	}

	public String toString() {
		return "color=0x" + Integer.toHexString(color) + ", position=" + position + ", alpha=" + alpha;
	}
}
