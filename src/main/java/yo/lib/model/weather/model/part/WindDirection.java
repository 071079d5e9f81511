/*
 * Wind direction number with a "variable" flag; reflectJson reads the flag as false when json is
 * null or the key is absent, toJson always writes it, and clear and setContent reset or copy it
 * with the number.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoNumber;

public class WindDirection extends YoNumber {

	public boolean variable = false;
		
	@Override
	public void clear() {
		super.clear();
		variable = false;
	}

	public void setContent(WindDirection value) {
		super.setNumber(value);
		this.variable = value.variable;
	}

	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		variable = json != null && JsonUtil.getBoolean(json, "variable", false);
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putBoolean(json, "variable", variable);
		return json;
	}

}
