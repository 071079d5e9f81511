/*
 * Holds a single location id behind synchronized methods, so every thread reads and writes it
 * under one lock, and copies it to and from the "locationId" key of a JSON object.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

public class IpLocationInfo {
	private String myLocationId = null;

	synchronized public void setLocationId(String value)
	{
		if(CoreUtil.equalsNullSafe(myLocationId, value)) return;
		myLocationId = value;
	}

	synchronized public String getLocationId()
	{
		return myLocationId;
	}

	synchronized public boolean readJson(JSONObject o)
	{
		// A null object returns false and leaves the stored id as it was.
		if(o == null) return false;

		myLocationId = JsonUtil.getString(o, "locationId");
		return true;
	}

	synchronized public void writeJson(JSONObject o)
	{
		JsonUtil.putString(o, "locationId", myLocationId);
	}
}
