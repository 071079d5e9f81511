/*
 * Reads and writes HUD options in the ui/hud object of the options JSON, including two nested
 * objects: one for the location search keyboard and one for the landscape organizer. Each setter
 * calls invalidate on Options.getOnMainThread() after writing.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class HudSettings {

	public static boolean isVisible() {
        return JsonUtil.getBoolean(getHudJson(false), "visible", true);
    }

	public static void setVisible(boolean value) {
        JsonUtil.putBoolean(getHudJson(true), "visible", value);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Reads from Options.getLoaded() rather than getInstance, under the key ui/ plus the id. For
	 * id hud this is the same ui/hud key that getHudJson uses, so it returns the visible flag read
	 * by isVisible, defaulting to true.
	 */
	public static boolean isComponentVisible(String id) {
		JSONObject json = Options.getLoaded().getJson();
		json = JsonUtil.getJSONObject(json, "ui/" + id, false);
		boolean result = JsonUtil.getBoolean(json, "visible", true);
		return result;
	}

	public static void setKeyboardVisible(boolean value) {
		JsonUtil.putBoolean(getLocationSearchJson(true), "keyboardVisible", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isKeyboardVisible() {
		return JsonUtil.getBoolean(getLocationSearchJson(false), "keyboardVisible", true);
	}

	/**
	 * The same create flag is used for both the ui/hud lookup and the nested lookup.
	 */
	private static JSONObject getLocationSearchJson(boolean create) {
		return JsonUtil.getJSONObject(getHudJson(create), "locationSearchController", create);
	}

	public static void setLastGeoLocationId(String value) {
		JsonUtil.putString(getLandscapeOrganizerJson(true), "lastGeoLocationId", value);
		Options.getOnMainThread().invalidate();
	}

	public static String getLastGeoLocationId() {
		return JsonUtil.getString(getLandscapeOrganizerJson(false), "lastGeoLocationId", null);
	}

	private static JSONObject getLandscapeOrganizerJson(boolean create) {
		return JsonUtil.getJSONObject(getHudJson(create), "landscapeOrganizer", create);
	}

	private static JSONObject getHudJson(boolean create) {
		return JsonUtil.getJSONObject(Options.getInstance(create).getJson(), "ui/hud", create);
	}

}
