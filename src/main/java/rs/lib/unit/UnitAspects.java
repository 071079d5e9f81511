/*
 * UnitSystem maps its unit arguments to these ids by position, so their order matters.
 */
package rs.lib.unit;

/**
 * The measured quantities a unit system gives a unit for.
 */
public class UnitAspects {
	public static final String[] ids = {"temperature", "wind_speed", "pressure", "pressureLevel", "distance", "rain"};
}
