/*
 * Drives one lantern hung from the house. A vertical stick tilts it by the house sway, and the
 * light model switches between its lit and unlit clips.
 */
package yo.lib.yogl.house;

import rs.lib.Logger;
import rs.lib.armature.stick.VerticalStick;
import rs.lib.display.DisplayObject;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class LanternPart extends LandscapePart {
	private VerticalStick stick;

	/**
	 * Instantiates a new lantern part.
	 */
	public LanternPart(String name) {
		super(name);

		add(new StaticObjectPart("body_mc", 400));
	}

	@Override
	protected void doAttach() {
		stick = new VerticalStick(getDob());
		// Gravity scale is randomized between 5.6 and 8.0 (8 × 0.7 up to 8 × 1.0), so lanterns do
		// not swing in step.
		stick.setGravityScale((8.0f * (float)(0.7f + 0.3f * Math.random())));
		stick.setDamping(0.98f);
		updateAngle();
	}

	@Override
	protected void doDetach() {
		stick.dispose();
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.light) {
			updateLight();
		}
	}

	/**
	 * Occurs on wind speed change.
	 */
	private void updateAngle() {
		// Wind events can arrive before attach or after the stick is created, so a missing stick
		// is skipped.
		if (stick == null) return;
		// The sway is negated before it is used as the offset. The cast assumes the parent is a
		// HousePart and fails for any other parent.
		float sway = -((HousePart)myParent).getSway();

		stick.setOffset(sway);
	}

	/**
	 * Updates lighting.
	 */
	private void updateLight() {
		if (getDob() == null) {
			Logger.logSevere("Lantern.updateLight(), mc missing");
			return;
		}
		// Exactly one of on_mc and off_mc is shown, and only the lit clip gets the "light" color
		// variant at distance 400.
		boolean darkForHuman = stageModel.light.isDarkForHuman();
		DisplayObject on = getContentContainer().getChildByName("on_mc");
		DisplayObject off = getContentContainer().getChildByName("off_mc");
		if (darkForHuman) {
			on.setVisible(true);
			off.setVisible(false);
			setDistanceColorTransform(on, 400, "light");
		}
		else {
			on.setVisible(false);
			off.setVisible(true);
			setDistanceColorTransform(off, 400);
		}
	}

	/**
	 * HousePart calls this after it recomputes its sway.
	 */
	public void refresh () {
		updateAngle();
	}

}
