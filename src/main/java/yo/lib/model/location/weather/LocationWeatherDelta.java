/*
 * Mutable flag holder for a location's weather, nested in LocationDelta; toString() gives one line
 * per set flag.
 */
package yo.lib.model.location.weather;

/**
 * Flags saying which weather of a location changed in one apply().
 */
public final class LocationWeatherDelta {
	public boolean all;
	public boolean current;
	public boolean forecast;

	@Override
	public String toString() {
		String out = "";
		if (all) out += "\nall";
		if (current) out += "\ncurrent";
		if (forecast) out += "\nforecast";
		return out;
	}
}
