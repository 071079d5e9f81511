/*
 * Integer data value that falls back to 0 where YoNumber uses NaN. reflectJson reads "value" as
 * text and parses it; null json, a missing key or unparsable text all give 0, while error still
 * comes from the base read.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoInt extends YoDataEntity {

	public int value = 0;
	
	@Override
	public void clear() {
		super.clear();
		value = 0;
	}

	public void setNumber(YoInt value) {
		this.value = value.getValue();
		error = value.error;
		source = value.source;
	}
	
	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);

		if (json == null) {
			value = 0;
		} else {
			String s = JsonUtil.getString(json, "value");
			if (s == null) {
				value = 0;
				return;
			}

			try {
				value = Integer.parseInt(s);
			} catch (NumberFormatException e) {
				value = 0;
			}
		}
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		JsonUtil.putInt(json, "value", value);
		return json;
	}
	
	@Override
	public String toString() {
		// A null error prints just the number; otherwise the error text follows it.
		if (error == null) return Integer.toString(getValue());
		return new StringBuilder(Integer.toString(getValue())).
				append(", error  ").append(error).
				toString();
	}
	
	public int getValue() {
		return value;
	}
	
	public void setValue(int value) {
		this.value = value;
		error = null;
	}
	
	/**
	 * Linear blend toward o, truncated by the int cast. Example: 10 to 15 at phase 0.5 gives 12.5,
	 * stored as 12. error becomes null, marking the result provided.
	 */
	public void interpolate(YoInt o, float interpolationPhase) {
		float currentValue = this.value;
		float nextValue = o.getValue();

		if (Float.isNaN(currentValue) || Float.isNaN(nextValue)) return;
		
		value = (int) (currentValue + interpolationPhase * (nextValue - currentValue));
		error = null;
	}
}
