/*
 * Wind speed number with a calm flag. When the JSON has "calm" true, reflectJson sets the flag and
 * replaces the value with SPEED_CALM, which also sets error to null through setValue. Otherwise
 * calm is false, and toJson always writes the flag.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class WindSpeed extends YoNumber {

	public boolean calm = false;
		
	public void clear() {
		super.clear();
		calm = false;
	}
	
	public void setContent(WindSpeed value) {
		super.setNumber(value);
		calm = value.calm;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);

		calm = false;
		
		JSONObject o;
		
		o = json;
		if (o != null && JsonUtil.getBoolean(o, "calm", false)) {
			calm = true;
			setValue(SPEED_CALM);
		}
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putBoolean(json, "calm", calm);
		return json;
	}

	//
	// class members
	//
	
	private static float SPEED_CALM = 0;
}
