/*
 * One shared static array of honk names for cute cars.
 */
package yo.lib.yogl.town.car;

/**
 * Honk sound sets of the town cars (names under "yolib/").
 */
public class CarSound {
	public static final String[] CUTE = new String[] { "honk-cute-01", "honk-cute-02" };
}
