/*
 * Extends a number with a pressure trend and a sea-level value. Both default to NaN and are
 * copied, cleared and written to JSON under "trend" and "valueSea" alongside the base number.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class Pressure extends YoNumber {
	public float trend = Float.NaN;
	public float valueSea = Float.NaN;

	@Override
	public void clear() {
		super.clear();
		trend = Float.NaN;
		valueSea = Float.NaN;
	}

	public void setContent(Pressure pressure) {
		super.setNumber(pressure);
		trend = pressure.trend;
		valueSea = pressure.valueSea;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		trend = JsonUtil.getFloat(json, "trend");
		valueSea = JsonUtil.getFloat(json, "valueSea");
	}

	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putDouble(json,"trend", trend);
		JsonUtil.putDouble(json,"valueSea", valueSea);
		return json;
	}

	public String toString() {
		return super.toString() + ", trend " + " " + trend + ", valueSea=" + valueSea;
	}

}
