/*
 * Shows a smoke plume on the far mountains whose puffs follow the 2D wind, the light color and a
 * local-time schedule. doStart builds the schedule and the Smoke object, and attach adds the smoke
 * and listens for schedule changes. updatePlayState combines the play flag, the schedule state and
 * the animate flag to start or stop it.
 */
package yo.lib.yogl.mountains;

import java.util.ArrayList;

import rs.lib.display.TextureRegion;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.LocalTimeMonitor;
import rs.lib.time.LocalTimeMonitorEvent;
import rs.lib.util.CoreUtil;

import yo.lib.yogl.effects.smoke.Smoke;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class SmokePart extends LandscapePart {

	public static float parallaxDistance = 7000;
	/**
	 * When true, the smoke plays whatever the schedule says.
	 */
	private static boolean alwaysPlay = false;

	/** smoke puffs model. */
	private Smoke smoke;
	private LocalTimeMonitor timeline;
	/**
	 * Set true only by a schedule change while the moment is live. Play changes then fade in or
	 * out instead of snapping.
	 */
	private boolean animate = false;

	/** Reacts to timeline state changes. */
	private EventListener momentListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			animate = stageModel.moment.isLive();
			updatePlayState();
		}
	};

	/**
	 * Instantiates a new smoke part.
	 */
	public SmokePart () {
		super("smoke_mc");
		setParallaxDistance(parallaxDistance);
	}

	@Override
	protected void doStart() {
		timeline = new LocalTimeMonitor();
        // This local list shadows the field, hence this.timeline below. States alternate between
        // "ok" and unnamed, and smoke plays only while the current state is "ok": between 0.5 and
        // 3 it plays, between 3 and 6 it does not.
        ArrayList<LocalTimeMonitorEvent> timeline = new ArrayList<LocalTimeMonitorEvent>();

        timeline.add(new LocalTimeMonitorEvent(0.5f, "ok"));
        timeline.add(new LocalTimeMonitorEvent(3f, ""));
        timeline.add(new LocalTimeMonitorEvent(6f, "ok"));
        timeline.add(new LocalTimeMonitorEvent(7f, ""));
        timeline.add(new LocalTimeMonitorEvent(8f, "ok"));
        timeline.add(new LocalTimeMonitorEvent(9f, ""));
        timeline.add(new LocalTimeMonitorEvent(14f, "ok"));
        timeline.add(new LocalTimeMonitorEvent(15.083333f, ""));
        timeline.add(new LocalTimeMonitorEvent(19f, "ok"));
        timeline.add(new LocalTimeMonitorEvent(20f, ""));

        this.timeline.setStates(timeline);
        this.timeline.setMoment(stageModel.momentModel.moment);

		TextureRegion[] textures = myLandscape.getYoStage().getTextureController().landscapeShareTask.getSpriteTree().getTextures("Puff2");

		float vscale = getVectorScale();

		Smoke smk = new Smoke();
		smk.setPuffTextures(textures);
		// Position and scale are given in vector units and multiplied by the vector scale.
		smk.setX(1095 * getVectorScale());
		smk.setY(35 * getVectorScale());
		smk.setScaleX(0.75f * vscale);
		smk.setScaleY(0.75f * vscale);
		smk.setTemperature(0);
		smoke = smk;
	}

	@Override
	protected void doDispose() {
		// timeline is null when doStart never ran, and smoke is then null too, so cleanup is
		// skipped.
		if (timeline == null) return;
		timeline.dispose();
		smoke.dispose();
		smoke = null;
	}

	@Override
	protected void doAttach() {
		getContentContainer().addChild(smoke);
		timeline.onChange.add(momentListener);
		updateWind();
	}

	@Override
	protected void doDetach() {
		getContentContainer().removeChild(smoke);
		timeline.onChange.remove(momentListener);
	}

	@Override
	protected void doPlay(boolean value) {
		updatePlayState();
    }

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (delta.all || delta.weather) {
			// A weather change makes the smoke jump to its new state instead of fading.
			animate = false;
			updateWind();
		}
		else if (delta.light) {
			updateColor();
		}
	}

	private void updateWind() {
		float wind2d = stageModel.getWindSpeed2d();
		// A NaN wind speed is treated as calm.
		if (Float.isNaN(wind2d)) wind2d = 0;
		if (smoke.getWindSpeed() != wind2d) {
			smoke.setWindSpeed(wind2d);
			if (smoke.isPlay()) {
				// When the wind changes during play, the puffs are cleared and refilled at once so
				// the plume matches the new wind.
				smoke.clearPuffs();
				smoke.saturate();
			}
		}
		updatePlayState();
		updateColor();
	}

	private void updateColor() {
	    float[] colorTransform = smoke.requestColorTransform();

	    stageModel.findColorTransform(colorTransform, parallaxDistance);
	    smoke.applyColorTransform();
	}

	private void updatePlayState() {
		boolean doplay = isPlay() && (CoreUtil.equalsNullSafe(timeline.getCurrentStateName(), "ok") || alwaysPlay);
		// Nothing is done when the smoke is already in the wanted state. Otherwise animate chooses
		// between a smooth transition and an instant saturate or clear.
		if (smoke.isPlay() == doplay) return;
		if (animate) {
			if (doplay) smoke.smoothPlay();
			else smoke.smoothStop();
		}
		else {
			if (doplay) smoke.saturate();
			else smoke.clearPuffs();
			smoke.setPlay(doplay);
		}
	}

}
