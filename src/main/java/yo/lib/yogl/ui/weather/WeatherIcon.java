/*
 * Shows one frame of a weather icon animation, picked by asking a WeatherIconPicker for the frame
 * index of a weather at day or night. The index constants double as frame numbers, COUNT is one
 * past the last, and getImportanceIndex ranks those same indices. The precipitation chance is only
 * stored and returned here.
 */
package yo.lib.yogl.ui.weather;

import rs.lib.display.FrameAnimation;
import rs.lib.display.TextureRegion;

import yo.lib.model.weather.model.MomentWeather;

/**
 * Weather icon sprite; its frame index is the icon index that WeatherIconPicker returns. The same
 * index is the offset from the first weather icon resource (weather_icons_*_00). Indices 0..27:
 * 0 no weather, 1..16 day and neutral icons, 17..27 night icons (and 23 snow showers).
 */
public class WeatherIcon extends FrameAnimation {
	public static final int UNSUPPORTED = 0;
	public static final int CLEAR = 1;
	public static final int FAIR = 2;
	public static final int PARTLY_CLOUDY = 3;
	public static final int MOSTLY_CLOUDY = 4;
	public static final int OVERCAST = 5;
	public static final int LIGHT_RAIN = 6;
	public static final int RAIN = 7;
	public static final int HEAVY_RAIN = 8;
	public static final int LIGHT_SNOW = 9;
	public static final int SNOW = 10;
	public static final int HEAVY_SNOW = 11;
	public static final int HAIL = 12;
	public static final int THUNDERSTORM = 13;
	public static final int FOG = 14;
	public static final int HAZE = 15;
	public static final int SHOWERS = 16;
	public static final int NIGHT_CLEAR = 17;
	public static final int NIGHT_FAIR = 18;
	public static final int NIGHT_PARTLY_CLOUDY = 19;
	public static final int NIGHT_MOSTLY_CLOUDY = 20;
	public static final int NIGHT_SHOWERS = 21;
	public static final int NIGHT_SNOW_SHOWERS = 22;
	public static final int SNOW_SHOWERS = 23;
	public static final int NIGHT_FOG = 24;
	public static final int NIGHT_HAZE = 25;
	public static final int NIGHT_THUNDERSTORM = 26;
	public static final int NIGHT_HAIL = 27;
	public static final int COUNT = 28;

	/**
	 * Set together with the shown frame in selectWeather; it stays UNSUPPORTED until the first
	 * call.
	 */
	public int frameIndex = UNSUPPORTED;

	/**
	 * NaN until a chance has been set.
	 */
	private float myPrecipitationChance = Float.NaN;
	/**
	 * The picker's table is static, so every icon's picker reads the same mapping.
	 */
	private final WeatherIconPicker myPicker = new WeatherIconPicker();

	public WeatherIcon(TextureRegion[] textures) {
		super(textures);
	}

	public void selectWeather(MomentWeather weather, boolean isNight) {
		// The field is updated before gotoFrame so both agree; missing weather gives UNSUPPORTED,
		// frame 0.
		frameIndex = myPicker.pickForDayTime(weather, isNight);
		gotoFrame(frameIndex);
	}

	public void setPrecipitationChance(float value) {
		myPrecipitationChance = value;
	}

	public float getPrecipitationChance() {
		return myPrecipitationChance;
	}

	/**
	 * Higher for the icons that matter more when two overlap: thunder, then precipitation, then
	 * mist, then clouds, then clear sky.
	 */
	public static int getImportanceIndex(int frameIndex) {
		// E.g. comparing RAIN, 4, with FOG, 3, keeps rain; UNSUPPORTED and any value outside 1..27
		// score 0.
		switch (frameIndex) {
			case THUNDERSTORM:
			case NIGHT_THUNDERSTORM:
				return 5;
			case LIGHT_RAIN: case RAIN: case HEAVY_RAIN: case LIGHT_SNOW: case SNOW: case HEAVY_SNOW:
			case HAIL: case NIGHT_HAIL: case SHOWERS: case NIGHT_SHOWERS: case SNOW_SHOWERS: case NIGHT_SNOW_SHOWERS:
				return 4;
			case FOG: case NIGHT_FOG: case HAZE: case NIGHT_HAZE:
				return 3;
			case PARTLY_CLOUDY: case NIGHT_PARTLY_CLOUDY: case MOSTLY_CLOUDY: case NIGHT_MOSTLY_CLOUDY: case OVERCAST:
				return 2;
			case CLEAR: case NIGHT_CLEAR: case FAIR: case NIGHT_FAIR:
				return 1;
			default:
				return 0;
		}
	}
}
