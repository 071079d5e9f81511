/*
 * Maps a sun level to an alpha through the FloatInterpolator base: 0 at -4 and 1 at -2, with
 * values between the two points supplied by the base class.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class SunAlphaInterpolator extends FloatInterpolator {

    public SunAlphaInterpolator () {
        super(createInput());
    }

    private static InterpolationPoint[] createInput () {
        ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
        result.add(new InterpolationPoint(-4, 0));
        result.add(new InterpolationPoint(-2, 1));
        return result.toArray(new InterpolationPoint[]{});
    }
}
