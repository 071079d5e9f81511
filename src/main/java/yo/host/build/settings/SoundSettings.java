/*
 * Stores the sound volume as a double under volume in the sound object of the options JSON, with
 * 0.5 as the default.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class SoundSettings {

	public static float defaultVolume = 0.5f;

	public static float getVolume() {
		JSONObject json = getSoundJson(false);
		// When an enabled flag is stored but no volume is, true maps to 0.1 and false to 0. Once
		// setVolume writes a volume, this branch is no longer taken.
		if (json != null && json.has("enabled") && !json.has("volume")) {
			// fix for storing sound toggle flag and not volume
			boolean soundEnabled = JsonUtil.getBoolean(json, "enabled", false);
			return soundEnabled ? 0.1f : 0;
		}
		float volume = JsonUtil.getFloat(json, "volume", defaultVolume);
		return volume;
	}

	public static void setVolume(float volume) {
		JsonUtil.putDouble(getSoundJson(true), "volume", (double)volume);
		Options.getOnMainThread().invalidate();
	}

	private static JSONObject getSoundJson(boolean create) {
		JSONObject json = JsonUtil.getJSONObject(Options.getInstance(create).getJson(), "sound", create);
		if (create) {
			Options.getOnMainThread().invalidate();
		}
		return json;
	}

}
