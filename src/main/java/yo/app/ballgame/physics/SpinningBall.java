/*
 * Pairs a life-icon sprite with its rotation added per millisecond.
 */
package yo.app.ballgame.physics;

import rs.lib.display.DisplayObject2;

public class SpinningBall {
	public DisplayObject2 ball;
	public float spinSpeed = 0.001f;
}
