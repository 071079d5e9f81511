/*
 * Keeps inspector visibility and a page-changed flag in the ui/inspector object of the options
 * JSON.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class InspectorSettings {
	public static boolean isVisible() {
		// The default depends on the device: visible on tablets and TVs, hidden otherwise, until a
		// value is stored.
		boolean def = rs.lib.ScreenInfo.isTablet || rs.lib.ScreenInfo.isTv;
		return JsonUtil.getBoolean(getInspectorJson(false), "visible", def);
	}

	public static void setVisible(boolean value) {
        JsonUtil.putBoolean(getInspectorJson(true), "visible", value);
		Options.getOnMainThread().invalidate();
	}

	public static boolean isPageChanged() {
        return JsonUtil.getBoolean(getInspectorJson(false), "pageChanged", false);
    }

	public static void markPageChanged() {
        JsonUtil.putBoolean(getInspectorJson(true), "pageChanged", true);
		Options.getOnMainThread().invalidate();
	}

	/**
	 * Calls invalidate whenever create is true, so each setter invalidates twice: once here and
	 * once after its own write.
	 */
	private static JSONObject getInspectorJson(boolean create) {
		JSONObject json = JsonUtil.getJSONObject(Options.getInstance(create).getJson(), "ui/inspector", create);
		if (create) {
			Options.getOnMainThread().invalidate();
		}
		return json;
	}
}
