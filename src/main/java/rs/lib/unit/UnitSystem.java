/*
 * Maps each aspect id to a unit id and carries an id, a display name and a metric flag.
 * UnitManager creates the systems and reads their units through getUnit().
 */
package rs.lib.unit;

import java.util.HashMap;

/**
 * A named choice of one unit per aspect (see UnitAspects).
 */
public class UnitSystem {
	private final String myId;
	private final String myName;
	private final boolean myIsMetric;
	private final HashMap<String, String> myUnits = new HashMap<String, String>();

	/**
	 * @param units unit ids in the order of UnitAspects.ids
	 */
	UnitSystem(String id, String name, boolean metric, String... units) {
		myId = id;
		myName = name;
		myIsMetric = metric;
		// Units are paired with UnitAspects.ids by position. Fewer units leave the remaining
		// aspects with no entry, so getUnit() returns null for them, and more than six throw
		// ArrayIndexOutOfBoundsException.
		for (int i = 0; i < units.length; i++) {
			myUnits.put(UnitAspects.ids[i], units[i]);
		}
	}

	public String getId() {
		return myId;
	}

	public String getName() {
		return myName;
	}

	public String getUnit(String aspect) {
		return myUnits.get(aspect);
	}

	public boolean isMetric() {
		return myIsMetric;
	}

	/**
	 * Whether temperatures are shown without the degree sign: the symbol of the system's temperature unit has none.
	 */
	public boolean isNoDegreeSign() {
		return !Units.getPostfix(getUnit("temperature")).startsWith("°");
	}
}
