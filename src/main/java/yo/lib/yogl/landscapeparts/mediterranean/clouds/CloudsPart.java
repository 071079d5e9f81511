/*
 * Keeps a distant cloud clip in step with the weather and light. The clip is shown only when the
 * sky is not overcast, and is then tinted with the light material at the part's distance.
 */
package yo.lib.yogl.landscapeparts.mediterranean.clouds;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

/**
 * The clouds drawn into the land over the sea horizon: lit by the sky light and hidden under
 * overcast, when the sky's own cloud cover takes over.
 */
public class CloudsPart extends LandscapePart {
	public static final float DISTANCE = 5000;

	public CloudsPart() {
		super("clouds_mc");
		setDistance(DISTANCE);
	}

	@Override
	protected void doAttach() {
		// Applies the current weather at once instead of waiting for the first model change.
		update();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather || delta.light) update();
	}

	private void update() {
		DisplayObject dob = getDob();
		if (dob == null) return;
		boolean overcast = stageModel.getWeather().sky.isOvercast();
		dob.setVisible(!overcast);
		if (overcast) return;
		// The tint goes to a body_mc child when the clip has one, otherwise to the whole clip.
		DisplayObject body = dob instanceof DisplayObjectContainer ? ((DisplayObjectContainer)dob).getChildByName("body_mc") : null;
		setDistanceColorTransform(body != null ? body : dob, myDistance, "light");
	}
}
