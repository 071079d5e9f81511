/*
 * Maps an input value to a color by interpolating between two fixed points, at 0 and at 7;
 * ourInstance holds a shared instance.
 */
package yo.lib.yogl.stage.sky.model;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;

public class MoonColorInterpolator extends ColorInterpolator {

    public static MoonColorInterpolator ourInstance = new MoonColorInterpolator();

    public MoonColorInterpolator() {
        super(createInput());
    }

    private static InterpolationPoint[] createInput() {
        InterpolationPoint[] array = new InterpolationPoint[]{
                new InterpolationPoint(0, 0xFBE046),
                new InterpolationPoint(7, 0xFFFFFF),
        } ;

        return array;
    }
}
