/*
 * Tints a ramp car's body, and its snow layer if present, for a parallax distance of 1500. The
 * lights layer is shown only when it is dark for humans. Everything is recomputed on attach and
 * whenever the light or the whole model changes.
 */
package yo.lib.yogl.rampcars;

import rs.lib.display.DisplayObject;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class BodyLightsPart extends LandscapePart {

	public BodyLightsPart(String id) {
		super(id);
		setParallaxDistance(1500);
	}

	@Override
	protected void doAttach() {
		updateLights();
	}

	@Override
	protected void doDetach() {
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLights();
		}
	}

	private void updateLights() {
		boolean isDark = stageModel.light.isDarkForHuman();
		DisplayObject lights = getContentContainer().getChildByName("lights_mc");
		
		setDistanceColorTransform(getContentContainer().getChildByName("body_mc"), 1500);

		DisplayObject snow = getContentContainer().getChildByName("snow_mc");
		if (snow != null) setDistanceColorTransform(snow, 1500, "snow");

		lights.setVisible(isDark);

		// In daylight the lights stay hidden, so their tint is not computed.
		if (!isDark) return;

		setDistanceColorTransform(lights, 200, "light");
	}

}
