/*
 * Base of the cached weather kinds. EntityTypeConverter chooses the subclass by the JSON's format
 * field, then calls readJson, and it stores the output of writeJson.
 */
package yo.lib.model.weather;

import org.json.JSONObject;

/**
 * Weather of one cache entity, read from the "weather" node of a server reply and stored as JSON.
 */
public abstract class WeatherModel {
	/**
	 * GMT time in ms when the weather was produced by the provider, 0 when unknown.
	 */
	public abstract long getUpdateTime();

	public abstract void readJson(JSONObject json);

	public abstract void writeJson(JSONObject json);
}
