package rs.lib.json;

import org.json.JSONObject;

import rs.lib.data.Texture;

public class JsonHolder extends Texture<JSONObject> {

	public JsonHolder() {
		super(new JSONObject());
	}

	public String toString() {
		// Returns null rather than a string when no JSON object is held.
		if(getData() == null) {
			return null;
		}
        return JsonUtil.toStringOrNull(getData());
	}

	public JSONObject getJson() {
		return getData();
	}

	public void setJson(JSONObject json) {
		setData(json);
	}
}
