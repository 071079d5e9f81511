/*
 * Holds the kind of mist as an optional string on top of the shared data-entity state, and copies,
 * reads and writes it under the JSON key "type".
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.lib.model.yodata.YoDataEntity;

public class Mist extends YoDataEntity {
	public String type = null;

	@Override
	public void clear() {
		super.clear();
		type = null;
	}

	public void setContent(Mist mist) {
		super.setDataEntity(mist);
		type = mist.type;
	}

	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		type = json != null ? JsonUtil.getString(json, "type") : null;
	}

	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putString(json, "type", type);
		return json;
	}

	public String toString() {
		return "type=" + type;
	}

}
