/*
 * Holds fixed 0xRRGGBB palettes for men: skin, hair and garments, plus separate sets for shoes,
 * headwear, umbrellas and outfit-specific pieces. Every field is public and static, so all code
 * that reads a set reads the same array.
 */
package yo.lib.yogl.town.man;

/**
 * Color sets of the men's clothes, hair and skin.
 */
public class ManColor {
	/**
	 * Base color that the SKIN_TONES entries are multiplied into; the 0xFFFFFF tone leaves this
	 * color unchanged, and each darker tone scales every channel down.
	 */
	public static final int DEFAULT_SKIN_COLOR = 0xF5CBA7;
	/**
	 * Tones multiplied into the default skin color; 0x555555 is the darkest.
	 */
	public static final int[] SKIN_TONES = new int[] { 0xFFFFFF, 0xF0D8C0, 0xC09070, 0x555555 };
	public static final int[] HAIR = new int[] { 0x2B1D14, 0x4A3020, 0x8A5A30, 0xC8A060, 0x303030, 0x9A9A9A };
	public static final int[] COAT = new int[] { 0x3A3F4A, 0x5B4636, 0x2E4A6B, 0x6B2E2E, 0x4F5B3A, 0x777777, 0x1E1E1E };
	public static final int[] PANTS = new int[] { 0x2A2D35, 0x3B3B3B, 0x4A4033, 0x2E3F5C, 0x6E6A5E };
	public static final int[] SOCKS = new int[] { 0x222222, 0xEEEEEE, 0x7A1F1F, 0x1F3F7A };
	public static final int[] SCARF = new int[] { 0xB22222, 0x2E5E9E, 0xD9A441, 0x3C7A3C, 0xEEEEEE };
	/**
	 * Shoes and headwear each get several separate sets, so the color chosen depends on which item
	 * is worn.
	 */
	public static final int[] BOW_TIE = new int[] { 0x8B0000, 0x111111, 0x1F3F7A };
	public static final int[] SNEAKERS = new int[] { 0xEEEEEE, 0x2E5E9E, 0xB22222, 0x333333 };
	public static final int[] BUSINESS_SHOES = new int[] { 0x1A1A1A, 0x3B2416, 0x5A3A22 };
	public static final int[] BASEBALL_CAP = new int[] { 0xB22222, 0x2E5E9E, 0x2E7D32, 0xEEEEEE, 0x111111 };
	public static final int[] BUSINESS_HAT = new int[] { 0x222222, 0x4A4A4A, 0x5B4636 };
	public static final int[] USHANKA = new int[] { 0x4A3A2A, 0x6B5A45, 0x2A2A2A };
	public static final int[] MILITARY = new int[] { 0x4B5320, 0x556B2F, 0x6B5E3A };
	public static final int[] UMBRELLA = new int[] { 0x111111, 0x2E4A6B, 0x7A1F1F, 0x3C5A3C };
	public static final int[] BUBBA_TSHIRT = new int[] { 0xEEEEEE, 0xD9D2B6, 0xA8C8E8 };
	public static final int[] BUBBA_STRIPES = new int[] { 0x2E5E9E, 0xB22222, 0x111111 };
	public static final int[] SUMMER_COSTUME = new int[] { 0xF2EBD9, 0xE8E0C8, 0xD8D8D8 };
}
