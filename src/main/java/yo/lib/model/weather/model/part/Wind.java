/*
 * Groups wind speed, gust speed and direction, read from and written to JSON under "speed",
 * "gusts" and "direction". Gusts are optional: reflectJson clears them first and toJson writes
 * them only when provided. toString prints rounded speeds and skips values that are not provided
 * or are NaN.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Wind extends YoDataEntity {
	
	public WindSpeed speed;
	public WindSpeed gustsSpeed;
	public WindDirection direction;
	
	public static float WIND_SPEED_CALM = 0;

	public Wind() {
		speed = new WindSpeed();
		gustsSpeed = new WindSpeed();
		direction = new WindDirection();
	}
	
	public void clear() {
		super.clear();
		speed.clear();
		gustsSpeed.clear();
		direction.clear();
	}
	
	/**
	 * Copies error and source, then each part; gustsSpeed takes only value, error and source
	 * through setNumber.
	 */
	public void setContent(Wind value) {
		super.setDataEntity(value);
		speed.setContent(value.speed);
		gustsSpeed.setNumber(value.gustsSpeed);
		direction.setContent(value.direction);
	}
	
	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		// With null json the base call has marked the wind not provided, and the parts keep
		// whatever they held before.
		if (json == null) return;
		
		JSONObject o;
		
		o = JsonUtil.getJSONObject(json, "speed", false);
		speed.reflectJson(o);
		
		// Cleared first so that JSON without "gusts" leaves gusts not provided instead of keeping
		// an earlier read.
		gustsSpeed.clear();
		o = JsonUtil.getJSONObject(json, "gusts", false);
		if (o != null) {
			if (JsonUtil.getString(json, "gusts", "speed") != null) { // gusts given as a plain "speed" value
				// In this branch only the speed number is taken; error is set to null so the gusts
				// count as provided.
				gustsSpeed.setValue(JsonUtil.getFloat(o, "speed"));
				gustsSpeed.error = null;
			} else 
				gustsSpeed.reflectJson(o);
		}

		o = JsonUtil.getJSONObject(json, "direction", false);
		direction.reflectJson(o);
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();

		JsonUtil.putJSONObject(json, "speed", speed.toJson());
		JsonUtil.putJSONObject(json, "direction", direction.toJson());
		if (gustsSpeed.isProvided()) {
			JsonUtil.putJSONObject(json, "gusts", gustsSpeed.toJson());
		}
		
		return json;
	}

	public String toString() {
		StringBuilder b = new StringBuilder();
		
		if (speed.isProvided()) {
			b.append("speed  ");
			b.append(Math.round(speed.getValue()));
			b.append("\n");
		}

		// A provided number can still be NaN, for example when its value text failed to parse, so
		// NaN is skipped.
		if (gustsSpeed.isProvided() && !Float.isNaN(gustsSpeed.getValue())) {
			b.append("gustsSpeed  ");
			b.append(Math.round(gustsSpeed.getValue()));
			b.append("\n");
		}
		
		YoDataEntity e;
		e = direction;
		if (e.isProvided() && !Float.isNaN(direction.getValue())) {
			b.append("direction  ");
			b.append(e);
			b.append("\n");
		}

		return b.toString();
	}
}
