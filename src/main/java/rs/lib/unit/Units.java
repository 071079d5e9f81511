/*
 * A static table filled once at class load, mapping each unit id to a display name and a postfix
 * symbol; both lookups fall back to the id itself.
 */
package rs.lib.unit;

import java.util.HashMap;

/**
 * Names and symbols of the unit ids.
 */
public class Units {
	/**
	 * Each value is a pair of name and postfix, in that order.
	 */
	private static final HashMap<String, String[]> ourUnits = new HashMap<String, String[]>();

	private static void add(String id, String name, String postfix) {
		ourUnits.put(id, new String[] {name, postfix});
	}

	static {
		add("c", "Celsius", "°C");
		add("f", "Fahrenheit", "°F");
		add("mps", "m/s", "m/s");
		add("kph", "km/h", "km/h");
		add("mph", "mph", "mph");
		add("kn", "knots", "kn");
		add("hpa", "hPa", "hPa");
		// The postfixes of mmhg and inhg are mm and in, the same as those of millimetres and
		// inches.
		add("mmhg", "mm Hg", "mm");
		add("inhg", "in Hg", "in");
		// Pressure levels have an empty postfix.
		add("sea", "Sea level", "");
		add("station", "Station level", "");
		add("m", "m", "m");
		add("km", "km", "km");
		add("mi", "miles", "mi");
		add("mm", "mm", "mm");
		add("in", "inches", "in");
	}

	/**
	 * The name to show for a unit id (a key for RsLocale), the id itself if it is unknown.
	 */
	public static String getUnitName(String unitId) {
		String[] u = ourUnits.get(unitId);
		return u != null ? u[0] : unitId;
	}

	/**
	 * The symbol written after a value, e.g. "km/h".
	 */
	public static String getPostfix(String unitId) {
		String[] u = ourUnits.get(unitId);
		return u != null ? u[1] : unitId;
	}
}
