/*
 * Wraps a display object as a boat actor whose horizontal speed is 20 times the set speed, flipped
 * horizontally while that speed is negative.
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.display.DisplayObject;
import rs.lib.actor.Actor;

public class BoatSprite extends Actor {

	private float speed = 1;
	
	public BoatSprite(DisplayObject dob) {
		super(dob);
		name = "boat";	
	}
	
	public void setSpeed (float speed) {
		if (this.speed == speed) return;
		this.speed = speed;
		updateFlip();
	}
	
	private void updateFlip () {
		xSpeed = 20 * speed;
		setFlipX(xSpeed < 0);
	}
}
