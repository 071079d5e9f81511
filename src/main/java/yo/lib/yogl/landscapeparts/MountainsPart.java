/*
 * Builds the mountain layer from static sub-parts mountain1_mc, mountain2_mc and so on, one per
 * entry of mountainDistances, each using its entry as both distance and parallax distance.
 */
package yo.lib.yogl.landscapeparts;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class MountainsPart extends LandscapePart {

    /**
     * Read when each MountainsPart is constructed, so its length sets how many mountain sub-parts
     * exist.
     */
    public static float[] mountainDistances = new float[]{1000.0F, 2000.0F, 5000.0F, 7000.0F, 10000.0F};

    public MountainsPart() {
        super("mountains_mc");
        for (int i = 0; i < mountainDistances.length; i++) {
            float distance = mountainDistances[i];
            StaticObjectPart p = new StaticObjectPart("mountain" + (i + 1)+"_mc", distance);
            p.setParallaxDistance(distance);
            this.add(p);
        }
    }
}
