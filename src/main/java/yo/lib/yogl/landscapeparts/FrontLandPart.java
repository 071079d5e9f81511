/*
 * Builds the front land layer at distance 250 from an air-covered ground sub-part and a static
 * agava sub-part, giving the agava a nearer parallax distance of 200 than the ground.
 */
package yo.lib.yogl.landscapeparts;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.AirCoveredPart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class FrontLandPart extends LandscapePart {

    @Override
    protected void doAttach() {
    }

    public FrontLandPart() {
        super("frontLand_mc");
        myDistance = 250;
        LandscapePart p = new AirCoveredPart("ground_mc", 10, 250);
        p.setParallaxDistance(myDistance);
        add(p);

        p = new StaticObjectPart("agava_mc", 10);
        p.setParallaxDistance(200);
        add(p);
    }
}
