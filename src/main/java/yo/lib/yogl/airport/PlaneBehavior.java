/*
 * Base for timer-driven plane scripts: keeps the driven PlanePart and exposes its actor to
 * subclasses.
 */
package yo.lib.yogl.airport;

import rs.lib.actor.Actor;
import rs.lib.script.TimerScript;

public class PlaneBehavior extends TimerScript {
	protected PlanePart plane;

	public PlaneBehavior(PlanePart plane) {
		super();
		this.plane = plane;
	}

	public PlanePart getPlane() {
		return plane;
	}

	public Actor getPlaneDob() {
		return plane.getPlaneDob();
	}

}
