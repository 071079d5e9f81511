/*
 * Mutable flag holder filled while a Location applies changes; readers check the flags and the
 * nested weather delta.
 */
package yo.lib.model.location;

import yo.lib.model.location.weather.LocationWeatherDelta;

/**
 * Flags saying what changed in a Location in one apply(); all means everything, weather is the
 * weather's own delta or null when the weather did not change.
 */
public final class LocationDelta {
	public boolean all;
	public boolean switched;
	public boolean home;
	public boolean info;
	public boolean transientLocation;
	public LocationWeatherDelta weather;

	@Override
	public String toString() {
		// One line per set flag: all and home give two lines, and no flags give an empty string.
		String out = "";
		if (all) out += "\nall";
		if (switched) out += "\nswitched";
		if (home) out += "\nhome";
		if (info) out += "\ninfo";
		if (transientLocation) out += "\ntransientLocation";
		if (weather != null) out += "\nweather...\n" + weather;
		return out;
	}
}
