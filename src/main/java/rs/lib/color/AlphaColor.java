/*
 * A plain mutable pair; the default constructor gives color 0 with alpha 0.
 */
package rs.lib.color;

/**
 * An RGB color with a separate alpha, e.g. the mist color at some height of the sky.
 */
public class AlphaColor {
	public int color;
	public float alpha;

	public AlphaColor() {
		this(0, 0);
	}

	public AlphaColor(int color, float alpha) {
		this.color = color;
		this.alpha = alpha;
	}
}
