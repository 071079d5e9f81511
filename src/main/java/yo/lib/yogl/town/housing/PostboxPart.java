/*
 * A static object at the given distance, with snowInWinter switched on.
 */
package yo.lib.yogl.town.housing;

import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

/**
 * The postbox of a yard; snow lies on it in winter.
 */
public class PostboxPart extends StaticObjectPart {
	public PostboxPart(String name, float distance) {
		super(name, distance);
		snowInWinter = true;
	}
}
