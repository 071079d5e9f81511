/*
 * Holds fixed 0xRRGGBB palettes for women's dresses, skirts, boots and umbrellas as public static
 * arrays shared by every reader.
 */
package yo.lib.yogl.town.man;

/**
 * Color sets of the women's clothes.
 */
public class WomanColor {
	public static final int[] DRESS = new int[] { 0x8B1E3F, 0x2E4A6B, 0x3C6E47, 0xC0392B, 0x6C3483, 0xD4A017, 0x555555, 0xF5F5DC };
	public static final int[] SKIRT = new int[] { 0x222222, 0x2E3F5C, 0x5B4636, 0x7A1F1F, 0x6E6A5E };
	public static final int[] BOOT = new int[] { 0x1A1A1A, 0x3B2416, 0x6B4A2E };
	public static final int[] UMBRELLA = new int[] { 0xC0392B, 0x8E44AD, 0x2980B9, 0xF1C40F, 0x111111, 0xE67E22 };
}
