/*
 * Wraps one MomentWeather as a WeatherModel, so its update time, JSON reading and JSON writing all
 * go to that one object.
 */
package yo.lib.model.weather.model;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.model.part.WeatherLink;

/**
 * Current weather: one MomentWeather, with the provider link that MomentWeather itself does not read.
 */
public class CurrentWeatherModel extends WeatherModel {
	public MomentWeather weather = new MomentWeather();

	@Override
	public long getUpdateTime() {
		return weather.updateTime.value;
	}

	@Override
	public void readJson(JSONObject json) {
		weather.readJson(json);
		weather.link = new WeatherLink();
		weather.link.readJson(JsonUtil.getJSONObject(json, "link"));
		// apply() runs last, after both the moment's own fields and its link have been read.
		weather.apply();
	}

	@Override
	public void writeJson(JSONObject json) {
		weather.writeJson(json);
	}
}
