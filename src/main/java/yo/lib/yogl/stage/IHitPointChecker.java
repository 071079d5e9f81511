/*
 * One method, returning true when the given point counts as a hit.
 */
package yo.lib.yogl.stage;

/**
 * A part that can tell whether a point in its local coordinates hits its content.
 */
public interface IHitPointChecker {
	boolean hitTestPoint(float localX, float localY);
}
