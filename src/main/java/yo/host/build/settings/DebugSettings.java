/*
 * Reads and writes developer flags and values kept under the "debug" object of the shared Options
 * JSON, with a nested class doing the same for "debug/parallax". Getters go through the loaded
 * Options, so they may run on any thread once loading is done, and they return a fixed default
 * when a key is absent. Setters fetch the object through the main-thread Options, so they throw
 * off the main thread; they then write the key and call invalidate. Fetching for writing also
 * posts one more invalidate to run later on the main thread.
 */
package yo.host.build.settings;

import org.json.JSONObject;

import rs.lib.App;
import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;

public class DebugSettings {
    /**
     * Absent keys read as false, as in the other boolean getters.
     */
    public static boolean getPanel() {
        return JsonUtil.getBoolean(getDebugObject(false), "panel", false);
    }

    /**
     * Writes through the main-thread Options, so a call from another thread throws before anything
     * is stored.
     */
    public static void setPanel(boolean value) {
        JsonUtil.putBoolean(getDebugObject(true), "panel", value);
        Options.getOnMainThread().invalidate();
    }

    public static boolean getVisibility() {
        return JsonUtil.getBoolean(getDebugObject(false), "visibility", false);
    }

    public static void setVisibility(boolean value) {
        JsonUtil.putBoolean(getDebugObject(true), "visibility", value);
        Options.getOnMainThread().invalidate();
    }

    public static boolean getFpsCounter() {
        return JsonUtil.getBoolean(getDebugObject(false), "fpsCounter", false);
    }

    public static void setFpsCounter(boolean value) {
        JsonUtil.putBoolean(getDebugObject(true), "fpsCounter", value);
        Options.getOnMainThread().invalidate();
    }

    public static boolean getVirtualReality() {
        return JsonUtil.getBoolean(getDebugObject(false), "virtualReality", false);
    }

    /**
     * Reads the key "c", not a key named after the method.
     */
    public static boolean getDebugFlag() {
        return JsonUtil.getBoolean(getDebugObject(false), "c", false);
    }

    public static boolean getOn() {
        return JsonUtil.getBoolean(getDebugObject(false), "on", false);
    }

    public static void setOn(boolean value) {
        JsonUtil.putBoolean(getDebugObject(true), "on", value);
        Options.getOnMainThread().invalidate();
    }

    public static boolean getLandscapesLockingDisabled() {
        return JsonUtil.getBoolean(getDebugObject(false), "isLandscapesLockingDisabled", false);
    }

    public static void setLandscapesLockingDisabled(boolean value) {
        JsonUtil.putBoolean(getDebugObject(true), "isLandscapesLockingDisabled", value);
        Options.getOnMainThread().invalidate();
    }

    /**
     * Returns null when no url is stored.
     */
    public static String getServerUrl() {
        return JsonUtil.getString(getDebugObject(false), "serverUrl", (String) null);
    }

    public static void setServerUrl(String url) {
        JsonUtil.putString(getDebugObject(true), "serverUrl", url);
        Options.getOnMainThread().invalidate();
    }

    /**
     * The onMainThread flag chooses the Options accessor and is passed on to JsonUtil when
     * fetching "debug". Only the main-thread path posts the extra invalidate, which runs after the
     * current main-thread work and comes in addition to the one each setter makes directly.
     */
    private static JSONObject getDebugObject(boolean onMainThread) {
        JSONObject root = Options.getInstance(onMainThread).getJson();
        JSONObject value = JsonUtil.getJSONObject(root, "debug", onMainThread);
        if (onMainThread) {
            App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    Options.getOnMainThread().invalidate();
                }
            });
        }
        return value;
    }

    /**
     * Parallax debug values, stored apart from the top-level debug keys so that both sets can use
     * the same names, such as "panel".
     */
    public static class ParallaxSettings {
        public static boolean getPanel() {
            return JsonUtil.getBoolean(getParallaxDebugObject(false), "panel", false);
        }

        public static void setPanel(boolean value) {
            JsonUtil.putBoolean(getParallaxDebugObject(true), "panel", value);
            Options.getOnMainThread().invalidate();
        }

        public static boolean getEnabled() {
            return JsonUtil.getBoolean(getParallaxDebugObject(false), "enabled", false);
        }

        public static void setEnabled(boolean value) {
            JsonUtil.putBoolean(getParallaxDebugObject(true), "enabled", value);
            Options.getOnMainThread().invalidate();
        }

        /**
         * An absent quality reads as -1.
         */
        public static int getQuality() {
            return JsonUtil.getInt(getParallaxDebugObject(false), "quality", -1);
        }

        public static void setQuality(int value) {
            JsonUtil.putInt(getParallaxDebugObject(true), "quality", value);
            Options.getOnMainThread().invalidate();
        }

        /**
         * Stored with putDouble but read back as a float; NaN when absent.
         */
        public static float getFocus() {
            return JsonUtil.getFloat(getParallaxDebugObject(false), "focus", Float.NaN);
        }

        public static void setFocus(float value) {
            // Skips the write when the value is unchanged. Since NaN never equals itself, passing
            // NaN always writes.
            if (getFocus() == value) return;
            JsonUtil.putDouble(getParallaxDebugObject(true), "focus", value);
            Options.getOnMainThread().invalidate();
        }

        /**
         * Fills the given point in place instead of returning one; each axis is NaN when its key
         * is missing.
         */
        public static void readRadius(Point2 vector) {
            JSONObject m = JsonUtil.getJSONObject(getParallaxDebugObject(false), "radius", false);
            vector.x = JsonUtil.getFloat(m, "x", Float.NaN);
            vector.y = JsonUtil.getFloat(m, "y", Float.NaN);
        }

        /**
         * Writes both axes as doubles into "radius" and calls invalidate once for the pair.
         */
        public static void writeRadius(Point2 vector) {
            JSONObject m = JsonUtil.getJSONObject(getParallaxDebugObject(true), "radius", true);
            JsonUtil.putDouble(m, "x", vector.x);
            JsonUtil.putDouble(m, "y", vector.y);
            Options.getOnMainThread().invalidate();
        }

        public static boolean getRadiusLock() {
            return JsonUtil.getBoolean(getParallaxDebugObject(false), "radiusLock", false);
        }

        public static void setRadiusLock(boolean value) {
            JsonUtil.putBoolean(getParallaxDebugObject(true), "radiusLock", value);
            Options.getOnMainThread().invalidate();
        }

        public static boolean getSpeedVisible() {
            return JsonUtil.getBoolean(getParallaxDebugObject(false), "speedVisible", false);
        }

        public static void setSpeedVisible(boolean value) {
            JsonUtil.putBoolean(getParallaxDebugObject(true), "speedVisible", value);
            Options.getOnMainThread().invalidate();
        }

        public static float getSpeedRps() {
            return JsonUtil.getFloat(getParallaxDebugObject(false), "speedRps", Float.NaN);
        }

        public static void setSpeedRps(float value) {
            // Same unchanged-value check as setFocus.
            if (getSpeedRps() == value) return;
            JsonUtil.putDouble(getParallaxDebugObject(true), "speedRps", value);
            Options.getOnMainThread().invalidate();
        }

        /**
         * Same scheme as getDebugObject, but reaches the nested object by the "debug/parallax"
         * path.
         */
        private static JSONObject getParallaxDebugObject(boolean onMainThread) {
            JSONObject root = Options.getInstance(onMainThread).getJson();
            JSONObject value = JsonUtil.getJSONObject(root, "debug/parallax", onMainThread);
            if (onMainThread) {
                App.getInstance().mainThreadController.post(new Runnable() {
                    @Override
                    public void run() {
                        Options.getOnMainThread().invalidate();
                    }
                });
            }
            return value;
        }

    }
}
