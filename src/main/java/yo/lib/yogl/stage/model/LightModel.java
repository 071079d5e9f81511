/*
 * Derives the stage's sun, moon, ambient and overcast-sheet light colors from sun and moon
 * elevation, cloud cover, precipitation and thunderstorms. onMomentModelChange rebuilds the
 * ambient color: the sunlight color, replaced by moonlight under clear or fair sky when brighter,
 * then blended toward an overcast color by the overcast transition phase. The overcast sheet color
 * is cached behind myValidOvercastSheetLight; invalidateOvercastSheetLight or onThunderChange
 * clear it and the next getOvercastSheetLightColor call rebuilds it. Changes raise the light flag
 * on the stage delta.
 */
package yo.lib.yogl.stage.model;

import rs.lib.Logger;
import rs.lib.astro.SunMoonState;
import rs.lib.color.ColorUtil;
import rs.lib.color.Hsl;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.yogl.stage.model.light.CloudLightForCleanSkyInterpolator;
import yo.lib.yogl.stage.model.light.MoonLightInterpolator;
import yo.lib.yogl.stage.model.light.OvercastSheetBrightnessInterpolator;
import yo.lib.yogl.stage.model.light.SunlightColorInterpolator;

public final class LightModel {
	
	private int mySunLightColor = 0xffffff;
	private int myMoonLightColor = 0xffffff;
	private int myAmbientLightColor = 0xffffff;
	private int myOvercastSheetLightColor = 0xffffff;
	
	/**
	 * Starts false, so the first read of the sheet color computes it.
	 */
	private boolean myValidOvercastSheetLight;
	private YoStageModel myModel;
	private SunlightColorInterpolator mySunlightColorInterpolator = new SunlightColorInterpolator();
	private MoonLightInterpolator myMoonLightInterpolator = new MoonLightInterpolator();
	private CloudLightForCleanSkyInterpolator myCloudLightForCleanSkyInterpolator = new CloudLightForCleanSkyInterpolator();
	private OvercastSheetBrightnessInterpolator myOvercastSheetBrightnessInterpolator = new OvercastSheetBrightnessInterpolator();
	private MomentWeather myWeather;
	private Hsl myTempHsl = new Hsl();
	private Hsl myTempHsl2 = new Hsl();

	public static final String MATERIAL_LIGHT = "light";
	public static final String MATERIAL_GROUND = "ground";
	public static final String MATERIAL_AIR_SNOW = "air_snow";
	public static final String MATERIAL_SNOW = "snow";
	public static float DEFAULT_SNOW_REFLECTION_RATIO = 1.5f;
	public static float DEFAULT_AIR_SNOW_REFLECTION_RATIO = 3.5f;
	public static float DESKTOP_DEFAULT_AIR_SNOW_REFLECTION_RATIO = 4.5f;
	public static float AIR_SNOW_REFLECTION_RATIO = 2.5f;
	public static int THUNDERSTORM_LIGHT_COLOR = 0x888888;
	public static int NORMAL_OVERCAST_LIGHT_COLOR = 0xe8e8ff;
	public static int NORMAL_OVERCAST_SHEET_LIGHT_COLOR = 0xffffff;
	
	public LightModel(YoStageModel stageModel) {
		myModel = stageModel;
		myWeather = myModel.momentModel.weather;
	}
	
	public void dispose() {
		
	}

	void onMomentModelChange() {
		SunMoonState state = myModel.getAstro().sunMoonState;
		// Missing sun or moon points abort the update, leaving the ambient color and delta
		// untouched.
		if (state.sunPoint == null) {
			Logger.logSevere("LightModel, myModel.astro.sunPoint missing");
			return;
		}
		if (state.moonPoint == null) {
			Logger.logSevere("LightModel, moonPosition missing");
			return;
		}
		{
			double v = state.sunPoint.elevation;
			mySunLightColor = mySunlightColorInterpolator.get((float)v);
		}
		double moonLevel = state.moonPoint.elevation;
		myMoonLightColor = myMoonLightInterpolator.get((float)moonLevel);

		int color = mySunLightColor;
		String clouds = myWeather.sky.clouds.getValue();
		// Moonlight only replaces sunlight when the moon is above the horizon and clouds equal
		// "clear" or "fair"; a null cloud value matches neither.
		if (moonLevel > 0 && (CoreUtil.equalsNullSafe(clouds, "clear") || CoreUtil.equalsNullSafe(clouds, "fair"))) {
			float mainL = ColorUtil.luminance(mySunLightColor);
			float moonL = ColorUtil.luminance(myMoonLightColor);
			if (moonL > mainL) {
				color = myMoonLightColor;
			}
		}

        float blendOv = myWeather.sky.getOvercastTransitionPhase();
        
        // A phase of 0 skips computing the overcast color entirely.
        if (blendOv != 0) {
			int overcastColor = computeOvercastLightColor();
			color = ColorUtil.mix(color, overcastColor, blendOv);
        }

		// The light delta is requested only when the ambient color really changes.
		if (myAmbientLightColor == color) return;
		myAmbientLightColor = color;
		myModel.requestDelta().light = true;
	}

	public void invalidateOvercastSheetLight () {
		myValidOvercastSheetLight = false;
	}

	void onThunderChange() {
		// Lightning flashes alter the sheet color, so the cache is dropped and a light update
		// requested.
		myValidOvercastSheetLight = false;
		myModel.requestDelta().light = true;
	}

    private int computeOvercastLightColor() {
        int overcastLightColor = NORMAL_OVERCAST_LIGHT_COLOR;
        float brightness = ColorUtil.luminance(mySunLightColor);
        // Brightness comes from the sunlight luminance, adjusted for precipitation, and is applied
        // to the thunderstorm gray or the normal overcast tint.
        return ColorUtil.applyBrightness(myModel.getWeather().sky.thunderstorm.have() ?
				THUNDERSTORM_LIGHT_COLOR :
				overcastLightColor,
				adjustBrightnessWithPrecipitation(brightness)
                );
    }

    public int getCloudsLightColor() {
		// Overcast skies use a fixed cloud base tinted by the sheet light; otherwise the cloud
		// light follows sun elevation.
		if (myWeather.sky.isOvercast()) {
			int res;
			if (myModel.getWeather().sky.thunderstorm.have()) {
				res = 0xa3b9cc;
			} else {
				res = 0xbcd5eb;
			}
			int overcastSheetLightColor = getOvercastSheetLightColor();
			return ColorUtil.multiply(res, overcastSheetLightColor);
		}

		float sunLevelDeg = (float)myModel.getAstro().sunMoonState.sunPoint.elevation;
        return myCloudLightForCleanSkyInterpolator.get(sunLevelDeg);
    }
    
	public int getOvercastSheetLightColor() {
		if (myValidOvercastSheetLight) return myOvercastSheetLightColor;
		// The flag is set before computing, so later reads return the cached color until
		// invalidated.
		myValidOvercastSheetLight = true;
		
        double sunLevel = myModel.getAstro().sunMoonState.sunPoint.elevation;
        float brightness = (Float) myOvercastSheetBrightnessInterpolator.get((float)sunLevel);
        brightness = adjustBrightnessWithPrecipitation(brightness);
        int color = NORMAL_OVERCAST_SHEET_LIGHT_COLOR;
		
        if (myModel.getWeather().sky.thunderstorm.have()) {
			// With the sun above 3 degrees in a thunderstorm, brightness is capped at 0.6.
			if (sunLevel > 3) {
				brightness = Math.min(0.6f, brightness);
			}
			color = ColorUtil.applyBrightness(color, brightness);
			
        	ThunderModel thunder = myModel.thunder;
        	if (thunder.isFlash()) {
        		// During a flash the color moves toward white by the cover alpha plus 0.5, capped
        		// at 1; power 1 gives 0.7 + 0.5, clamped to 1.
        		float a = thunder.findFlashCoverAlpha() + 0.5f;
        		if (a > 1) a = 1;
        		color = ColorUtil.mix(color, a, 0xffffff);
			}

        } else {
			color = ColorUtil.applyBrightness(color, brightness);
        }
		myOvercastSheetLightColor = color;
        return myOvercastSheetLightColor;
	}

	private float adjustBrightnessWithPrecipitation (float brightness) {
		Precipitation precipitation = myWeather.sky.precipitation;
		if (!precipitation.have()) return brightness;
		// The target is 1.0 when mode is the same reference as the "snow" or "hail" literal,
		// otherwise 0.8.
		float targetBrightness = precipitation.mode != "snow" && precipitation.mode != "hail" ? 0.8f : 1.0f;
		// Only brightness within 0.8..1 is remapped linearly onto 0.8..target; rain turns 0.9 into
		// 0.8, while snow keeps about 0.9.
		if (brightness < 0.8f) return brightness;
		if (brightness > 1) return brightness;
		return 0.8f + (brightness - 0.8f) * (targetBrightness - 0.8f) / 0.19999999f;
	}

	public int getAmbientLightColor() {
		return myAmbientLightColor;
	}

	public boolean isDarkForHuman() {
		// Ambient luminance below 0.5 counts as dark.
		return ColorUtil.luminance(myAmbientLightColor) < 0.5f;
	}

	public float findAmbientLightLuminance() {
		return ColorUtil.luminance(getAmbientLightColor());
	}
}
