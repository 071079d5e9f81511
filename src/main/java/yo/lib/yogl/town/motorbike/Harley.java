/*
 * Configures a motorbike with a 204-unit identity width, rider seats scaled by 0.35 of the
 * landscape vector scale, a 0.06–0.15 speed range, headlight and ground-light points, and two honk
 * sounds.
 */
package yo.lib.yogl.town.motorbike;

import rs.lib.display.Point2;

import yo.lib.yogl.town.street.StreetLife;

public class Harley extends Motorbike {
	public Harley(StreetLife streetLife) {
		super(streetLife, "HarleySymbol");
		setIdentityWidth(204);
		float vectorScale = streetLife.getLandscape().getVectorScale() * 0.35f;
		myDriverSitPoint = new Point2(-57 * vectorScale, -60 * vectorScale);
		myPassengerSitPoint = new Point2(-85 * vectorScale, -62 * vectorScale);
		setSpeedRange(0.06f, 0.15f);
		addHeadlight(48, -83);
		setGroundLightPoint(120, 40);
		
		honkSoundNames = new String[] { "harley-01", "harley-02" };
	}
}
