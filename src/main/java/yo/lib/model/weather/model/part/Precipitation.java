/*
 * Describes precipitation: a mode string, probability, intensity, rate, daily total and a nested
 * Snow part. It is filled from JSON, from another instance, or reset by clear(). Float fields use
 * NaN for "absent", and toString() and the NaN checks rely on that.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Precipitation extends YoDataEntity {
	public String mode;
	public float probability;
	public String intensity;
	public float rate;
	public float dailyTotal;
	public Snow snow = new Snow();

	@Override
	public void clear() {
		super.clear();
		mode = null;
		// NaN rather than zero, so toString() and readers can tell a missing probability from a
		// real 0.
		probability = Float.NaN;
		intensity = null;
		rate = Float.NaN;
		dailyTotal = Float.NaN;
		snow.clear();
	}

	public void setContent(Precipitation p) {
		super.setDataEntity(p);
		mode = p.mode;
		probability = p.probability;
		intensity = p.intensity;
		rate = p.rate;
		dailyTotal = p.dailyTotal;
		snow.setContent(p.snow);
	}

	public void reflectJson(JSONObject json) {
		
		super.reflectJson(json);
		
		mode = json != null ? JsonUtil.getString(json, "mode") : null;
		probability = JsonUtil.getFloat(json, "probability");
		intensity = json != null ? JsonUtil.getString(json, "intensity") : null;
		rate = JsonUtil.getFloat(json, "rate");
		dailyTotal = JsonUtil.getFloat(json, "daily_total");
		// The nested "snow" object is passed straight to Snow, which then handles its own fields.
		snow.reflectJson(JsonUtil.getJSONObject(json, "snow", false));
	}

	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putString(json, "mode", mode);
		JsonUtil.putDouble(json, "probability", probability);
		JsonUtil.putString(json,"intensity", intensity);
		JsonUtil.putDouble(json,"rate", rate);
		JsonUtil.putDouble(json,"daily_total", dailyTotal);
		JsonUtil.putJSONObject(json, "snow", snow.toJson());
		return json;
	}

	/**
	 * True for any mode except null and "no", so unknown modes count here even though
	 * isPrecipitation() would reject them.
	 */
	public boolean have() {
		return mode != null && !CoreUtil.equalsNullSafe(mode, "no");
	}

	public boolean isRain() {
		return CoreUtil.equalsNullSafe(mode, "rain");
	}

	public boolean isSnow() {
		return CoreUtil.equalsNullSafe(mode, "snow");
	}

	public boolean isHail() {
		return CoreUtil.equalsNullSafe(mode, "hail");
	}

	/**
	 * Only the three named modes qualify; a mode such as "drizzle" makes have() true but this
	 * false.
	 */
	public boolean isPrecipitation() {
		return isRain() || isSnow() || isHail();
	}

	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("mode ").append(" ").append(mode).append("\n");
		// NaN fields are left out, so a cleared object prints only its mode line.
		if (!Float.isNaN(probability)) s.append("probability ").append(" ").append(probability).append("\n");
		if (intensity != null) s.append("intensity ").append(" ").append(intensity).append("\n");
		if (!Float.isNaN(rate)) s.append("rate ").append(" ").append(rate).append("\n");
		if (!Float.isNaN(dailyTotal)) s.append("dailyTotal ").append(" ").append(dailyTotal).append("\n");
		if (snow.isProvided()) s.append("snow ").append(" ").append(snow.toString());

		return s.toString();
	}
}
