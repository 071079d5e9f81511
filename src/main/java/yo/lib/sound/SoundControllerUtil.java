/*
 * Maps sun elevation to volume factors, where NaN means the sound should stay off.
 */
package yo.lib.sound;

import rs.lib.util.MathUtil;

public class SoundControllerUtil
{
	public static float findDayVolumeFactor(float sunElevation)
	{
		if (Float.isNaN(sunElevation) || sunElevation < 0) return Float.NaN;

		// Factor 0 at the horizon rises to 1 at elevation 10.
		return MathUtil.mapRange(sunElevation, 0, 10, 0, 1);
	}

	public static float findDawnVolumeFactor(double sunElevation)
	{
		if (Double.isNaN(sunElevation)) return Float.NaN;

		if (sunElevation > 10) return Float.NaN;

		float factor;
		if (sunElevation > 0) {
			// The dawn factor peaks at 1 on the horizon; elevation 5 or -5 gives 0.5.
			factor = MathUtil.mapRange((float) sunElevation, 10, 0, 0, 1);
		} else {
			factor = MathUtil.mapRange((float) sunElevation, 0, -10, 1, 0);
		}

		return factor;
	}
}
