/*
 * Maps an input value to a diameter through three fixed points, 50 at -12, 40 at 4 and 30 at 9, so
 * the diameter falls across them as the input rises; instance holds a shared copy.
 */
package yo.lib.yogl.stage.sky.model;

import rs.lib.FloatInterpolator;
import rs.lib.InterpolationPoint;

public class MoonDiameterInterpolator extends FloatInterpolator {

    public static MoonDiameterInterpolator instance = new MoonDiameterInterpolator();

    public MoonDiameterInterpolator() {
        super(createInput());
    }

    private static InterpolationPoint[] createInput() {

        InterpolationPoint[] array = new InterpolationPoint[]{
                new InterpolationPoint(-12, 50f),
                new InterpolationPoint(4, 40f),
                new InterpolationPoint(9, 30f),
        };

        return array;
    }
}
