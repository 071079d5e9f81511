package yo.app.alarm;

import rs.lib.ui.button.Control;

import yo.app.App;
import yo.lib.yogl.ui.timeBar.TimeBar;

/**
 * The time bar under the landscape: dragging it (or its cursor) moves the time of the moment.
 */
public class SunPanel extends Control {
	private final TimeBar timeBar;

	public SunPanel(App app) {
		name = "sunPanel";
		timeBar = new TimeBar(app.getModel().getLocation(), app.getModel().getMomentModel());
		timeBar.init();
		addChild(timeBar);
	}

	@Override
	protected void doLayout() {
		timeBar.setSize(getWidth(), getHeight());
	}

	public TimeBar getTimeBar() {
		return timeBar;
	}
}
