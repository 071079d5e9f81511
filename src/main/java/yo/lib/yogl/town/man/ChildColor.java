/*
 * Holds fixed 0xRRGGBB palettes for children's coats, pants, socks and hair as public static
 * arrays that any code may read from.
 */
package yo.lib.yogl.town.man;

/**
 * Color sets of the children's clothes and hair: brighter than the adults'.
 */
public class ChildColor {
	public static final int[] COAT = new int[] { 0xE53935, 0x1E88E5, 0xFDD835, 0x43A047, 0xFB8C00, 0x8E24AA, 0xF06292 };
	public static final int[] PANTS = new int[] { 0x1565C0, 0x37474F, 0x6D4C41, 0xAD1457 };
	public static final int[] SOCKS = new int[] { 0xEEEEEE, 0xF48FB1, 0x90CAF9, 0xFFF59D };
	public static final int[] HAIR = new int[] { 0x3B2414, 0x6B4423, 0xC8A060, 0xE0C080, 0x2B1D14 };
}
