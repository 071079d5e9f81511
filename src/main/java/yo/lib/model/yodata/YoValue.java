/*
 * Generic data value read and written under a key chosen at construction. reflectJson stores the
 * raw object JsonUtil returns for that key through an unchecked cast. toJson handles only String
 * and Integer, throws IllegalArgumentException for any other type and writes nothing for null.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoValue<T> extends YoDataEntity
{
	public T value;
	private final String keyName;
	
	public YoValue(T value, String keyName) {
		this.value = value;
		this.keyName = keyName;
	}
	
	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		value = (T) JsonUtil.getRaw(json, keyName);
	}
	
	@Override
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		
		if (value != null) 
			if (value instanceof String) 
				JsonUtil.putString(json, keyName, (String)value);
			else if (value instanceof Integer)
				JsonUtil.putInt(json, keyName, (Integer)value);
			else 
				throw new IllegalArgumentException("NOT implemented: " + value.getClass());
		
		return json;
	}	
}
