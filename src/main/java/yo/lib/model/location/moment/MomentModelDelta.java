/*
 * Mutable flag holder the moment model fills. MomentAstro.invalidate() and MomentDay.invalidate()
 * set astro and day through requestDelta(), and toString() gives one line per set flag with the
 * location delta nested below.
 */
package yo.lib.model.location.moment;

import yo.lib.model.location.LocationDelta;

/**
 * Flags saying which parts of a MomentModel changed in one validation; location is the location's
 * delta when the location info changed, else null.
 */
public final class MomentModelDelta {
	public boolean all;
	public boolean moment;
	public boolean weather;
	public boolean astro;
	public boolean day;
	public LocationDelta location;

	@Override
	public String toString() {
		String out = "";
		if (all) out += "\nall";
		if (moment) out += "\nmoment";
		if (weather) out += "\nweather";
		if (astro) out += "\nastro";
		if (day) out += "\nday";
		if (location != null) out += "\nlocation...\n" + location;
		return out;
	}
}
