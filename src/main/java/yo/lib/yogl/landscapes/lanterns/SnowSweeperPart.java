/*
 * Shows a snow sweeper figure and a snowy base, and hides the whole part while New Year garlands
 * are shown. On the notable date 2 it swaps the sweeper for an AngelPart child. refresh() runs on
 * attach, on garland visibility changes and on day or full model deltas; light-only deltas just
 * recolour. refresh() sets the sweeper field that colorSweepers() reads, so it must run first.
 */
package yo.lib.yogl.landscapes.lanterns;

public class SnowSweeperPart extends yo.lib.yogl.stage.landscape.LandscapePart {

	private rs.lib.display.DisplayObject sweeper;
	private yo.lib.yogl.stage.landscape.LandscapePart angelPart;

	private rs.lib.event.EventListener garlandListener = new rs.lib.event.EventListener() {

		@Override
		public void onEvent (rs.lib.event.Event e) {
			refresh();			
		}
	};

	/**
	 * Holds "angel" or null, and lets refresh rebuild the angel only when the state changes.
	 */
	private String currentState = null;

	public SnowSweeperPart (String name) {
		super(name);
	}

	@Override
	protected void doInit () {
		setDistance(270);
	}

	@Override
	protected void doAttach () {
		refresh();
		stageModel.newYearMonitor.onGarlandsVisibleChange.add(garlandListener);
	}

	@Override
	protected void doDetach () {
		stageModel.newYearMonitor.onGarlandsVisibleChange.remove(garlandListener);
	}

	@Override
	protected void doStageModelChange (yo.lib.yogl.stage.model.YoStageModelDelta delta) {
		if (delta.all || delta.day) {
			refresh();
		} else if (delta.light) {
			colorSweepers();
		}
	}

	private void refresh () {
		getDob().setVisible(!stageModel.newYearMonitor.toShowGarlands());

		boolean isAngelDay = stageModel.getDay().isNotableDate(2);
		String state = isAngelDay ? "angel" : null;

		// Compares null-safely, because null is the normal non-angel state.
		if (!rs.lib.util.CoreUtil.equalsNullSafe(currentState, state)) {
			currentState = state;

			AngelPart newAngelPart = null;

			if (rs.lib.util.CoreUtil.equalsNullSafe(currentState, "angel")) {
				newAngelPart = new AngelPart("angel");
			}

			// A change to "angel" adds a fresh AngelPart. A change back to null disposes the old
			// one and clears the field.
			if (angelPart != newAngelPart) {
				if (angelPart != null) {
					angelPart.dispose();
				}

				angelPart = newAngelPart;

				if (angelPart != null) {
					add(angelPart);
				}
			}
		}

		rs.lib.display.DisplayObjectContainer content = getContentContainer();

		sweeper = content.getChildByName("sweeper");
		// The sweeper is also hidden while an angel is present, so the two never show together.
		sweeper.setVisible(!stageModel.newYearMonitor.toShowGarlands() && angelPart == null);

		colorSweepers();
	}

	private void colorSweepers () {
		// A hidden sweeper is not retinted, but the base always is.
		if (sweeper.isVisible()) {
			tintSnow(sweeper);
		}

		rs.lib.display.DisplayObjectContainer content = getContentContainer();
		tintSnow(content.getChildByName("base"));
	}

	private void tintSnow (rs.lib.display.DisplayObject dob) {
		// Only a container can have a "snow" child. Any other object is tinted whole as ground.
		rs.lib.display.DisplayObject snow = dob instanceof rs.lib.display.DisplayObjectContainer ? ((rs.lib.display.DisplayObjectContainer)dob).getChildByName("snow") : null;

		if (snow != null) {
			float[] t = snow.requestColorTransform();
			stageModel.findColorTransform(t, 225, "snow");
			snow.applyColorTransform();

			// When snow exists, the ground tint goes to the container's "body" child and not to
			// the whole container.
			dob = ((rs.lib.display.DisplayObjectContainer)dob).getChildByName("body");
		}

		float[] t = dob.requestColorTransform();
		stageModel.findColorTransform(t, 225, "ground");
		dob.applyColorTransform();
	}
}
