package yo.lib.yogl.town.car;

/**
 * Body color sets of the town cars.
 */
public class CarColor {
	/**
	 * Classic small cars.
	 */
	public static final int[] BUG = new int[] { 0xC62B2B, 0x2F6FB5, 0xE8C547, 0xEEEEEE, 0x3C3C3C, 0x5C9A47, 0x9AA3AE };
	/**
	 * Toy-like cheerful colors.
	 */
	public static final int[] CUTE = new int[] { 0xFF8FAB, 0x7FD3F0, 0xB9E06F, 0xFFD166, 0xC7A4F2 };
}
