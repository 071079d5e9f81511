/*
 * Computes the stage's air and mist haze colors and coefficients from visibility, sun elevation
 * and overcast blending, and turns them into distance-based alpha values and ARGB cover colors.
 * onMomentModelChange recomputes the mist coefficient before the air color, because
 * computeAirColor samples the mist cover at 7000 using the current myMistK and mistColor.
 * onThunderChange likewise refreshes mistColor before the air color. Each update stores a new
 * value only when it differs and then raises the stage delta flags so dependents redraw.
 */
package yo.lib.yogl.stage.model;

import rs.lib.color.ColorUtil;
import rs.lib.color.AlphaColor;

import yo.lib.yogl.stage.sky.model.SkyModel;
import yo.lib.yogl.stage.sky.model.SunLevelToAirColorInterpolator;
import yo.lib.yogl.stage.sky.model.SunLevelToMistColor;

public final class AirModel {
	/**
	 * ln 2 / 7000, so haze from clean air reaches alpha 0.5 at a distance of 7000.
	 */
	public static float CLEAN_AIR_K = (float)-Math.log(0.5) / 7000;
	public int airColor = 0xffffff;
	public int mistColor = 0xffffff;
	private float myMistK = 0;

	private YoStageModel myModel;

	private SunLevelToAirColorInterpolator mySunLevelToAirColorInterpolator = new SunLevelToAirColorInterpolator();

	public AirModel(YoStageModel model) {
		myModel = model;
	}

	public void dispose() {

	}

	void onMomentModelChange() {
		updateMistK();
		updateAirColor();
	}

	void onThunderChange() {
		myModel.requestDelta().air = true;
		updateMistColor();
		updateAirColor();
	}

	public AlphaColor distanceAlphaColor (float distance) {
		return new AlphaColor(airColor, distanceAirAlpha(distance));
	}

	public float distanceAirAlpha (float distance) {
		// Air is never thinner than clean air; with visibility 14000 the mist k is half of
		// CLEAN_AIR_K, so CLEAN_AIR_K wins.
		float k = myMistK > CLEAN_AIR_K ? myMistK : CLEAN_AIR_K;
		return (float)(1 - Math.exp(-k * distance));
	}

	public int findDistanceMistCover (float distance) {
		// Alpha goes into the top byte over the RGB mistColor, clamped to 0..255; with myMistK =
		// ln2/1000 and distance 1000 the alpha is 127, and with myMistK 0 the result is plain
		// mistColor.
		int a = (int)(255 * (1 - Math.exp(-myMistK * distance)));
		if (a < 0) a = 0; else if (a > 255) a = 255;
		return (a << 24) + mistColor;
	}

	public int findDistanceAirCover (float distance) {
		int a = (int)(255 * (1 - Math.exp(-Math.max(CLEAN_AIR_K, myMistK) * distance)));
		if (a < 0) a = 0; else if (a > 255) a = 255;
		return (a << 24) + airColor;
	}

	public void updateMistColor () {
        int res = computeMistColor();
		// Unchanged colors return early so no delta is requested.
		if (mistColor == res) return;
		mistColor = res;
		myModel.requestDelta().light = true;
		myModel.requestDelta().air = true;
	}

	private int computeMistColor () {
		int overcastLightColor = myModel.light.getOvercastSheetLightColor();
        int overcastCloudColor = SkyModel.BOTTOM_OVERCAST_COLOR;
        // The overcast cloud bottom color is tinted by the overcast sheet light from LightModel.
        int cloudsLightColor = ColorUtil.multiply(overcastCloudColor, overcastLightColor);
        float sunLevelDeg = (float)myModel.momentModel.astro.sunMoonState.sunPoint.elevation;
        int res = SunLevelToMistColor.instance.get(sunLevelDeg);
        float opa = myModel.momentModel.weather.sky.getOvercastTransitionPhase();
        // The sun-level mist color is blended with the lit cloud color by the overcast transition
        // phase.
        res = ColorUtil.mix(res, cloudsLightColor, opa);
        return res;
	}

	public float getMistK() {
		return myMistK;
	}
	
	private void updateMistK () {
		float k = computeMistK(getAirVisibilityM());
		if (myMistK == k) return;
		myMistK = k;
		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
		delta.air = true;
	}

	public static float computeMistK (float visibility) {
		// NaN visibility means no mist: k 0 makes mist covers transparent and air alpha falls back
		// to CLEAN_AIR_K.
		if (Float.isNaN(visibility)) return 0;
		// Zero visibility is treated as 1 so the division yields a finite k; visibility 1000 gives
		// k ≈ 0.000693, i.e. mist alpha 0.5 at 1000.
		if (visibility == 0) visibility = 1;
		return (float)-Math.log(0.5) / visibility;
	}

	private void updateAirColor () {
		int res = computeAirColor();
		if (airColor == res) return;
		airColor = res;
		YoStageModelDelta delta = myModel.requestDelta();
		delta.light = true;
		delta.air = true;
	}

	private int computeAirColor () {
		int light = myModel.light.getOvercastSheetLightColor();
        int respectfulClouds = SkyModel.BOTTOM_OVERCAST_COLOR;
        int cloudsLightColor = ColorUtil.multiply(respectfulClouds, light);
        float sunLevelDeg = (float)myModel.momentModel.astro.sunMoonState.sunPoint.elevation;
		int clearAirColor = mySunLevelToAirColorInterpolator.get(sunLevelDeg);
        // The clear-sky color is overlaid with the mist cover seen at 7000, so this depends on
        // updateMistK having run first.
        float dist = 7e3f;
		int res = ColorUtil.overlayColor(clearAirColor, findDistanceMistCover(dist));
        float respectfulTransition = myModel.momentModel.weather.sky.getOvercastTransitionPhase();
        res = ColorUtil.mix(res, cloudsLightColor, respectfulTransition);
		return res;
	}

	public float getAirVisibilityM() {
		return  myModel.momentModel.weather.visibility.resolveDistance();
	}

	public AlphaColor distanceMistAlphaColor (float distance) {
		return distanceMistAlphaColor(distance, null);
	}

	/**
	 * A passed-in res is filled and returned to avoid allocation; alpha is a 0..1 float.
	 */
	public AlphaColor distanceMistAlphaColor(float distance, AlphaColor res) {
		if (res == null) res = new AlphaColor();
        float alpha = (float)(1 - Math.exp(-myMistK * distance));
        res.color = mistColor;
        res.alpha = alpha;
		return res;
	}

	/**
	 * Packs the mist alpha 0..255 into the top byte over mistColor.
	 */
	public int distanceMistCover (float distance) {
		int a = (int)(255 * (1 - Math.exp(-myMistK * distance)));
		return (a << 24) + mistColor;
	}
}
