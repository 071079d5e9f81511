/*
 * A lazily created singleton holding a factor and an offset per unit id. convert() maps the value
 * back to the base unit and then out to the target unit.
 */
package rs.lib.unit;

import java.util.HashMap;

/**
 * Converts values between units of one aspect; each unit is given as value = base * factor + offset,
 * the bases being °C, m/s, hPa, m and mm.
 */
public class UnitConverter {
	private static UnitConverter ourInstance;

	private final HashMap<String, float[]> myUnits = new HashMap<String, float[]>();

	public static UnitConverter getInstance() {
		if (ourInstance == null) ourInstance = new UnitConverter();
		return ourInstance;
	}

	private UnitConverter() {
		add("c", 1, 0);
		add("f", 1.8f, 32);
		add("mps", 1, 0);
		add("kph", 3.6f, 0);
		add("mph", 2.236936f, 0);
		add("kn", 1.943844f, 0);
		add("hpa", 1, 0);
		add("mmhg", 0.750062f, 0);
		add("inhg", 0.02952998f, 0);
		add("m", 1, 0);
		add("km", 0.001f, 0);
		add("mi", 1 / 1609.344f, 0);
		add("mm", 1, 0);
		add("in", 1 / 25.4f, 0);
	}

	private void add(String unit, float factor, float offset) {
		myUnits.put(unit, new float[] {factor, offset});
	}

	/**
	 * Example: convert("c", "f", 20) gives 68. Unknown units leave the value as it is.
	 */
	public float convert(String fromUnit, String toUnit, float value) {
		float[] from = myUnits.get(fromUnit);
		float[] to = myUnits.get(toUnit);
		// from == to compares the stored arrays, so converting a unit to itself returns the value
		// untouched.
		if (from == null || to == null || from == to) return value;
		// For 10 mph to kph: base = 10 / 2.236936 = 4.4704 m/s, and 4.4704 * 3.6 = 16.09.
		float base = (value - from[1]) / from[0];
		return base * to[0] + to[1];
	}
}
