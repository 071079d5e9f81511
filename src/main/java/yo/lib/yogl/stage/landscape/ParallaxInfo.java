/*
 * Reads parallax settings from JSON: quality, focus, radius factor and rotation speed. Missing
 * keys fall back to the class defaults of quality 1, focus 0 and speed 0.25. The radius factor is
 * accepted either as an object with x and y or as a single number used for both axes, and stays
 * null when absent.
 */
package yo.lib.yogl.stage.landscape;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;

public class ParallaxInfo {
    private int myQuality = 1;
    private float myFocus = 0;
    private Point2 myRadiusFactor = null;
    private float mySpeedRps = 0;

    private static int QUALITY = 1;
    private static float FOCUS = 0;
    public static float SPEED_RPS = 0.25f;

    public void readJson(JSONObject json) {
        myQuality = JsonUtil.getInt(json, "quality", QUALITY);
        myFocus = JsonUtil.getFloat(json, "focus", FOCUS);
        // Reset first so a second readJson on JSON without the key does not keep the previous
        // value.
        myRadiusFactor = null;
        JSONObject subs = null;
        try {
            Object v = json.has("radiusFactor") ? json.get("radiusFactor") : null;
            if(v instanceof JSONObject) {
                subs = (JSONObject)v;
            }
        } catch (JSONException e) {
            // JSONException from get is rethrown unchecked, so readJson declares no checked
            // exceptions.
            throw new RuntimeException(e);
        }
        if(subs != null) {
            float x = JsonUtil.getFloat(subs, "x");
            // A NaN x or y in the object form is rejected, with the whole JSON in the message.
            if(Float.isNaN(x)) {
                throw new NumberFormatException("x is unexpected, json..." + JsonUtil.toPrettyString(json));
            }
            float y = JsonUtil.getFloat(subs, "y");
            if(Float.isNaN(y)) {
                throw new NumberFormatException("y is unexpected, json..." + JsonUtil.toPrettyString(json));
            }
            myRadiusFactor = new Point2(x, y);
        }
        else {
            // NaN is the default, so a missing key leaves the factor null; a plain number such as
            // 1.5 gives (1.5, 1.5).
            float rf = JsonUtil.getFloat(json, "radiusFactor", Float.NaN);
            if (!Float.isNaN(rf)) {
                myRadiusFactor = new Point2(rf, rf);
            }
        }
        mySpeedRps = JsonUtil.getFloat(json, "speedRps", SPEED_RPS);
    }

    public int getQuality() {
        return myQuality;
    }

    public float getFocus() {
        return myFocus;
    }

    public Point2 getRadiusFactor() {
        return myRadiusFactor;
    }

    public float getSpeedRps() {
        return mySpeedRps;
    }
}
