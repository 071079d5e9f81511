/*
 * Adds nothing to StaticObjectPart; MountainsPart uses it for its third layer.
 */
package yo.lib.yogl.mountains;

import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class SpecialMountainPart extends StaticObjectPart {

	public SpecialMountainPart(String name, float distance) {
		super(name, distance);
	}
}
