/*
 * Drives one forecast home-screen widget. A ForecastViewController built over the location's
 * moment model renders the widget, and this class pushes its RemoteViews through AppWidgetManager
 * whenever the presenter, the moment model, the location time updater or the orientation signal
 * reports a change. The widget size is picked in dp from a stored config or from launcher options,
 * then converted to pixels: portrait uses min width with max height, landscape uses max width with
 * min height. onStartUpdates attaches the model listeners and onDispose detaches them, so the two
 * are meant to be paired. Two factories supply click intents: today-button clicks open an
 * activity, and other clicks broadcast an update to ForecastWidgetProvider.
 */
package yo.widget.forecast;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.widget.RemoteViews;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.DisplayUtil;

import yo.app.R;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.WidgetMomentChangeEvent;
import yo.host.task.LocationTimeUpdater;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;
import yo.notification.OngoingNotificationController;
import yo.widget.WeatherWidgetController2;
import yo.widget.WidgetConfig;
import yo.widget.WidgetInfo;
import yo.widget.WidgetSize;
import yo.widget.forecast.cell.CellModel;
import yo.widget.forecast.cell.ForecastViewController;

public class ForecastWidgetController extends WeatherWidgetController2 implements Host.OrientationListener, ForecastWidgetListener {
    /**
     * Last launcher-reported size in dp; it is rebuilt in onOptionsChanged and sanitized again on
     * every updateSize call.
     */
    private WidgetSize widgetOptions;
    /**
     * Created once in the constructor and used for sizing, rendering and handling cell clicks for
     * the widget's whole life.
     */
    private ForecastViewController presenter;

    public ForecastWidgetController(Context context, WidgetInfo widgetInfo) {
        super(context, widgetInfo, "ForecastWidgetController");

        // Factory for today-button style clicks: it attaches widget id, location id and the
        // formatted date, and takes a fresh code from nextRequestCode(). The request code is part
        // of a PendingIntent's identity, so reusing one for an equal intent under
        // FLAG_UPDATE_CURRENT would overwrite the earlier extras.
        ActivityPendingIntentFactory todayIntentFactory = new ActivityPendingIntentFactory() {
            @Override
            public PendingIntent createPendingIntent(int day, boolean isTodayButtonAction, LocationInfo info, long time) {

                Intent intent = createIntent(isTodayButtonAction, day);
                putDateExtras(intent, time);
                return ForecastWidgetController.this.createPendingIntent(intent, isTodayButtonAction, nextRequestCode());
            }
        };

        // Factory for data clicks: the intent always carries day -1, and putRequestExtras adds
        // location, optional time and widget id.
        PendingIntentFactory dataIntentFactory = new PendingIntentFactory() {
            @Override
            public PendingIntent createPendingIntent(int day, boolean isTodayButtonAction, LocationInfo info, long time) {
                Intent intent;

                intent = createIntent(isTodayButtonAction, -1);
                putRequestExtras(intent, info, time);
                return ForecastWidgetController.this.createPendingIntent(intent, isTodayButtonAction, nextRequestCode());
            }
        };


        boolean isPortrait;
        if (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        } else {
            isPortrait = false;
        }
        int minWidth;
        int minHeight;
        // On API 15 and lower there are no app widget options to read, so with no stored config a
        // fixed size of 320x110 dp is assumed, or 640x110 dp on tablets.
        if (Build.VERSION.SDK_INT <= 15 && getConfig() == null) {
            DisplayMetrics dm = new DisplayMetrics();
            Display display = ((WindowManager) App.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(dm);
            int width = DisplayUtil.isTablet(this.context) ? 640 : 320;
            int height = 110;

            widgetOptions = new WidgetSize(width, height, width, height);
            minWidth = ViewUtils.dpToPx(this.context, width);
            minHeight = ViewUtils.dpToPx(this.context, height);
        }
        else {
            WidgetSize size;
            // Without a stored config the launcher options are read and passed through
            // checkProblemWidgetSize, which also registers this controller for orientation
            // changes.
            if (getConfig() == null) {
                Bundle options = createAppWidgetOptions();
                widgetOptions = new WidgetSize(options);
                size = checkProblemWidgetSize(widgetOptions);
            }
            else {
                size = getConfig();
            }

            // Follows the app widget options convention: portrait size is minWidth x maxHeight,
            // landscape size is maxWidth x minHeight.
            if (isPortrait) {
                minWidth = size.minWidth;
                minHeight = size.maxHeight;
            }
            else {
                minWidth = size.maxWidth;
                minHeight = size.minHeight;
            }

            minWidth = ViewUtils.dpToPx(this.context, minWidth);
            minHeight = ViewUtils.dpToPx(this.context, minHeight);
            Logger.log("init: ForecastWidgetController() isPortrait=" + isPortrait);
        }

        WidgetConfig config = getStyle();
        MomentModel moment = locationController.getMomentModel();
        presenter = new ForecastViewController(moment);
        presenter.setViewConfiguration(CellModel.fromWidgetConfig(config, widgetInfo));
        presenter.setSize(minWidth, minHeight, isPortrait);
        presenter.setExtraProvider(todayIntentFactory);
        presenter.setDataListener(dataIntentFactory);
        presenter.setFooterProvider(this);
        // Any change the presenter reports rebuilds the whole RemoteViews and pushes it to the
        // widget.
        presenter.listeners.add(new EventListener() {

            // presenter view changed
            @Override
            public void onEvent(Event e) {
                updateRemoteViews();
            }
        });

        // If the style has no entry for this widget id, the footer keeps the presenter's default
        // visibility.
        WidgetInfo info = config.getWidget(getWidgetId());
        if (info != null) {
            presenter.setFooterVisible(info.isShowControls());
        }

        showForecast = true;
    }

    /**
     * Returns a copy of size, leaving the input untouched. In portrait, a width that is
     * non-positive or wider in pixels than the smaller display side is treated as bogus and
     * replaced by the display width minus one forecast cell, in dp. For example, with a 1080 px
     * display, density 3 and a 150 px cell, (1080-150)/3 gives 310 dp. Zero maxWidth and maxHeight
     * are then filled from the mins, and a zero minHeight becomes 124 dp. In portrait, minHeight
     * is finally set to the input's maxHeight, which replaces any default chosen above.
     */
    private WidgetSize checkProblemWidgetSize(WidgetSize size) {
        logDebug("ForecastWidgetController", "checkProblemWidgetSize: %s", size);
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        int widgetWidth = ViewUtils.dpToPx(context, size.minWidth);
        int minDimension = Math.min(dm.widthPixels, dm.heightPixels);
        boolean isPortrait = true;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        else {
            isPortrait = false;
        }

        // if widget is wider than it can be it is possible that it is a wrong (oversized) value
        boolean isSuspiciousDevice = widgetWidth > minDimension || widgetWidth <= 0;

        WidgetSize result = size.copy();

        // Registered on every call; onDispose removes it.
        Host.getInstance().addOrientationListener(this);

        logDebug("ForecastWidgetController", "checkProblemWidgetSize: isSuspiciousDevice=%b, isPortrait=%b", isSuspiciousDevice, isPortrait);
        if (isSuspiciousDevice && isPortrait) {
            int cellWidth = context.getResources().getDimensionPixelSize(R.dimen.forecast_cell_width);
            int workingWidgetWidth = (int)((dm.widthPixels - cellWidth) / dm.density);

            result.minWidth = workingWidgetWidth;
            if (result.maxWidth == 0) {
                result.maxWidth = result.minWidth;
            }

            if (result.minHeight == 0) {
                result.minHeight = 124;
            }
            if (result.maxHeight == 0) {
                result.maxHeight = result.minHeight;
            }
            logDebug("ForecastWidgetController", "checkProblemWidgetSize.: display:w=%d,h=%d,den=%f, customMinWidth=%d", dm.widthPixels, dm.heightPixels, dm.density, workingWidgetWidth);
        }
        Logger.log("ForecastWidgetController.checkProblemWidgetSize() widgetOptions: minWidth=" + size.minWidth + ", maxWidth=" + size.maxWidth + ", minHeight=" + size.minHeight + ", maxHeight=" + size.maxHeight + ", display.width=" + dm.widthPixels + ", display.height=" + dm.heightPixels);

        if (isPortrait) {
            result.minHeight = size.maxHeight;
        }

        logDebug("ForecastWidgetController", "checkProblemWidgetSize: using %s", result);

        return result;
    }

    /**
     * The location id comes from the controller's current location rather than from info, but info
     * must not be null because getId() is called on it. The time extra is added only for a nonzero
     * time, as a formatted date-time.
     */
    protected void putRequestExtras(Intent intent, LocationInfo info, long time) {
        info.getId();
        intent.putExtra("locationId", locationController.getLocation().getId());
        if (time != 0) {
            intent.putExtra("time", TimeUtils.formatDateTime(time));
        }
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationController.getWidgetInfo().widgetId);
    }

    /**
     * Today-button intents launch an activity; all other intents are delivered as broadcasts.
     */
    private PendingIntent createPendingIntent(Intent intent, boolean isActivity, int requestCode) {
        if (isActivity) {
            return PendingIntent.getActivity(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return PendingIntent.getBroadcast(getContext(), requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * A today-button click reuses the app launch intent with action "open". Any other click
     * becomes an APPWIDGET_UPDATE broadcast to ForecastWidgetProvider carrying the day index in
     * "extra_item_id".
     */
    private Intent createIntent(boolean isTodayButtonAction, int day) {
        Intent intent;
        if (isTodayButtonAction) {
            intent = OngoingNotificationController.createLaunchIntent(context);
            intent.setAction("open");
        }
        else {
            intent = new Intent(getContext(), ForecastWidgetProvider.class);
            intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
            intent.putExtra("extra_item_id", day);
        }
        return intent;
    }

    /**
     * Unlike putRequestExtras, this always adds a date, formatted as a date only, with no time of
     * day.
     */
    private void putDateExtras(Intent intent, long time) {
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationController.getWidgetInfo().widgetId);
        intent.putExtra("locationId", locationController.getLocation().getId());
        intent.putExtra("date", TimeUtils.formatDate(time));
    }

    /**
     * Called when the launcher resizes the widget; the new options replace widgetOptions before
     * the view is sized again.
     */
    @Override
    public void onOptionsChanged(Bundle newOptions) {
        super.onOptionsChanged(newOptions);

        widgetOptions = new WidgetSize(newOptions);
        updateSize();
    }

    /**
     * checkProblemWidgetSize always runs, but a stored config overrides its result. Views are
     * pushed only when presenter.setSize returns true and updates are enabled.
     */
    private void updateSize() {
        WidgetSize size = checkProblemWidgetSize(widgetOptions);
        if (getConfig() != null) {
            size = getConfig();
        }

        boolean isPortrait;
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            isPortrait = true;
        }
        else {
            isPortrait = false;
        }

        int minWidth = isPortrait ? size.minWidth : size.maxWidth;
        int minHeight = isPortrait ? size.maxHeight : size.minHeight;

        minWidth = ViewUtils.dpToPx(context, minWidth);
        minHeight = ViewUtils.dpToPx(context, minHeight);
        presenter.setViewConfiguration(CellModel.fromWidgetConfig(getStyle(), getStyle().getWidget(getWidgetId())));
        if (!presenter.setSize(minWidth, minHeight, isPortrait)) {
            return;
        }

        if (!isUpdatesEnabled()) {
            return;
        }

        updateRemoteViews();
    }

    /**
     * Requires a location with a non-null id and throws IllegalStateException otherwise.
     */
    @Override
    protected void onStartUpdates() {
        Location location = locationController.getLocation();
        String locationId = location.getId();
        if (locationId == null) throw new IllegalStateException("location.getId() is null");

        LocationWeather weather = location.weather;

        //monitor location switch
        location.onChange.add(this.locationSwitchListener);

        RemoteConfigController controller = Host.getInstance().getSettings();

        // Weather cache loading and forecast auto-update setup are skipped while leak checking is
        // enabled.
        if (!Logger.leakCheckEnabled) {
            if (rs.lib.util.FeatureFlags.weatherCacheEnabled) Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
            WeatherUpdater updater = weather.forecast.getAutoUpdater();
            updater.background = true;
            updater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            // The auto-update flag is taken from isAggressiveDownloadForbidden();
            // autoUpdateListener applies the same value again whenever the remote config changes.
            weather.forecast.setAutoUpdate(controller.isAggressiveDownloadForbidden());
        }

        controller.configChanged.add(autoUpdateListener);
        updateViewsIfIdle();

        locationController.getMomentModel().onChange.add(momentListener);

        Host.getInstance().getLocationTimeUpdater().changedSignal.add(widgetMomentChangeListener);

        presenter.onUpdate();
    }

    /**
     * Undoes the registrations made in onStartUpdates and checkProblemWidgetSize, and clears the
     * dispatcher and presenter listeners.
     */
    @Override
    protected void onDispose() {
        Location location = locationController.getLocation();
        if (location.onChange.hasListener(locationSwitchListener)) {
            location.onChange.remove(locationSwitchListener);
        }
        locationController.getMomentModel().onChange.remove(momentListener);
        Host.getInstance().getLocationTimeUpdater().changedSignal.remove(widgetMomentChangeListener);
        Host.getInstance().removeOrientationListener(this);
        eventDispatcher.removeAllListeners();
        Host.getInstance().getSettings().configChanged.remove(autoUpdateListener);
        presenter.clearListeners();
    }

    /**
     * The style is applied in every case, but the refresh and configuration buttons are bound only
     * once the widget is configured.
     */
    @Override
    public void fillViews(RemoteViews view) {
        applyStyle(view);
        if (!configured) return;

        bindRefreshButton(view);
        // A fresh request code keeps this configuration PendingIntent from being matched with
        // earlier ones.
        requestCodeCounter++;
        int requestCode = requestCodeCounter;
        Intent intent = createIntentFor(ForecastWidgetConfigurationActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        view.setOnClickPendingIntent(R.id.btn_configuration, pendingIntent);
    }

    /**
     * Ignored on API 15 and lower, where the size is fixed. Otherwise the widget is sized again
     * for the new orientation and then refreshed.
     */
    @Override
    public void onOrientationChanged(boolean isOrientationPortrait) {
        logDebug("ForecastWidgetController", "onOrientationChanged: isPortrait=%b", isOrientationPortrait);
        if(Build.VERSION.SDK_INT > 15) {
            updateSize();
            onResume();
        }
    }

    public void pushRemoteViews() {
    }

    /**
     * A null view means the controller is disposed or the time updater is missing; in that case
     * nothing is sent.
     */
    @Override
    protected void updateRemoteViews() {
        logDebug("ForecastWidgetController", "doUpdateRemoteViews");
        RemoteViews view = createRemoteViews();
        if (view == null) return;

        AppWidgetManager.getInstance(context).updateAppWidget(getWidgetId(), view);
    }

    /**
     * The presenter is updated on every call with the selected day, style, refresh state and
     * footer visibility before it builds the views. Returns null once disposed.
     */
    @Nullable
    @Override
    public RemoteViews createRemoteViews() {
        if (disposed) {
            return null;
        }

        WidgetInfo info = locationController.getWidgetInfo();
        int selectedDay = 0;
        // The selected day is read from the location time updater's counter only once the widget is
        // configured; otherwise it stays at day 0.
        if (configured) {
            LocationTimeUpdater timeDependentHostEventProducer = Host.getInstance().getLocationTimeUpdater();
            if (timeDependentHostEventProducer == null) return null;
            selectedDay = timeDependentHostEventProducer.getCounter(info.widgetId);
        }

        logDebug("ForecastWidgetController", "createView: id=%d, selectedDay=%d", info.widgetId, selectedDay);
        WidgetConfig config = getStyle();
        presenter.setSelectedDay(selectedDay);
        presenter.setViewConfiguration(CellModel.fromWidgetConfig(config, info));
        // The additional section is shown only while a refresh is in progress.
        presenter.setAdditionalSectionVisible(isRefreshing);
        WidgetInfo widget = config.getWidget(getWidgetId());
        if (widget != null) {
            presenter.setFooterVisible(widget.isShowControls());
        }
        return presenter.buildRemoteViews();
    }

    /**
     * Clicks are forwarded to the presenter only when the widget is configured.
     */
    @Override
    public void handleIntent(Intent intent) {
        logDebug("ForecastWidgetController", "onReceive: widgetId=%d, intent=%s", locationController.getWidgetInfo().widgetId, intent);

        if (locationController == null) {
            return;
        }

        if (!isConfigured()) {
            return;
        }

        //service presenter clicks
        presenter.handleIntent(intent);
    }

    /**
     * Skipped while refreshing, which presumably redraws the views itself.
     */
    @Override
    public void onResume() {
        if (this.isRefreshing) {
            return;
        }

        updateViewsIfIdle();
    }

    /**
     * A stored config size takes priority over the launcher options in updateSize.
     */
    @Override
    public void setConfig(WidgetSize config) {
        super.setConfig(config);
        updateSize();
    }

    /**
     * Presenter cells accept clicks only while the widget is configured.
     */
    @Override
    public void setConfigured(boolean isConfigured) {
        super.setConfigured(isConfigured);
        presenter.setInteractionEnabled(isConfigured);
    }

    private EventListener autoUpdateListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            boolean autoUpdate = Host.getInstance().getSettings().isAggressiveDownloadForbidden();
            locationController.getLocation().weather.forecast.setAutoUpdate(autoUpdate);
        }
    };

    /**
     * Acts only when the location has switched to another place. It then reloads the cached
     * forecast for the new location id, under the same leak-check and cache flags as
     * onStartUpdates.
     */
    private EventListener locationSwitchListener = new EventListener() {
        
        @Override
         public void onEvent(Event event) {
            ObjectEvent e = (ObjectEvent)event;
            LocationDelta delta = (LocationDelta)e.payload;
            if (!delta.switched) {
                return;
            }
            if (!Logger.leakCheckEnabled && rs.lib.util.FeatureFlags.weatherCacheEnabled) {
                Location location = locationController.getLocation();
                Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "forecast");
            }
        }
    };

    /**
     * Ignored while refreshing. Otherwise the views update only when the delta marks everything,
     * weather or day as changed, or carries a location change.
     */
    private EventListener momentListener = new EventListener() {

        @Override
        public void onEvent(Event event) {
            if (isRefreshing) {
                return;
            }
            ObjectEvent e = (ObjectEvent)event;
            MomentModelDelta delta = (MomentModelDelta)e.payload;
            if (!delta.all && !delta.weather && !delta.day && delta.location == null) {
                return;
            }
            updateViewsIfIdle();
        }
    };

    private EventListener widgetMomentChangeListener = new EventListener() {
        
        @Override
        public void onEvent(Event event) {
            WidgetMomentChangeEvent e = (WidgetMomentChangeEvent)event;
            // The location time updater sends events for all widgets, so only those for this widget's
            // location are applied, ignoring case.
            if (!e.locationId.equalsIgnoreCase(locationController.getLocation().getId())) {
                return;
            }
            // The event is forwarded to the presenter without a direct view update here; the
            // presenter's listener is the path to updateRemoteViews.
            presenter.applyMomentChange(e);
        }
    };
}
