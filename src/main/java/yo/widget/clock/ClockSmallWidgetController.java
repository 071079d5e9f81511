/*
 * Builds the small clock widget's RemoteViews from a ClockWidgetController for the clock face and
 * a ForecastViewController shown below it when the widget is tall enough. setSize decides whether
 * the extended layout is used and splits the height between the two parts. buildRemoteViews then
 * reads that choice along with the settings from setSettings. setSettings must come before
 * buildRemoteViews, which reads settings fields directly. Intents reach the forecast panel only
 * while the widget is extended.
 */
package yo.widget.clock;

import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import rs.lib.App;

import yo.app.R;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.moment.MomentModel;
import yo.widget.clock.views.ExtendedClockWidget;
import yo.widget.forecast.ActivityPendingIntentFactory;
import yo.widget.forecast.PendingIntentFactory;
import yo.widget.forecast.cell.CellModel;
import yo.widget.forecast.cell.ForecastViewController;
import yo.widget.forecast.color.ColorAdjuster;

/**
 * Container for ClockWidgetController and ForecastViewController 
 *
 */
public class ClockSmallWidgetController {
	private int forecastCount;
	private ForecastViewController forecastPanel;
	private Context context = App.getInstance().getContext();
	private PendingIntentFactory forecastViewport;
	private CellModel settings;
	private final ClockWidgetController widgetController;
	private ActivityPendingIntentFactory forecastUpdater;
	/**
	 * Set only by setSize. It stays false until a size is given, so buildRemoteViews and
	 * handleIntent treat the widget as clock-only.
	 */
	private boolean extended;
    private boolean showCalendar;

	public ClockSmallWidgetController(MomentModel momentModel){
		widgetController = new ClockWidgetController(momentModel);
		// The forecast panel is set up as a passive, bottom-aligned strip, with no inspector and
		// no cell selection.
		forecastPanel = new ForecastViewController(momentModel);
        forecastPanel.showInspector = false;
        forecastPanel.allowSelection = false;
		forecastPanel.bottomAligned = true;
 	}


	public RemoteViews buildRemoteViews(){
		// The calendar flag controls both the clock's click targets and whether the forecast cells
		// react to taps.
		widgetController.setShowCalendar(isShowCalendar());
		forecastPanel.setInteractionEnabled(isShowCalendar());

		ExtendedClockWidget model = new ExtendedClockWidget();
		model.backgroundRes = settings.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background;
		model.backgroundColor = settings.backgroundColor;
		model.alpha = settings.backgroundAlpha;
		// When extended, the clock sits on top of the forecast, so it gets a top-rounded
		// background. 0 means no override, and ClockWidgetController falls back to its rounded or
		// square default.
		widgetController.backgroundOverride = settings.roundedCorners && extended ? R.drawable.small_widget_top_rounded_background : 0;
		// forecastStyle is reset on every build, so a color from an earlier build with a visible
		// time row doesn't persist.
		boolean showForecast = extended && forecastPanel.isTimeRowVisible();
		widgetController.forecastStyle = null;
		if (showForecast) {
			ColorAdjuster.ColorState style = ColorAdjuster.resolveColor(settings, true);
			widgetController.forecastStyle = style;
		}
		model.clockView = widgetController.buildWidgetModel();
		// Non-extended builds keep this layout. Extended ones pick one of two forecast layouts
		// depending on whether the time row is visible.
		int layoutRes = R.layout.clock_small_extended_widget_layout;
		if (extended){
			// The stored forecast count is passed as the selected day before the forecast layout
			// is built.
			forecastPanel.setSelectedDay(forecastCount);
			forecastPanel.setExtraProvider(forecastUpdater);
			forecastPanel.setDataListener(forecastViewport);
			model.forecastView = forecastPanel.buildLayout();
			layoutRes = showForecast ? R.layout.clock_small_extended_widget_forecast_layout : R.layout.clock_small_extended_widget_small_forecast_layout;
		}
		model.setLayoutRes(layoutRes);
		return model.createRemoteViews();
	}
	
	public void setSettings(CellModel settings){
		this.settings = settings;
		widgetController.setSettings(settings);
		forecastPanel.setViewConfiguration(settings);
	}
	
	public void setForecastUpdater(ActivityPendingIntentFactory updater){
		this.forecastUpdater = updater;
	}
	
	public ClockWidgetController getWidgetController(){
		return widgetController;
	}
	
	public void setDimmed(boolean dimmed){
		widgetController.setDimmed(dimmed);
		forecastPanel.setAdditionalSectionVisible(dimmed);
	}

	public void setSize(int width, int height, boolean animate) {
		int minBigHeight = context.getResources().getDimensionPixelSize(R.dimen.small_clock_widget_min_big_height);
		// Reset first, so every early return leaves the widget in clock-only mode.
		extended = false;
		
		// Example: take minBigHeight 200, half_content_margin 8 and a preferred cell width of 100.
		// A height of 150 gives the clock all 150 px. A height of 290 (below 308) gives the clock
		// exactly 200. A height of 400 gives the clock 208 and the forecast 192, and sets
		// extended.
		if (height < minBigHeight){
			widgetController.setSize(width, height, animate);
			return;
		}
		
		ViewUtils.dpToPx(context, 32);
		int minForecast = forecastPanel.getPreferredCellWidth();
		int clockHeight = context.getResources().getDimensionPixelSize(R.dimen.half_content_margin) + minBigHeight;
		if (height < minForecast + clockHeight){
			widgetController.setSize(width, minBigHeight, animate);
			return;
		}
		widgetController.setSize(width, clockHeight, animate);
		forecastPanel.setSize(width, height - clockHeight, animate); 
		extended = true;
	}

	public void setForecastViewport(PendingIntentFactory forecastViewport) {
		this.forecastViewport = forecastViewport;
	}

	/**
	 * Intents are ignored while clock-only, because the forecast panel is not part of the built
	 * views then.
	 */
	public void handleIntent(Intent intent) {
		if (!extended){
			return;
		}
		
		forecastPanel.handleIntent(intent);
	}
	public void setForecastCount(int forecastCount) {
		this.forecastCount = forecastCount;
	}

    public void setShowCalendar(boolean showCalendar) {
        this.showCalendar = showCalendar;
    }

    public boolean isShowCalendar() {
        return showCalendar;
    }
}
