/*
 * Derives an air color for each sun level from the sky gradient table. A fresh
 * SunLevelToSkyGradientInterpolator supplies its key and value vectors, and for each key the color
 * of that gradient's last stop becomes one ColorInterpolator point. The keys therefore match the
 * gradient table's sun levels exactly, and any change to that table carries over here.
 */
package yo.lib.yogl.stage.sky.model;

import java.util.ArrayList;

import rs.lib.InterpolationPoint;
import rs.lib.color.ColorInterpolator;
import rs.lib.color.gradient.GradientStop;

/**
 * Returns the color of the last sky gradient stop for the given sun level
 *
 */
public class SunLevelToAirColorInterpolator extends ColorInterpolator {
	
	public SunLevelToAirColorInterpolator () {
		super(createInput());
	}
	
	private static InterpolationPoint[] createInput () {
		SunLevelToSkyGradientInterpolator gInterpolator = new SunLevelToSkyGradientInterpolator();
		ArrayList<Float> xVector = gInterpolator.getXVector();
		ArrayList<Object> yVector = gInterpolator.getYVector();
		int n = xVector.size();
		InterpolationPoint[] result = new InterpolationPoint[n];
		for (int i = 0; i < n; i++) {
			float x = xVector.get(i);
			@SuppressWarnings("unchecked")
			ArrayList<GradientStop> gradient = ((ArrayList<GradientStop>)yVector.get(i));
			// Takes the last stop, so each gradient in the table must be non-empty.
			int color = gradient.get(gradient.size() - 1).color;
			result[i] = new InterpolationPoint(x, color);
		}
		return result;
	}
}
