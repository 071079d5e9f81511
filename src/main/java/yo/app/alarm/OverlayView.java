package yo.app.alarm;

import rs.lib.text.cache.FontStyle;
import rs.lib.ui.button.Control;

import yo.lib.yogl.ui.TimeIndicator;
import yo.lib.yogl.ui.TimeLabel;

/**
 * The clock over the landscape: the time of the moment shown.
 */
public class OverlayView extends Control {
	private final TimeIndicator timeIndicator;

	public OverlayView(AbstractLandscapeScreen screen, FontStyle clockStyle, FontStyle ampmStyle) {
		name = "overlay";
		timeIndicator = new TimeIndicator(screen.getApp().getModel().getMomentModel().moment);
		TimeLabel label = (TimeLabel) timeIndicator.getContent();
		label.fontStyle = clockStyle;
		label.ampmFontStyle = ampmStyle;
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
