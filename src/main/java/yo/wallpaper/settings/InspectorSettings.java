/*
 * Persists whether the inspector is shown, as the boolean "visible" under the
 * "wallpaper/inspector" path of the shared Options JSON; a read with nothing stored yields false.
 */
package yo.wallpaper.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;
import yo.host.build.settings.Options;

public class InspectorSettings {

    public static boolean isInspectorVisible() {
        JSONObject json = getInspectorSettings(false);
        return JsonUtil.getBoolean(json, "visible", false);
    }

    public static void setInspectorVisible(boolean visible) {
        JSONObject json = getInspectorSettings(true);
        JsonUtil.putBoolean(json, "visible", visible);
        Options.getOnMainThread().invalidate();
    }
    /**
     * Reads pass create false, so no Options or node is requested to be made; writes pass true and
     * flag Options invalid on the main thread.
     */
    private static JSONObject getInspectorSettings(boolean create) {
        JSONObject json = Options.getInstance(create).getJson();
        JSONObject wallpaperSettings = JsonUtil.getJSONObject(json, "wallpaper/inspector", create);
        if (create) {
            Options.getOnMainThread().invalidate();
        }
        return wallpaperSettings;
    }
}
