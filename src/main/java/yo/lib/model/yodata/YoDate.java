/*
 * Date kept both as the raw text read from JSON and as the long parsed from it by
 * TimeUtils.parseDateTime. toJson writes back the stored text, not the long.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

public class YoDate extends YoDataEntity {

	public long value;
	private String dateString;
	
	@Override
	public void clear() {
		super.clear();
		value = 0;
	}

	/**
	 * Copies value, error, source and dateString, so toJson writes the copied date.
	 */
	public void setDate(YoDate value) {
		this.value = value.value;
		dateString = value.dateString;
		error = value.error;
		source = value.source;
	}
	
	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		
		dateString = JsonUtil.getString(json, "value");
		// A missing date text gives 0, the same value clear sets.
		value = dateString != null ? TimeUtils.parseDateTime(dateString) : 0;
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putString(json, "value", dateString);
		return json;
	}
	
	@Override
	public String toString() {
		return "" + TimeUtils.toDisplayString(value);
	}
}
