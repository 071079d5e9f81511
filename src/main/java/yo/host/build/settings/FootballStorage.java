/*
 * Keeps the football game's seen flag, prize flag and high score under "game/football" in the
 * shared Options JSON, reading through the loaded Options and writing through the main-thread
 * Options.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class FootballStorage {

    public static boolean getSeen() {
        return JsonUtil.getBoolean(getFootballObject(false), "seen", false);
    }

    public static void markSeen() {
        // Both mark methods set their flag only once and return early when it is already true, so
        // repeat calls make no write and no invalidate.
        if (getSeen()) return;
        JSONObject root = getFootballObject(true);
        JsonUtil.putBoolean(root, "seen", true);
        Options.getOnMainThread().invalidate();
    }

    public static boolean getPrizeGranted() {
        return JsonUtil.getBoolean(getFootballObject(false), "prizeGranted", false);
    }

    public static void markPrizeGranted() {
        if (getPrizeGranted()) return;
        JSONObject root = getFootballObject(true);
        JsonUtil.putBoolean(root, "prizeGranted", true);
        Options.getOnMainThread().invalidate();
    }

    public static long getHighScore() {
        return JsonUtil.getLong(getFootballObject(false), "highScore", 0);
    }

    public static void setHighScore(long value) {
        // Stores whatever value is passed, even a lower one; only an unchanged value skips the
        // write.
        if ((float) getHighScore() == value) return;
        JSONObject root = getFootballObject(true);
        JsonUtil.putLong(root, "highScore", value);
        Options.getOnMainThread().invalidate();
    }

    private static JSONObject getFootballObject(boolean onMainThread) {
        Options o = Options.getInstance(onMainThread);
        JSONObject data = o.getJson();
        return JsonUtil.getJSONObject(data, "game/football", onMainThread);
    }
}
