/*
 * A car body built from RoverSymbol with identity width 160 and one headlight.
 */
package yo.lib.yogl.town.car;

import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.street.StreetLife;

/**
 * The plain town car; a random classic color when none is chosen.
 */
public class Rover extends Car {

	public Rover(StreetLife streetLife) {
		super(streetLife, "RoverSymbol");

		setIdentityWidth(160);
		addHeadlight(75, -30);
	}

	@Override
	protected void doInitVehicle() {
		super.doInitVehicle();
		// -1 means no color was set; the pick happens after base initialisation.
		if (myColor == -1) setColor(RandomUtil.pickRandomInt(CarColor.BUG));
	}
}
