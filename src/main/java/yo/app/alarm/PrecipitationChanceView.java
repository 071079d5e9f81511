/*
 * Builds a non-interactive row of two labels, a localized chance text and a percentage, and keeps
 * it in sync with the moment weather model. The constructor assembles the row in a horizontal flow
 * layout, subscribes to the model's change event and does a first refresh. detach removes that
 * subscription. refresh hides the row when no probability exists, input tracing is on, or the
 * screen controller is blocked.
 */
package yo.app.alarm;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.Control;
import rs.lib.ui.button.ContentControl;
import rs.lib.ui.button.LayoutControl;
import rs.lib.ui.button.UiManager;
import rs.lib.flow.HorizontalFlowLayout;
import rs.lib.util.CoreUtil;
import yo.app.App;
import yo.lib.model.weather.model.part.Precipitation;

public class PrecipitationChanceView {
	private ContentControl container;
	private Button2 chanceLabel;
	private Button2 valueLabel;
	private AbstractLandscapeScreen screen;
	private final EventListener weatherListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			refresh();
		}
	};

	public PrecipitationChanceView(AbstractLandscapeScreen screen) {
		this.screen = screen;
		UiManager uiManager = screen.stage.getUiManager();
		HorizontalFlowLayout flowLayout = new HorizontalFlowLayout();
		flowLayout.reversed = true;
		LayoutControl layout = new LayoutControl(flowLayout);
		this.chanceLabel = new Button2();
		this.chanceLabel.name = "yo-transparent-button";
		this.chanceLabel.supportsRtl = true;
		this.chanceLabel.init();
		// With the inner paddings removed, only the space appended to the label text separates the
		// two parts.
		this.chanceLabel.setTrailingPadding(0);
		this.chanceLabel.ensureLabel().setStyle(uiManager.rootContainer.getFontStyle());
		layout.addChild(this.chanceLabel);
		this.valueLabel = new Button2();
		this.valueLabel.supportsRtl = true;
		this.valueLabel.name = "yo-transparent-button";
		this.valueLabel.init();
		this.valueLabel.setLeadingPadding(0);
		this.valueLabel.ensureLabel().setStyle(uiManager.rootContainer.getFontStyle());
		layout.addChild(this.valueLabel);
		this.container = new ContentControl(layout);
		this.container.name = "precipitationChance";
		this.container.supportsRtl = true;
		this.container.setInteractive(false);
		this.container.setVisible(false);
		// Each change of the moment model refreshes the row; detach must remove this listener.
		screen.getApp().getModel().getMomentModel().onChange.addListener(this.weatherListener);
		this.container.setVisible(false);
		refresh();
	}
	
	public void detach() {
		screen.getApp().getModel().getMomentModel().onChange.removeListener(this.weatherListener);
	}
	
	private void refresh() {
		App app = this.screen.getApp();
		Precipitation precipitation = app.getModel().getMomentModel().weather.sky.precipitation;
		float probability = Float.NaN;
		if (precipitation.have()) {
			probability = precipitation.probability;
		}
		// Probability stays NaN when no precipitation data exists, which alone hides the row.
		boolean isVisible = !Float.isNaN(probability) && !Logger.traceInput && !app.getScreenController().isBlocked();
		// The screen is invalidated only when visibility actually changes, not on every weather
		// update.
		if (this.container.isVisible() != isVisible) {
			this.container.setVisible(isVisible);
			this.screen.invalidate();
		}
		if (!isVisible) return;
		String label;
		// The mode picks the label. Any other mode, including null, gets the generic text.
		if (CoreUtil.equalsNullSafe(precipitation.mode, "rain")) {
			label = RsLocale.localize("Rain chance");
		}
		else
		if (CoreUtil.equalsNullSafe(precipitation.mode, "snow")) {
			label = RsLocale.localize("Snow chance");
		}
		else {
			label = RsLocale.localize("Precipitation chance");
		}
		label += " ";
		this.chanceLabel.setText(label);
		
		// The probability is a fraction: 0.354 gives "35%" and 1.0 gives "100%".
		String percent = "" + Math.round(probability * 100) + "%";
		this.valueLabel.setText(percent);
	}

	public Control getView () {
		return this.container;
	}
}
