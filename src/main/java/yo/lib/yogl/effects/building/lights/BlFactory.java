/*
 * Random window color pickers for lit rooms. A caller-supplied color bypasses the random choice
 * for living and duty rooms; business colors are also darkened or lightened by a random amount.
 */
package yo.lib.yogl.effects.building.lights;

import rs.lib.color.ColorUtil;

public class BlFactory {

	public static final int[] LIVING_ROOM_COLORS = { 0xf6e0cf, 0xf3dfba, 0xe7e2d9, 0xf6bb65, 0xece4d8, 0xa1d2d5, 0xc4c0d0, 0xf7deaa,
			0xf2e0d1, 0xffcc9e, 0xf29f89, 0xebaf81, 0xea9472, 0xf5d8dd, 0xd2d1dd, 0xc5dad9, 0xfee1dc, 0xf1e9d6, 0xffe3cc, 0xffd78d,
			0xfff0ae, 0xffde90, 0xffec7d, 0xfad873, 0xfef0ad, 0xffdc99, 0xd5ebbc, 0xd4ecdd, 0x89c5dd, 0x95dedc, 0xffcf96,
			0xffcda6, };
	

	public static final int[] BUSINESS_ROOM_COLORS = { 0xeaf4c8, 0xeef3f9, 0xd9d6e7, 0xeef1fd, 0xe6dfef, 0xa6f3e8, 0xeef1de,
			0xbbeee9, 0xdceef1, 0xeaeec4, 0xddf2e5, 0xbef6ff, 0xacf3f3, 0xd7f6e9, 0xcef1d3, 0xebf5ec, 0xd4f6f5, 0xeef6db, 0xd4f4f8,
			0xe2f3f4, 0xeef5fc, 0xddf6ff, 0xe6f6ff, 0xc6d5f1, 0x61c0f0, 0xcee5f2, 0xebeef5, 0xd6f6fb, 0xcbf6ff, 0xe8e5fe, 0xb5eefc,
			0xcdf6ff, };

	public static final int[] DUTY_ROOM_COLORS = { 0x89c5dd, 0x000000 };

	public static int randomiseBusinessWindowColor() {
		// Math.random is below 1, so the index stays within 0..length - 1.
		int clrIndex = (int)Math.floor(BUSINESS_ROOM_COLORS.length * Math.random());
		int color = BUSINESS_ROOM_COLORS[clrIndex];

		// df falls in [-0.5, 0), e.g. r = 0.4 gives -0.3.
		float df = (float)(0.5 * Math.random() - 0.5);
		color = ColorUtil.adjustColor(color, df);

		return color;
	}
	
	public static int randomiseLivingWindowColor() {
		return randomiseLivingWindowColor(-1);
	}

	/**
	 * -1 means "pick at random", so 0xffffffff cannot be passed as a color; any other value is
	 * returned unchanged.
	 */
	public static int randomiseLivingWindowColor(int originalColor) {
		int clrInd;
		if (originalColor == -1) {
			clrInd = (int)Math.floor(LIVING_ROOM_COLORS.length * Math.random());
			return LIVING_ROOM_COLORS[clrInd];
		}
		clrInd = originalColor;
		return clrInd;
	}

	public static int randomiseDistantWindowColor() {
		int clrIndex = (int) Math.floor(LIVING_ROOM_COLORS.length * Math.random());
		return LIVING_ROOM_COLORS[clrIndex];
	}
	
	public static int randomiseDutyWindowColor() {
		return randomiseDutyWindowColor(-1);
	}
	
	public static int randomiseDutyWindowColor(int originalColor) {
		// Same -1 rule; the random pick always yields the first duty color.
		return originalColor == -1 ? DUTY_ROOM_COLORS[0] : originalColor;
	}
}
