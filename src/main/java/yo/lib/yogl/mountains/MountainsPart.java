/*
 * Builds the mountain layers from the distances table, one static part per entry named
 * mountain1_mc to mountain5_mc with a matching parallax distance. The smoke layer is added last.
 */
package yo.lib.yogl.mountains;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {
	public static float[] distances = new float[]{750, 1500, 3000, 5000, 7000};

	public MountainsPart() {
		super("mountains_mc");

		// i is advanced inside the loop, so names are 1-based
		for (int i = 0; i < distances.length;) {
			float distance = distances[i];
			i++;

			String name = "mountain" + i + "_mc";
			int uindex = i;

			StaticObjectPart part;
			// The third layer, at distance 3000, is built as a SpecialMountainPart.
			if (uindex == 3) {
				part = new SpecialMountainPart(name, distance);
			}
			else {
				part = new StaticObjectPart(name, distance);
			}

			if (uindex == 3 || uindex == 4) {
				part.snowInWinter = true;
			}
			else {
				part.snowInWinter = true;
			}
			part.setParallaxDistance(distance);
			add(part);
		}

		add(new SmokePart());
	}
}
