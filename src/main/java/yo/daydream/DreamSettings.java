/*
 * Static accessors for daydream settings kept in the shared Options JSON under "dream", with the
 * volume nested under "dream" → "sound". Getters pass canCreate false and return defaults (volume
 * 0, switches false). Setters create the missing objects, write the value, then invalidate Options
 * on the main thread. The caller still has to apply the change, as DreamSettingsActivity does.
 */
package yo.daydream;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

import yo.host.build.settings.Options;

public class DreamSettings {

    public static float getVolume () {
        JSONObject q = soundPrefs(false);
        return JsonUtil.getFloat(q, "volume", 0);
    }

    public static void setVolume (float value) {
        JSONObject q = soundPrefs(true);
        // The value is written as a double and read back as a float by getVolume().
        JsonUtil.putDouble(q, "volume", value);
        Options.getOnMainThread().invalidate();
    }

    public static void setFullscreen(boolean value) {
        JSONObject q = dreamPrefs(true);
        JsonUtil.putBoolean(q, "fullscreen", value);
        Options.getOnMainThread().invalidate();
    }

    public static boolean isFullscreen () {
        JSONObject q = dreamPrefs(false);
        return JsonUtil.getBoolean(q, "fullscreen", false);
    }

    public static void setNightMode (boolean value) {
        JSONObject q = dreamPrefs(true);
        JsonUtil.putBoolean(q, "nightMode", value);
        Options.getOnMainThread().invalidate();
    }

    public static boolean isNightMode () {
        JSONObject q = dreamPrefs(false);
        return JsonUtil.getBoolean(q, "nightMode", false);
    }

    private static JSONObject soundPrefs (boolean canCreate) {
        JSONObject q = dreamPrefs(canCreate);
        return JsonUtil.getJSONObject(q, "sound", canCreate);
    }

    private static JSONObject dreamPrefs (boolean canCreate) {
        JSONObject o2 = Options.getInstance(canCreate).getJson();
        return JsonUtil.getJSONObject(o2, "dream", canCreate);
    }
}
