/*
 * Holds the distance settings for a landscape: near and far planes in meters, where the horizon
 * starts, how deep the horizon is and a horizontal shift for the horizon graph. A new instance
 * starts from the class-wide constants, and readJson overwrites all five fields from a JSON
 * object.
 */
package yo.lib.yogl.stage.landscape;

import org.json.JSONObject;

import rs.lib.json.JsonUtil;

public class DepthInfo {
	private static float NEAR_METERS = 300;
	private static float FAR_METERS = 1500;
	/**
	 * Never assigned, so it holds the float default of 0.
	 */
	private static float HORIZON_START_DEPTH;
	/**
	 * NaN marks the horizon depth as unset until JSON supplies a value.
	 */
	private static float HORIZON_METERS = Float.NaN;
	private static float HORIZON_GRAPH_SHIFT_X = 5000f;
	private float myNearMeters = NEAR_METERS;
	private float myFarMeters = FAR_METERS;
	private float myHorizonStartDepth = HORIZON_START_DEPTH;
	private float myHorizonMeters = HORIZON_METERS;
    private float myHorizonGraphShiftX = HORIZON_GRAPH_SHIFT_X;

	public DepthInfo() {
	}

	public float getNearMeters() {
		return myNearMeters;
	}

	public float getFarMeters() {
		return myFarMeters;
	}

	public float getHorizonStartDepth() {
		return myHorizonStartDepth;
	}

	public float getHorizonMeters() {
		return myHorizonMeters;
	}

    public float getHorizonGraphShiftX() {
        return myHorizonGraphShiftX;
    }

    /**
     * Each call's third argument is the same static constant that initialised the field, so the
     * fields are reassigned on every call.
     */
    public void readJson(JSONObject jsonObject) {
		myNearMeters = JsonUtil.getFloat(jsonObject, "nearMeters", NEAR_METERS);
		myFarMeters = JsonUtil.getFloat(jsonObject, "farMeters", FAR_METERS);
		myHorizonMeters = JsonUtil.getFloat(jsonObject, "horizonMeters", HORIZON_METERS);
		myHorizonStartDepth = JsonUtil.getFloat(jsonObject, "horizonStartDepth", HORIZON_START_DEPTH);
        myHorizonGraphShiftX = JsonUtil.getFloat(jsonObject, "horizonGraphShiftX", HORIZON_GRAPH_SHIFT_X);
	}
}
