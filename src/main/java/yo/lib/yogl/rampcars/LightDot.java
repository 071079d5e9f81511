/*
 * Small coloured quad for a ramp light, carrying its signed speed and direction.
 */
package yo.lib.yogl.rampcars;

import rs.lib.display.ColoredQuad;

public class LightDot extends ColoredQuad { 

	public float speed;
	public boolean movingRight;
	
	public LightDot(float width, float height) {
		super();
		setSize(width, height);
	}
}
