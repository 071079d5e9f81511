/*
 * Base for the data values: error holds a status text in which "notProvided" marks absence, and
 * source tells where the value came from. Subclasses call reflectJson and toJson here first and
 * then add their own keys.
 */
package yo.lib.model.yodata;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class YoDataEntity {

	public String error;
	public String source;

	public YoDataEntity() {
		error = "notProvided";
	}
	
	public void clear() {
		error = "notProvided";
		source = null;
	}
	
	public void setDataEntity(final YoDataEntity value) {
		error = value.error;
		source = value.source;
	}
	
	public void reflectJson(JSONObject json) {
		if (json == null) {
			error = "notProvided";
			source = null;
			return;
		}
		error = JsonUtil.getString(json, "error");
		source = JsonUtil.getString(json, "source");
	}
	
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		
		// Both a null error and "notProvided" write nothing, so an entity without an error is
		// written with no error or source keys.
		if (error == null || error.equals("notProvided")) {
			return json; 
		} else {
			JsonUtil.putString(json, "error", error);
			JsonUtil.putString(json, "source", source);
		}
		
		return json;
	}
	
	public boolean isProvided() {
		// Compares by value, so a "notProvided" read from JSON counts as not provided too.
		return !"notProvided".equals(error);
	}
	
	public String toString() {
		return "YoDataEntity";
	}
}
