/*
 * Builds four hill layers, each a static object part at its distance in hillDistances, with that
 * same value as its parallax distance and snow shown in winter.
 */
package yo.lib.yogl.scenery;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class DistantHillsPart extends LandscapePart {
    public static float[] hillDistances = new float[]{3000.0F, 9000.0F, 15000.0F, 20000.0F};

    public DistantHillsPart() {
        super("distantHills_mc");

        for (int i = 0; i < hillDistances.length; ++i) {
            float distance = hillDistances[i];
            // Index i maps to "hill(i+1)_mc", so the table order sets hill1_mc as the nearest at
            // 3000.
            String linkageId = "hill" + (i + 1) + "_mc";
            StaticObjectPart obj = new StaticObjectPart(linkageId, distance);
            obj.setParallaxDistance(distance);
            obj.snowInWinter = true;
            this.add(obj);
        }

    }
}
