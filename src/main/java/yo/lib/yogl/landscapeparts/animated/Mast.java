/*
 * Holds public mutable sway fields for one mast; the constructor sets only the display, and the
 * other fields start at zero.
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.display.DisplayObject;

/**
 * Sway state of one mast: its display, sway phase and step, amplitude in degrees and rest y.
 */
public class Mast {
	public DisplayObject display;
	public float angle;
	public float speed;
	public float amplitude;
	public float baseY;

	public Mast(DisplayObject display) {
		this.display = display;
	}
}
