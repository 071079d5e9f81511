/*
 * Adds a lane array to Street's x and z bounds; the array is stored as passed, not copied.
 */
package yo.lib.yogl.town.car;

import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLane;

/**
 * A street that vehicles drive along in one or two lanes; people only cross it.
 */
public class CarStreet extends Street {
	public StreetLane[] lanes;

	public CarStreet(float x1, float x2, float z1, float z2, StreetLane[] lanes) {
		super(x1, x2, z1, z2);
		this.lanes = lanes;
	}
}
