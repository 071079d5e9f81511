/*
 * Visibility stored as a string whose parsed form is kept in a distance and an unlimited flag. The
 * setters keep the string, distance, flag and error in step: a NaN distance marks "notProvided",
 * and "unlimited" sets the flag with a NaN distance. reflectJson() rebuilds the parsed fields from
 * the string.
 */
package yo.lib.model.weather.model.part;

import org.json.JSONObject;

import yo.lib.model.weather.cwf.Cwf;
import yo.lib.model.yodata.YoString;

public class Visibility extends YoString {
	private float myDistance = Float.NaN;
	private boolean myIsUnlimited = false;
	
	@Override
	public void clear() {
		super.clear();
		myIsUnlimited = false;
		myDistance = Float.NaN;
	}

	public boolean isUnlimited() {
		return myIsUnlimited;
	}
	
	public void setUnlimited(boolean value) {
		setValue("unlimited");
		myIsUnlimited = value;
		myDistance = Float.NaN;
		error = null;
	}
	
	public void setDistance(float distance) {
		setValue(Float.isNaN(distance) ? null : Float.toString(distance));
		myIsUnlimited = false;
		myDistance = distance;
		error = Float.isNaN(distance) ? "notProvided" : null;
	}
	
	public float getDistance() {
		return myDistance;
	}
	
	/**
	 * Turns unlimited into a fixed distance, so callers always get a number to compare or blend.
	 */
	public float resolveDistance() {
		if (myIsUnlimited) return Cwf.VISIBILITY_UNLIMITED_DISTANCE;
		return myDistance;
	}
	
	public void reflectJson(JSONObject json) {
		super.reflectJson(json);
		
		myDistance = Float.NaN;
		myIsUnlimited = false;
		
		String value = getValue();
		if (value == null) {
			error = "notProvided";
			return;
		}
		
		// The literal "unlimited" sets the flag; any other text must parse as a float, so "1500"
		// gives 1500, while text that does not parse leaves NaN and "notProvided".
		if ("unlimited".equals(value)) {
			myIsUnlimited = true;
			return;
		}
		
		
		try {
			myDistance = Float.parseFloat(value);
		} catch(NumberFormatException e) {
			error = "notProvided";
		}
	}

	public void set(Visibility t) {
		super.setString(t);
		myIsUnlimited = t.myIsUnlimited;
		myDistance = t.myDistance;
	}
}
