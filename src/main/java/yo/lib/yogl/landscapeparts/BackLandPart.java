/*
 * Builds the back land layer at distance 300 from an air-covered ground sub-part and a static
 * trees sub-part, each also given 300.
 */
package yo.lib.yogl.landscapeparts;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.AirCoveredPart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;

public class BackLandPart extends LandscapePart {

    public BackLandPart(){
        super("backLand_mc");
        myDistance = 300;
        LandscapePart p = new AirCoveredPart("ground_mc", 300 * 0.5f, 300);
        add(p);
        add(new StaticObjectPart("trees_mc", 300));
    }
}
