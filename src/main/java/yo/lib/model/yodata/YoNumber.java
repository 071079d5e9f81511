/*
 * Float data value that uses NaN for absence: construction, clear, null json, a missing "value"
 * key and unparsable text all leave NaN. setValue and interpolate set error to null, which makes
 * the number provided.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoNumber extends YoDataEntity {

	public float value = Float.NaN;
	
	@Override
	public void clear() {
		super.clear();
		value = Float.NaN;
	}

	public void setNumber(YoNumber value) {
		this.value = value.getValue();
		error = value.error;
		source = value.source;
	}
	
	@Override
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);

		if (json == null) {
			value = Float.NaN;
		} else {
			String s = JsonUtil.getString(json, "value");
			if (s == null) {
				value = Float.NaN;
				return;
			}

			try {
				value = Float.parseFloat(s);
			} catch (NumberFormatException e) {
				value = Float.NaN;
			}
		}
	}
	
	public JSONObject toJson() {
		JSONObject json = super.toJson();
		
		JsonUtil.putDouble(json, "value", value);
		
		return json;
	}
	
	@Override
	public String toString() {
		if (error == null) return Float.toString(getValue());
		return new StringBuilder(Float.toString(getValue())).
				append(", error  ").append(error).
				toString();
	}
	
	public float getValue() {
		return value;
	}
	
	public void setValue(float value) {
		this.value = value;
		error = null;
	}
	
	/**
	 * Linear interpolation: phase 0 keeps the current value and 1 gives o's value. Example: 10 and
	 * 20 at 0.25 give 12.5. If either side is NaN, nothing changes, error included.
	 */
	public void interpolate(YoNumber o, float interpolationPhase) {
		float currentValue = this.value;
		float nextValue = o.getValue();

		if (Float.isNaN(currentValue) || Float.isNaN(nextValue)) return;
		
		value = currentValue + interpolationPhase * (nextValue - currentValue);
		error = null;
	}


}
