/*
 * Output holder: computeState writes into the two points in place and overwrites the phase and
 * angle, so one instance can be reused across many times.
 */
package rs.lib.astro;

/**
 * Sun and moon for one place and time, filled by SunMoonStateComputer.computeState().
 */
public class SunMoonState {
	public final AstroPoint sunPoint = new AstroPoint();
	public final AstroPoint moonPoint = new AstroPoint();
	/**
	 * Lit fraction of the moon disc, from 0 (new moon) to 1 (full moon).
	 */
	public double moonPhase;
	/**
	 * Direction of the moon's lit edge, in degrees from north toward east; negative while the moon grows.
	 */
	public double angle;
}
