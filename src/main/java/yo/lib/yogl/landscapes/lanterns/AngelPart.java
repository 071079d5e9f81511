/*
 * A fixed object at distance 270, drawn by StaticObjectPart under the given clip name.
 */
package yo.lib.yogl.landscapes.lanterns;

import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

/**
 * The angel that takes the snow sweeper's place on its notable day, tinted at the sweeper's
 * distance.
 */
public class AngelPart extends StaticObjectPart {
	public AngelPart(String name) {
		super(name, 270);
	}
}
