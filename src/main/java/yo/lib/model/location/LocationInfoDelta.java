/*
 * Mutable flag holder; toString() gives one line per set flag, empty when none is set.
 */
package yo.lib.model.location;

/**
 * Flags saying what changed in a LocationInfo (or GeoLocationInfo) until its next apply().
 */
public final class LocationInfoDelta {
	public boolean all;
	public boolean landscape;
	public boolean stationInfo;

	@Override
	public String toString() {
		String out = "";
		if (all) out += "\nall";
		if (landscape) out += "\nlandscape";
		if (stationInfo) out += "\nstationInfo";
		return out;
	}
}
