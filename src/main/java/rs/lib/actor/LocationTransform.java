/*
 * Holds screen coordinates computed from an actor's logical position times its z scale; Actor
 * applies these instead of projecting when a transform is set.
 */
package rs.lib.actor;

public class LocationTransform {
	public float x;
	public float y;
	public float rotation;
	
	/**
	 * Overwrites x and y only; rotation is set by callers, and a NaN rotation is left unapplied.
	 */
	public void captureFrom(Actor actor) {
		x = actor.getX()*actor.getZScale();
		y = actor.getY()*actor.getZScale();
	}
}
