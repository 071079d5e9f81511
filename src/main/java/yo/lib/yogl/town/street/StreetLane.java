/*
 * Describes one lane as a depth band from z1 to z2 with a direction code; street and pois start
 * null and are assigned after construction.
 */
package yo.lib.yogl.town.street;

import java.util.List;

/**
 * One lane of a car street: its depth range and the direction vehicles drive in it (1 left,
 * 2 right); street is set by StreetLife.initMap. pois are the stops cars may head for, null if
 * none.
 */
public class StreetLane {
	public float z1;
	public float z2;
	public int direction;
	public Street street;
	public List<StreetLocation> pois;

	public StreetLane(float z1, float z2, int direction) {
		this.z1 = z1;
		this.z2 = z2;
		this.direction = direction;
	}
}
