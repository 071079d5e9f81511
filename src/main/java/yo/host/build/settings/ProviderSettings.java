/*
 * Writes the current and forecast weather provider ids into the weather object of the options
 * JSON. getWeatherJson calls invalidate when create is true, and each setter calls it again after
 * writing; this class exposes no getters.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class ProviderSettings {

	public static void setCurrentProviderId(String value) {
		JsonUtil.putString(getWeatherJson(true), "currentProviderId", value);
		Options.getOnMainThread().invalidate();
	}

	public static void setForecastProviderId(String value) {
		JsonUtil.putString(getWeatherJson(true), "forecastProviderId", value);
		Options.getOnMainThread().invalidate();
	}

	private static JSONObject getWeatherJson(boolean create) {
		JSONObject json = JsonUtil.getJSONObject(Options.getInstance(create).getJson(), "weather", create);
		if (create) {
			Options.getOnMainThread().invalidate();
		}
		return json;
	}

}
