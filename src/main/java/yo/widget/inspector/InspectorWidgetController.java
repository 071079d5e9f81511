/*
 * Keeps a location weather widget's RemoteViews in step with the moment model and the host's
 * location time updater. onStartUpdates refreshes once and then subscribes two listeners that call
 * updateViewsIfIdle; onDispose detaches the same instances. updateRemoteViews gets its views from
 * createRemoteViews, adds click intents for the root, the configuration button and refresh, and
 * pushes the result to AppWidgetManager. createRemoteViews picks a layout from the reported
 * minimum height and bold-font style, fills in the weather texts, and returns null when the
 * location has no info entry.
 */
package yo.widget.inspector;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.WidgetMomentChangeEvent;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelUtil;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WeatherWidgetController;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetInfo;

public class InspectorWidgetController extends WeatherWidgetController2 {

	private EventListener momentListener = new EventListener() {
		@Override
        public void onEvent(Event event) {
			// The event's moment is copied only when its location id equals this widget's location
			// id or resolved id; any other location just triggers a refresh with the current
			// model.
			WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
			if (!CoreUtil.equalsNullSafe(locationController.getLocation().getId(), e.locationId) && !CoreUtil.equalsNullSafe(locationController.getLocation().getResolvedId(), e.locationId)) {
				updateViewsIfIdle();
				return;
			}
			MomentModel model = locationController.getMomentModel();
			// The moment is assigned first and the whole model invalidated before apply, so apply
			// works from the new moment.
			model.moment.assign(e.moment);
			model.invalidateAll();
			model.apply();
			updateViewsIfIdle();
		}
	};
    private EventListener changeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            updateViewsIfIdle();
        }
    };
    /**
     * Started in onStartUpdates, disposed and nulled in onDispose, and applies its part of the
     * views on each updateRemoteViews.
     */
    private WeatherWidgetController extraHelper;

	public InspectorWidgetController(Context context, WidgetInfo info) {
		super(context, info, "InspectorWidgetController");
		extraHelper = new WeatherWidgetController(this);
	}

	@Override
	protected void onStartUpdates() {
		// Views are drawn once before the listeners are attached, so the widget shows data without
		// waiting for the first change event.
		updateViewsIfIdle();
		locationController.getMomentModel().onChange.add(changeListener);
		Host.getInstance().getLocationTimeUpdater().changedSignal.add(momentListener);
		extraHelper.start();
	}

	@Override
	protected void onDispose() {
		extraHelper.dispose();
		extraHelper = null;
        // Removing the same listener instances that onStartUpdates added stops further refreshes
        // for this widget.
        locationController.getMomentModel().onChange.remove(changeListener);
		Host.getInstance().getLocationTimeUpdater().changedSignal.remove(momentListener);
	}

	@SuppressLint({"NewApi", "InlinedApi"})
	@Override
	protected void updateRemoteViews() {
		RemoteViews views = createRemoteViews();
		// Null means the location info was missing, so nothing is pushed and the widget keeps its
		// previous views.
		if (views == null) return;
        views.setOnClickPendingIntent(R.id.root, createOpenAppIntent());
		extraHelper.applyViews(views);
		// A fresh request code on every update keeps this PendingIntent distinct, since
		// FLAG_UPDATE_CURRENT with an equal request code would reuse an existing PendingIntent and
		// only replace its extras.
		requestCodeCounter++;
		Intent intent = createIntentFor(InspectorWidgetConfigurationActivity.class);
		PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		views.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);

		bindRefreshButton(views);

		AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
		widgetManager.updateAppWidget(getWidgetId(), views);
	}

    @Nullable
	@Override
	public RemoteViews createRemoteViews() {
		RemoteViews views;
        int height = 0;
		int api = Build.VERSION.SDK_INT;
		// The size options bundle exists only from API 16, so older devices always get the plain
		// layout with no line4 toggle.
		if (api >= 16) {
			// size detection
			Bundle options = createAppWidgetOptions();
			int h = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

            height = h;

			boolean bt = getStyle().boldFont;
			int layoutId = R.layout.inspector_widget_layout;
			if (bt) layoutId = R.layout.inspector_widget_layout_bold;
			// The minimum height is in dp: 150 picks the 145 layout, 140 keeps the base layout but
			// shows line4 (over 130), and 120 hides line4.
			if (height >= 145) {
				layoutId = R.layout.inspector_widget_layout_145;
				if (bt) layoutId = R.layout.inspector_widget_layout_145_bold;
			}

			views = new RemoteViews(this.context.getPackageName(), layoutId);
            views.setViewVisibility(R.id.line4, height > 130 ? View.VISIBLE : View.GONE);
		}
		else {
			views = new RemoteViews(context.getPackageName(), R.layout.inspector_widget_layout);

		}

		updateBackground(views, R.id.widget_background);

		String locationId = locationController.getLocation().getResolvedId();
		LocationInfo info = LocationInfoCollection.geti().get(locationId);
		if (info == null) {
			Logger.logSevere("WidgetController.updateRemoteViews(), info is null, locationId=" + locationId + ", skipped");
			return null;
		}
		MomentModel model = locationController.getMomentModel();
		MomentWeather weather = model.weather;
		setViewText(views, R.id.location_name, info.formatTitle());
		String text = WeatherUtil.formatTemperature(weather, false);
		setViewText(views, R.id.temperature, text);

		updateWeatherIcon(views, R.id.weather_icon);
		text = WeatherUtil.formatWindSpeed(weather) + " " + WeatherUtil.formatWindDirection(weather);

		setViewText(views, R.id.wind, text);

		text = WeatherUtil.formatDescription(weather);
		setViewText(views, R.id.description, text);
		updatePressure(views, R.id.pressure);

		setViewText(views, R.id.feels_like, WeatherUtil.formatFeelsLike(weather));
		setViewText(views, R.id.humidity, WeatherUtil.formatHumidity(weather));
		setViewText(views, R.id.update_time, WeatherUtil.formatUpdateTime(weather));
        setViewText(views, R.id.dew_point, WeatherUtil.formatDewPoint(weather));
        setViewText(views, R.id.sunrise, MomentModelUtil.formatSunrise(model));
        setViewText(views, R.id.sunset, MomentModelUtil.formatSunset(model));

		WidgetInfo wi = getStyle().getWidget(getWidgetId());
		// Controls visibility is left as the layout defines it when no widget info is found for
		// this id.
		if (wi != null) {
			views.setViewVisibility(R.id.buttons_container, wi.isShowControls() ? View.VISIBLE : View.GONE);
		}
		applyStyle(views);
		return views;
	}

	@Override
	public void onOptionsChanged(Bundle bundle) {
		super.onOptionsChanged(bundle);
		updateViewsIfIdle();
	}

	@Override
	public void onResume() {
		updateViewsIfIdle();
	}

	@Override
	public void handleIntent(Intent intent) {
		super.handleIntent(intent);
		// Intents are ignored before a location controller exists, before configuration, or when
		// they carry no locationId.
		if (locationController == null) return;
		if (!isConfigured()) return;
		Bundle extras = intent.getExtras();
		String locationId = extras.getString("locationId");
		if (locationId == null) return;
		boolean switchedLocation = updateLocationIfChanged(locationId);
		// When the location is unchanged, the app is opened at this location.
		if (!switchedLocation) {
			openWeatherPage();
			return;
		}
	}
}
