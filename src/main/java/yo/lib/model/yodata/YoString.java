/*
 * String data value: reflectJson reads "value" (null when json is null), toJson writes it back,
 * and setValue marks it provided by setting error to null. toString returns the raw value, which
 * can be null.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoString extends YoDataEntity {

	private String myValue = null;
	
	@Override
	public void clear() {
		super.clear();
		myValue = null;
	}

	public void setString(YoString value) {
		myValue = value.getValue();
		error = value.error;
		source = value.source;
	}
	
	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);

		myValue = json != null ? JsonUtil.getString(json, "value") : null;
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putString(json, "value", myValue);
		return json;
	}
	
	public String toString() {
		return myValue;
	}

	public void setValue(String value) {
		this.myValue = value;
		error = null;
	}
	
	public String getValue() {
		return myValue;
	}
}
