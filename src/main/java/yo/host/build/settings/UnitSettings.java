/*
 * Reads and writes the "units" entry of options.json, falling back to "metric" when the entry is
 * absent.
 */
package yo.host.build.settings;

import rs.lib.json.JsonUtil;

/**
 * The unit system the user picked (options.json "units"), "metric" until one is picked.
 */
public class UnitSettings {

	public static String getUnitSystemId() {
		return JsonUtil.getString(Options.getLoaded().getJson(), "units", "metric");
	}

	public static void setUnitSystemId(String id) {
		// Writes through the main-thread options and then invalidates them, so the change is
		// saved.
		JsonUtil.putString(Options.getOnMainThread().getJson(), "units", id);
		Options.getOnMainThread().invalidate();
	}
}
