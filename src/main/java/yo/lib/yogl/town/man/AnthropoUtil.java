/*
 * Both scales share one linear ramp, from a start value at age 1 to 1 at adult age.
 */
package yo.lib.yogl.town.man;

/**
 * Body proportions of children relative to an adult: the whole body grows from about half the
 * adult height at age 1 to full height at 18, the head from 0.7 of the adult head to full size.
 */
public class AnthropoUtil {
	public static final float ADULT_AGE = 18;

	public static float getInfantScaleForAge(float age) {
		return interpolate(age, 0.5f);
	}

	public static float getInfantHeadScaleForAge(float age) {
		return interpolate(age, 0.7f);
	}

	/**
	 * An unknown age counts as adult.
	 */
	private static float interpolate(float age, float scaleAtOne) {
		if (Float.isNaN(age) || age >= ADULT_AGE) return 1;
		if (age <= 1) return scaleAtOne;
		// At age 9.5 the body scale is 0.5 + 0.5 × 8.5 / 17 = 0.75; ages up to 1 use the start
		// value.
		return scaleAtOne + (1 - scaleAtOne) * (age - 1) / (ADULT_AGE - 1);
	}
}
