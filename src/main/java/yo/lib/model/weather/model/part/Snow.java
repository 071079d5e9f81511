/*
 * Snow part holding a single level, which is NaN when absent. The level is copied and cleared with
 * the base entity and stored in JSON under "level".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Snow extends  YoDataEntity {
	public float level;

	@Override
	public void clear() {
		super.clear();
		level = Float.NaN;
	}

	public void setContent(Snow snow) {
		super.setDataEntity(snow);
		level = snow.level;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		level = JsonUtil.getFloat(json, "level");
	}

	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putDouble(json,"level", level);
		return json;
	}
	
	public String toString() {
		return "level= " + level;
	}
}
