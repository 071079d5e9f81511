/*
 * Configures a scooter with a 160-unit identity width, rider seats scaled by 0.35 of the landscape
 * vector scale, a speed range, lights and four honk sounds.
 */
package yo.lib.yogl.town.motorbike;

import rs.lib.display.Point2;

import yo.lib.yogl.town.street.StreetLife;

public class Vespa extends Motorbike {
	
	private static final float ACCELERATION = 1e-4f;
	
	public Vespa(StreetLife streetLife) {
		super(streetLife, "VespaSymbol");
		float vectorScale = streetLife.getLandscape().getVectorScale();
		float scale = vectorScale * 0.35f;
		setIdentityWidth(160);
		
		setSpeedRange(0.06f, 0.15f);
		addHeadlight(42, -91);
		setGroundLightPoint(140, 50);
		
		myDriverSitPoint = new Point2(-30 * scale, -72 * scale);
		myPassengerSitPoint = new Point2(-60 * scale, -72 * scale);
		// Acceleration is scaled by the full vector scale, not by the 0.35 factor used for the
		// seats.
		myPreferredAcceleration = ACCELERATION * vectorScale;
		
		honkSoundNames = new String[] { "vespa-01", "vespa-02", "vespa-03", "vespa-04" };
	}

}
