/*
 * Stores the trial start time as a formatted date string under trialStartGmt in the license object
 * of the options JSON and parses it back into a long on read. getLicenseJson calls invalidate when
 * create is true, so setTrialStartTime invalidates twice.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

public class TrialSettings {

	public static long getTrialStartTime() {
		JSONObject json = getLicenseJson(false);
		String value = JsonUtil.getString(json, "trialStartGmt", null);
		long millis = TimeUtils.parseDateTime(value);
		return millis;
	}

	public static void setTrialStartTime(long millis) {
		JSONObject json = getLicenseJson(true);
		JsonUtil.putString(json, "trialStartGmt", TimeUtils.formatDateTime(millis));
		Options.getOnMainThread().invalidate();
	}

	private static JSONObject getLicenseJson(boolean create) {
		Options o = Options.getInstance(create);
		JSONObject json = JsonUtil.getJSONObject(o.getJson(), "license", create);
		if (create) {
			Options.getOnMainThread().invalidate();
		}
		return json;
	}
}
