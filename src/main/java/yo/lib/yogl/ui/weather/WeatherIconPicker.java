/*
 * Works in two steps that share one static table from a weather id to a day and night pair of icon
 * indices. pickWeatherId reduces a MomentWeather to one id, and convertForDayTime looks that id up
 * and takes the day or night entry. The table is filled once in the static block, so every
 * instance reads the same map, and the ids built in pickWeatherId must match its keys exactly.
 */
package yo.lib.yogl.ui.weather;

import java.util.HashMap;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.model.weather.model.part.WeatherSky;

/**
 * Picks the weather icon for a moment's weather. The weather is first reduced to a weather id
 * (the cloud cover, or the strongest phenomenon: thunderstorm, precipitation, mist), which is then
 * turned into the icon index for day or night; the index is the frame of the icon atlases and the
 * offset from the first icon resource (see WeatherIcon).
 */
public class WeatherIconPicker {
	public static final String THUNDERSTORM = "thunderstorm";
	public static final String SHOWERS = "showers";
	public static final String SNOW_SHOWERS = "snowShowers";
	public static final String FOG = "fog";
	public static final String HAZE = "haze";

	/**
	 * Keyed by Cwf cloud and precipitation ids, by intensity and mode joined as
	 * intensity-dash-mode, and by the phenomenon ids declared above.
	 */
	private static final HashMap<String, int[]> ourDayNightIcons = new HashMap<String, int[]>();

	/**
	 * A later call with the same id replaces the earlier pair.
	 */
	private static void icon(String id, int day, int night) {
		ourDayNightIcons.put(id, new int[] { day, night });
	}

	static {
		icon(Cwf.CLOUDS_CLEAR, WeatherIcon.CLEAR, WeatherIcon.NIGHT_CLEAR);
		icon(Cwf.CLOUDS_FAIR, WeatherIcon.FAIR, WeatherIcon.NIGHT_FAIR);
		icon(Cwf.CLOUDS_PARTLY_CLOUDY, WeatherIcon.PARTLY_CLOUDY, WeatherIcon.NIGHT_PARTLY_CLOUDY);
		icon(Cwf.CLOUDS_MOSTLY_CLOUDY, WeatherIcon.MOSTLY_CLOUDY, WeatherIcon.NIGHT_MOSTLY_CLOUDY);
		// From here through heavy snow the night slot repeats the day icon, so these show the same
		// frame at night.
		icon(Cwf.CLOUDS_OVERCAST, WeatherIcon.OVERCAST, WeatherIcon.OVERCAST);
		// The key joins intensity and mode with a dash, exactly as pickWeatherId builds it for
		// light or heavy precipitation.
		icon(Cwf.INTENSITY_LIGHT + "-" + Cwf.PRECIP_RAIN, WeatherIcon.LIGHT_RAIN, WeatherIcon.LIGHT_RAIN);
		icon(Cwf.PRECIP_RAIN, WeatherIcon.RAIN, WeatherIcon.RAIN);
		icon(Cwf.INTENSITY_HEAVY + "-" + Cwf.PRECIP_RAIN, WeatherIcon.HEAVY_RAIN, WeatherIcon.HEAVY_RAIN);
		icon(Cwf.INTENSITY_LIGHT + "-" + Cwf.PRECIP_SNOW, WeatherIcon.LIGHT_SNOW, WeatherIcon.LIGHT_SNOW);
		icon(Cwf.PRECIP_SNOW, WeatherIcon.SNOW, WeatherIcon.SNOW);
		icon(Cwf.INTENSITY_HEAVY + "-" + Cwf.PRECIP_SNOW, WeatherIcon.HEAVY_SNOW, WeatherIcon.HEAVY_SNOW);
		icon(Cwf.PRECIP_HAIL, WeatherIcon.HAIL, WeatherIcon.NIGHT_HAIL);
		icon(THUNDERSTORM, WeatherIcon.THUNDERSTORM, WeatherIcon.NIGHT_THUNDERSTORM);
		icon(SHOWERS, WeatherIcon.SHOWERS, WeatherIcon.NIGHT_SHOWERS);
		icon(SNOW_SHOWERS, WeatherIcon.SNOW_SHOWERS, WeatherIcon.NIGHT_SNOW_SHOWERS);
		icon(FOG, WeatherIcon.FOG, WeatherIcon.NIGHT_FOG);
		icon(HAZE, WeatherIcon.HAZE, WeatherIcon.NIGHT_HAZE);
	}

	public int pickForDayTime(MomentWeather weather, boolean isNight) {
		return convertForDayTime(pickWeatherId(weather), isNight);
	}

	/**
	 * Null when the weather is missing or says nothing about the sky.
	 */
	public String pickWeatherId(MomentWeather weather) {
		if (weather == null || !weather.have) return null;
		WeatherSky sky = weather.sky;
		// The cloud value is read up front because both the shower test and the final fallback use
		// it.
		String clouds = sky.clouds.getValue();
		// A thunderstorm wins over everything else, precipitation included.
		if (sky.thunderstorm.have()) return THUNDERSTORM;
		Precipitation p = sky.precipitation;
		// Precipitation in PRECIP_NO mode counts as none and falls through to mist and clouds.
		if (p.have() && !Cwf.PRECIP_NO.equals(p.mode)) {
			// Precipitation under a fair or partly cloudy sky becomes showers rather than steady
			// rain or snow.
			boolean brokenSky = Cwf.CLOUDS_FAIR.equals(clouds) || Cwf.CLOUDS_PARTLY_CLOUDY.equals(clouds);
			// Hail is checked before the sky, so hail never shows as showers.
			if (p.isHail()) return Cwf.PRECIP_HAIL;
			if (brokenSky) return p.isSnow() ? SNOW_SHOWERS : SHOWERS;
			String mode = p.isSnow() ? Cwf.PRECIP_SNOW : Cwf.PRECIP_RAIN;
			// Only light and heavy get their own ids; any other intensity value maps to plain rain
			// or snow, e.g. snow of another intensity gives PRECIP_SNOW.
			if (Cwf.INTENSITY_LIGHT.equals(p.intensity) || Cwf.INTENSITY_HEAVY.equals(p.intensity)) {
				return p.intensity + "-" + mode;
			}
			return mode;
		}
		String mist = sky.mist.type;
		// Fog is the only mist type with its own icon; every other non-null type shows as haze.
		if (Cwf.MIST_FOG.equals(mist)) return FOG;
		if (mist != null) return HAZE;
		// A cloud value not in the table, null included, gives null, which convertForDayTime turns
		// into UNSUPPORTED.
		if (ourDayNightIcons.containsKey(clouds)) return clouds;
		return null;
	}

	/**
	 * UNSUPPORTED for a null or unknown id.
	 */
	public int convertForDayTime(String id, boolean isNight) {
		// E.g. SHOWERS at night gives NIGHT_SHOWERS, 21, while OVERCAST at night stays 5.
		int[] icons = id != null ? ourDayNightIcons.get(id) : null;
		if (icons == null) return WeatherIcon.UNSUPPORTED;
		return icons[isNight ? 1 : 0];
	}

	public void dispose() {
	}
}
