/*
 * Animates a pine tree. On attach, each child container except the trunk gets a
 * PineSwayController, and a timer ticks all the controllers to rotate their branches. The timer
 * runs only while the part plays, controllers exist and the 2D wind is nonzero. Stage model
 * changes go to the controllers before the timer state is checked again.
 */
package yo.lib.yogl.pine;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class PinePart extends LandscapePart {

	/** Animation ticker. */
    private DelayTimer ticker = new DelayTimer((long)(33.333332f * Logger.minScale));

    /** Specific sway controllers for every branch. */
	private ArrayList<PineSwayController> swayers;

	/**
	 * Instantiates a new pine part.
	 */
	public PinePart() {
		super("pine_mc");

		ticker.onTick.add(tickListener);

		add(new StaticObjectPart("trunk_mc", 400));
	}

	@Override
	protected void doDispose() {
		ticker.onTick.remove(tickListener);
		ticker.stop();
		ticker = null;
	}

	@Override
	protected void doAttach() {
		// Without a display object no controllers are made. swayers then stays null, so the ticker
		// never starts.
		if (getDob() == null) return;

		swayers = new ArrayList<PineSwayController>();
		ArrayList<DisplayObjectContainer> nodes = new ArrayList<DisplayObjectContainer>();
		int n = getContentContainer().children.size();
		for (int i = 0; i < n; i++) {
			// Every non-null child is cast to a container, so each child must be one.
			DisplayObjectContainer child = (DisplayObjectContainer)getContentContainer().getChildAt(i);
			if (child != null) {
				if (!CoreUtil.equalsNullSafe(child.name, "trunk_mc")) {
					nodes.add(child);
				}
			}
		}

		n = nodes.size();
		for (int i = 0; i < n; i++) {
			DisplayObjectContainer branch = nodes.get(i);
			PineSwayController controller = new PineSwayController(stageModel, branch, getVectorScale());
			swayers.add(controller);
		}

		refreshSway();
	}

	@Override
	protected void doDetach() {
		// The ticker stops before swayers is nulled, so the tick listener never reads a null list.
		ticker.stop();
		if (swayers == null) return;
		for (int i = 0; i < swayers.size(); i++) {
			PineSwayController controller = swayers.get(i);
			controller.release();
		}

		swayers = null;
	}

	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		if (swayers == null) return;

		for (int i = 0; i < swayers.size(); i++) {
			PineSwayController controller = swayers.get(i);
			controller.handleDelta(delta);
		}

		// Sway is checked again only when the wind may have changed.
		if (delta.all || delta.weather) refreshSway();
	}

	@Override
	protected void doPlay(boolean value) {
		updateAnimation();
	}


	/**
	 * Starts or stops sway.
	 */
	private void refreshSway() {
		updateAnimation();
	}

	/**
	 * Starts or stops sway.
	 */
	private void updateAnimation() {
		float wind2d = stageModel.getWindSpeed2d();

		// A calm wind of 0 stops the ticker entirely, even while the part plays.
		boolean doplay = isPlay() && swayers != null && wind2d != 0;

		ticker.setRunning(doplay);
	}

	/**
	 * tickListener - animator for all branches.
	 */
    private EventListener tickListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			for (int i = 0; i < swayers.size(); i++) {
				PineSwayController swayer = swayers.get(i);
				swayer.update();
			}
		}
	};

}
