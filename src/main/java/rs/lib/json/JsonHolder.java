/*
 * Keeps a JSONObject in a DataCache, starting from an empty object, and fires onChange when the
 * object is replaced or when apply reports an in-place edit.
 */
package rs.lib.json;

import org.json.JSONObject;

import rs.lib.cache.DataCache;
import rs.lib.event.Signal;

public class JsonHolder extends DataCache<JSONObject> {
	public Signal onChange = new Signal();

	public JsonHolder() {
		super(new JSONObject());
	}

	public String toString() {
		// Returns null rather than text when no data is held.
		if(getData() == null) {
			return null;
		}
        return JsonUtil.toStringOrNull(getData());
	}

	public JSONObject getJson() {
		return getData();
	}

	/**
	 * The held JSON was changed in place: listeners hear of it.
	 */
	public void apply() {
		onChange.dispatch(null);
	}

	public void setJson(JSONObject json) {
		setData(json);
		onChange.dispatch(null);
	}
}
