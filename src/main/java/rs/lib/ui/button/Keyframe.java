/*
 * Plain holder pairing a time with a target point and start and end values.
 */
package rs.lib.ui.button;

import rs.lib.display.Point2;

public class Keyframe {

	public long time;
	public Point2 target;
	public float startValue = 0;
	public float endValue = 0;
	
	public Keyframe(long time, Point2 target) {
		this.time = time;
		this.target = target;
	}
	
}
