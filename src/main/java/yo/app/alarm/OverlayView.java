package yo.app.alarm;

import rs.lib.ui.button.Control;

import yo.lib.yogl.ui.TimeIndicator;

/**
 * The clock over the landscape: the time of the moment shown.
 */
public class OverlayView extends Control {
	private final TimeIndicator timeIndicator;

	public OverlayView(AbstractLandscapeScreen screen) {
		name = "overlay";
		timeIndicator = new TimeIndicator(screen.getApp().getModel().getMomentModel().moment);
		timeIndicator.init();
		addChild(timeIndicator);
	}

	@Override
	protected void doLayout() {
		timeIndicator.validate();
		setSizeInternal(timeIndicator.getWidth(), timeIndicator.getHeight(), false);
	}

	public TimeIndicator getTimeIndicator() {
		return timeIndicator;
	}
}
