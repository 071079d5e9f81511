/*
 * Keeps the three built-in unit systems and the current one, which starts as metric. formatValue()
 * converts a value from the cwf system's unit for the aspect into the current system's unit
 * through UnitConverter. It then picks the number of decimals from the target unit and can append
 * the unit's symbol from Units. selectUnitSystem() switches systems and dispatches onChange.
 */
package rs.lib.unit;

import java.util.LinkedHashMap;
import java.util.Locale;

import rs.lib.event.Signal;

/**
 * The unit system the user picked, and values of the weather data (°C, m/s, hPa, m, mm: the "cwf"
 * system) converted and formatted in it.
 */
public class UnitManager {
	private static UnitManager ourInstance;

	public final Signal onChange = new Signal();

	/**
	 * A linked map, so the systems keep their insertion order: metric, imperial, cwf.
	 */
	private final LinkedHashMap<String, UnitSystem> mySystems = new LinkedHashMap<String, UnitSystem>();
	private UnitSystem myUnitSystem;

	public static UnitManager getInstance() {
		if (ourInstance == null) ourInstance = new UnitManager();
		return ourInstance;
	}

	private UnitManager() {
		// units in the order of UnitAspects.ids: temperature, wind_speed, pressure, pressureLevel, distance, rain
		add(new UnitSystem("metric", "Metric", true, "c", "mps", "hpa", "sea", "km", "mm"));
		add(new UnitSystem("imperial", "Imperial", false, "f", "mph", "inhg", "sea", "mi", "in"));
		add(new UnitSystem("cwf", "Weather data", true, "c", "mps", "hpa", "station", "m", "mm"));
		myUnitSystem = mySystems.get("metric");
	}

	private void add(UnitSystem system) {
		mySystems.put(system.getId(), system);
	}

	public UnitSystem getUnitSystem() {
		return myUnitSystem;
	}

	/**
	 * null for an unknown id.
	 */
	public UnitSystem findUnitSystem(String id) {
		return mySystems.get(id);
	}

	/**
	 * An unknown id is ignored. onChange is dispatched when the system changes.
	 */
	public void selectUnitSystem(String id) {
		UnitSystem system = mySystems.get(id);
		// Selecting the current system again does not dispatch onChange.
		if (system == null || system == myUnitSystem) return;
		myUnitSystem = system;
		onChange.dispatch(null);
	}

	/**
	 * A value of the weather data in the unit the picked system has for the aspect, e.g. ("temperature", 20)
	 * gives "68" in the imperial system; withUnit adds the unit symbol: "68 °F".
	 */
	public String formatValue(String aspect, float value, boolean withUnit) {
		String unit = myUnitSystem.getUnit(aspect);
		String dataUnit = mySystems.get("cwf").getUnit(aspect);
		float v = UnitConverter.getInstance().convert(dataUnit, unit, value);
		String text;
		// Pressure in inHg gets two decimals: 1013 hPa times 0.02952998 is 29.9139, shown as
		// 29.91.
		if ("inhg".equals(unit)) {
			text = String.format(Locale.US, "%.2f", v);
		} else if (("km".equals(unit) || "mi".equals(unit)) && Math.abs(v) < 10
				|| "mm".equals(unit) && "rain".equals(aspect) || "in".equals(unit)) {
			// && binds tighter than ||, so one decimal is used for km or mi under 10 in magnitude,
			// for mm in the rain aspect and for inches in any aspect. For example, 5000 m shows as
			// 5.0 km, while 15000 m shows as 15.
			text = String.format(Locale.US, "%.1f", v);
		} else {
			// All other values are rounded to a whole number with Math.round().
			text = Integer.toString(Math.round(v));
		}
		if (withUnit) text += " " + Units.getPostfix(unit);
		return text;
	}
}
