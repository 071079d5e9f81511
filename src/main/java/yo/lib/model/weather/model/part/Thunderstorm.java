/*
 * Thunderstorm part holding a presence flag and an optional rate, where NaN means no rate. Both
 * are copied, cleared and written to JSON under "have" and "rate".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Thunderstorm  extends YoDataEntity {
	private boolean myHave = false;
	public Float rate = Float.NaN;
	
	@Override
	public void clear() {
		super.clear();
		myHave = false;
		rate = Float.NaN;
	}
	
	public void setContent(Thunderstorm content) {
		super.setDataEntity(content);
		myHave = content.have();
		rate = content.rate;
	}
	
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		// Reset first, so a null JSON object leaves the flag false.
		myHave = false;
		if (json != null) {
			myHave = JsonUtil.getBoolean(json, "have", true);
		}
		rate = JsonUtil.getFloat(json, "rate");
	}

	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putBoolean(json,"have", myHave);
		JsonUtil.putDouble(json,"rate", rate);
		return json;
	}
	
	/**
	 * The error is cleared only when the flag actually changes; setting the same value leaves the
	 * error as it was.
	 */
	public void setHave(boolean have) {
		if (myHave == have) return;
		error = null;
		myHave = have;
	}
	
	public boolean have() {
		return myHave;
	}
	
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("have=").append(have());
		if (!Float.isNaN(rate)) {
			s.append(", rate=").append(rate);
		}
		return s.toString();
	}
	
}
