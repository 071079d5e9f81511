/*
 * Passes ColorInterpolator four wind-speed breakpoints, 0, 5, 10 and 20 m/s, each with a water
 * color. The interpolator finds the color between them. The points are built anew for each
 * instance.
 */
package yo.lib.yogl.effects.water;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;

/**
 * Sea water color by wind speed in m/s: deep blue in calm weather, grey-green in a storm.
 */
public class WindToWaterColorInterpolatorForSea extends ColorInterpolator {

    public WindToWaterColorInterpolatorForSea() {
        super(createInput());
    }

    private static InterpolationPoint[] createInput() {
        ArrayList<InterpolationPoint> result = new ArrayList<InterpolationPoint>();
        result.add(new InterpolationPoint(0, 0x007DA8));
        result.add(new InterpolationPoint(5, 0x0A7A9A));
        result.add(new InterpolationPoint(10, 0x347A85));
        result.add(new InterpolationPoint(20, 0x5A7F7A));
        return result.toArray(new InterpolationPoint[]{});
    }
}
