/*
 * Converts a location's info to and from a JSON string so it can be stored in a single text
 * column.
 */
package yo.lib.model.location.database;

import android.arch.persistence.room.TypeConverter;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;

import yo.lib.model.location.LocationInfo;

public class EntityTypeConverter {
	@TypeConverter
	public static LocationInfo locationInfoFromString(String value) {
		try {
			JSONObject object = new JSONObject(value);
			LocationInfo locationInfo = new LocationInfo(null);
			locationInfo.readJson(object);
			return locationInfo;
		}
		catch (JSONException e) {
			Logger.logException(e);
		}
		return null;
	}

	@TypeConverter
	public static String stringFromLocationInfo(LocationInfo locationInfo) {
		JSONObject object = new JSONObject();
		locationInfo.writeJson(object);
		return object.toString();
	}
}
