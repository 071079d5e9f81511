/*
 * Static getters and setters for wallpaper preferences kept in the "wallpaper" object of the
 * shared Options JSON, with "shift", "sound" and "parallax" sub-objects. Every getter here
 * resolves its node with create false and falls back to a default when the key is absent. Every
 * setter resolves it with create true, writes one key and then invalidates Options on the main
 * thread.
 */
package yo.wallpaper.settings;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import rs.lib.device.DeviceProfile;
import rs.lib.json.JsonUtil;
import yo.host.build.settings.Options;

/**
 * stores wallpaper settings via Options.
 */
public class WallpaperSettings {


    public static void setSelectedLandscapeId(@NonNull String landscapeId) {
        JSONObject json = getWallpaperSettings(true);
        JsonUtil.putString(json, "selectedLandscapeId", landscapeId);
        Options.getOnMainThread().invalidate();
    }

    public static String getSelectedLandscapeId() {
        JSONObject json = getWallpaperSettings(false);
        // Null when no landscape has been chosen.
        return JsonUtil.getString(json, "selectedLandscapeId", null);
    }

    public static void setDynamic(boolean dynamic) {
        JSONObject json = getWallpaperSettings(true);
        JsonUtil.putBoolean(json, "dynamic", dynamic);
        Options.getOnMainThread().invalidate();
    }

    public static boolean isDynamic() {
        JSONObject json = getWallpaperSettings(false);
        // Unlike the other flags here, dynamic defaults to true when unset.
        return JsonUtil.getBoolean(json, "dynamic", true);
    }

    public static boolean isParallaxEnabled() {
        JSONObject json = getWallpaperSettings(false);
        // Parallax lives in its own sub-object; when that object or the key is absent the result
        // is false.
        JSONObject parallax = JsonUtil.getJSONObject(json, "parallax");
        return JsonUtil.getBoolean(parallax, "enabled", false);
    }

    public static void setParallaxEnabled(boolean enabled) {
        JSONObject json = getWallpaperSettings(true);
        JSONObject parallax = JsonUtil.getJSONObject(json, "parallax", true);
        JsonUtil.putBoolean(parallax, "enabled", enabled);
        Options.getOnMainThread().invalidate();
    }

    public static float getVolume() {
        JSONObject soundJson = getSoundSettings(false);
        // getSoundSettings(false) may return null, hence the null check. Older data kept only an
        // "enabled" flag in the sound object; when that flag is present but no "volume" is, it
        // maps to a volume: true gives 0.1, false gives 0. Once setVolume writes "volume", this
        // branch no longer applies.
        boolean hasOldSoundSettings = soundJson != null && soundJson.has("enabled") && !soundJson.has("volume");
        if (hasOldSoundSettings) {
            boolean enabled = JsonUtil.getBoolean(soundJson, "enabled", false);
            return enabled ? 0.1f : 0;
        }
        // Otherwise the stored volume, or 0 when absent.
        return JsonUtil.getFloat(soundJson, "volume", 0);
    }


    public static void setShiftEnabled(boolean shifted) {
        JSONObject json = getShiftSettings(true);
        JsonUtil.putBoolean(json, "enabled", shifted);
        Options.getOnMainThread().invalidate();
    }

    public static boolean isShiftEnabled() {
        JSONObject json = getShiftSettings(false);
        // When unset, the default comes from the device profile's shift recommendation.
        return JsonUtil.getBoolean(json, "enabled", DeviceProfile.getInstance().isShiftRecommended());
    }

    public static int getShiftPx() {
        JSONObject json = getShiftSettings(false);
        // -1 means no explicit pixel shift is stored; the view controllers then derive the inset
        // from the device's default shift.
        return JsonUtil.getInt(json, "px", -1);
    }

    public static void setVolume(float volume) {
        JSONObject json = getSoundSettings(true);
        // Stored as a double; the float argument is widened.
        JsonUtil.putDouble(json, "volume", volume);
        Options.getOnMainThread().invalidate();
    }

    public static boolean isCentered() {
        JSONObject json = getWallpaperSettings(false);
        return JsonUtil.getBoolean(json, "centered", false);
    }

    public static void setCentered(boolean centered) {
        JSONObject json = getWallpaperSettings(true);
        JsonUtil.putBoolean(json, "centered", centered);
        Options.getOnMainThread().invalidate();
    }

    public static boolean isDarkGlass() {
        JSONObject json = getWallpaperSettings(false);
        return JsonUtil.getBoolean(json, "darkGlass", false);
    }

    public static void setDarkGlass(boolean darkGlass) {
        JSONObject json = getWallpaperSettings(true);
        JsonUtil.putBoolean(json, "darkGlass", darkGlass);
        Options.getOnMainThread().invalidate();
    }

    private static JSONObject getShiftSettings(boolean create) {
        JSONObject json = getWallpaperSettings(create);

        return JsonUtil.getJSONObject(json, "shift", create);
    }

    private static JSONObject getSoundSettings(boolean create) {
        JSONObject json = getWallpaperSettings(create);

        return JsonUtil.getJSONObject(json, "sound", create);
    }

    /**
     * Common root for every setting here; the shift and sound helpers go through it, so with
     * create true the wallpaper node is requested before the child node.
     */
    private static JSONObject getWallpaperSettings(boolean create) {
        JSONObject json = Options.getInstance(create).getJson();
        JSONObject wallpaperSettings = JsonUtil.getJSONObject(json, "wallpaper", create);
        if (create) {
            Options.getOnMainThread().invalidate();
        }
        return wallpaperSettings;
    }
}
