/*
 * Builds a Ford bunny car in a random color with its own tap sounds. randomise gives each of its
 * three eggs a main color and a spot color drawn from a palette.
 */
package yo.lib.yogl.town.car;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.town.street.StreetLife;

public class FordBunny extends Car {
	
	private final static int YELLOW = 0xDFC200;
	/**
	 * Palette for the egg colors, one pick per egg.
	 */
	private final static int EGG_DARK_COLORS[] = {
		0x4E9AC6, 0x5674E3, 0x9F6BA4, 0x73B56A, 0x53984F, 0xFF8468, 0xBB5752, 0xCA8FB4
	};

	
	public FordBunny (StreetLife streetLife) {
		super(streetLife, "FordBunnySymbol");
		
		setIdentityWidth(140);
		setWheelRadius(14.1f);
		addHeadlight(61, -35);
		
		setColor(RandomUtil.pickRandomInt(CarColor.CUTE));
		
		tapSoundNames = new String[] {"entertainer-01", "entertainer-02", "entertainer-03"};
	}


	@Override
	public void randomise () {
		super.randomise();
		
		// Eggs are named egg1 to egg3 inside the body part.
		for (int i = 0; i < 3; i++) {
			int segmentDarkColor = RandomUtil.pickRandomInt(EGG_DARK_COLORS);
			// A 10% chance replaces the pick with yellow.
			if (Math.random() < 0.1) segmentDarkColor = YELLOW;
			int segmentColor;
			// 10%: white egg with colored spots. Otherwise the egg takes the color and its spots
			// become light grey.
			if (Math.random() < 0.1) {
				segmentColor = 0xFFFFFF;
			} else {
				segmentColor = segmentDarkColor; segmentDarkColor = 0xEEEEEE;
			}
			
			DisplayObjectContainer body = (DisplayObjectContainer) getContainer().getChildByName("body");
			DisplayObjectContainer egg = (DisplayObjectContainer) body.getChildByName("egg" + (i + 1));
			egg.getChildByName("colorLayer").setColorLight(segmentColor);
			egg.getChildByName("spots").setColor(segmentDarkColor);
			
		}
	}
	
}
