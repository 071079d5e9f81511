/*
 * Base controller for one home-screen weather widget. It keeps a WidgetModel for the widget's
 * location, and it redraws through the subclass's updateRemoteViews whenever pushRemoteViews runs.
 * The expected call order is: construct, then start (which hooks location and settings listeners
 * and configures auto-update), then dispose (which unhooks them and nulls the model).
 * refreshWeather starts reload tasks and attaches finish listeners. Each listener clears its task
 * and calls onLoadFinish, which clears isRefreshing once both task fields are null and then
 * redraws. All instances share the static requestCodeCounter, which gives their PendingIntents
 * distinct request codes.
 */
package yo.widget;

import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.CallSuper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.RemoteViews;

import java.util.concurrent.TimeUnit;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.util.AndroidUtil;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.ActivityStateTracker;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.task.LocationTimeUpdater;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Pressure;
import yo.notification.OngoingNotificationController;
import yo.widget.remoteviews.RemoteViewsHelper;
import yo.widget.small.NanoWidgetProvider;

public abstract class WeatherWidgetController2 {
    /**
     * Acts only when the location was switched (delta.switched). It then reloads cached current
     * weather for the newly selected location id, unless leak checking is on or cache updates are
     * disabled. start registers it and dispose removes it.
     */
    private EventListener locationChangeListener = new EventListener() {

        public void onEvent(Event event) {
            LocationDelta delta = (LocationDelta) ((ObjectEvent) event).payload;
            if (!delta.switched) {
                return;
            }
            if (Logger.leakCheckEnabled || !AndroidUtil.cacheUpdatesEnabled) {
                return;
            }
            Location location = locationController.getLocation();
            Host.getInstance().getModel().getLocationManager().updateWeatherFromCache(location.getId(), "current");
        }
    };
    /**
     * Runs on every remote config change. Like start, it passes the value of
     * isAggressiveDownloadForbidden straight to setAutoUpdate on current weather.
     */
    private EventListener settingsChangeListener = new EventListener() {

        public void onEvent(Event event) {
            boolean aggressiveDownloadForbidden = Host.getInstance().getSettings().isAggressiveDownloadForbidden();
            locationController.getLocation().weather.current.setAutoUpdate(aggressiveDownloadForbidden);
        }
    };
    /**
     * Created in the constructor and owned here; dispose disposes it and sets it to null, and
     * isDisposed tests that null.
     */
    protected WidgetModel locationController;
    /**
     * Copied from the widget info; createOpenAppIntent sends it as extra_target_id.
     */
    protected final int providerId;
    protected final WidgetInfo widgetLocationConfig;
    protected Context context;
    public Signal eventDispatcher = new Signal();
    /**
     * If updates not enabled, our portion of updateAppWidget request will be skipped.
     */
    public boolean updatesEnabled = true;
    /**
     * Set by dispose, but isDisposed checks locationController instead of this flag.
     */
    protected boolean disposed = false;
    private boolean started = false;
    protected boolean configured = true;
    /**
     * True while a reload task is pending. While it is set, refreshWeather and updateViewsIfIdle
     * return early, createRefreshIntent returns null and applyStyle dims the refresh icon.
     */
    protected boolean isRefreshing;
    /**
     * When true, refreshWeather also reloads the forecast; nothing in this class sets it.
     */
    protected boolean showForecast;
    private final String widgetTag;
    /**
     * One-second period used to line up the end of the refresh animation in onLoadFinish.
     */
    private static final long ONE_SECOND_MS = TimeUnit.SECONDS.toMillis(1);
    /**
     * Wall-clock time in milliseconds when the latest refreshWeather started; onLoadFinish
     * measures the elapsed time from here.
     */
    private long lastRefreshTime;
    /**
     * Static and shared by every controller, and incremented before each use, so the first request
     * code handed out is 1001.
     */
    public static int requestCodeCounter = 1000;
    /**
     * Non-null only while a reload is running with currentWeatherListener attached; the finish
     * listener or dispose clears it.
     */
    private WeatherLoadTask currentWeatherTask;
    private WeatherLoadTask forecastTask;
    /**
     * Only stored and returned through getConfig/setConfig here.
     */
    private WidgetSize config;
    private WidgetConfig style;

    protected abstract void onStartUpdates();

    protected abstract void onDispose();

    @CallSuper
    public void onOptionsChanged(Bundle newOptions) {
        // Builds a WidgetSize only to log it with the orientation; subclass overrides must call
        // super because of @CallSuper.
        WidgetSize config = new WidgetSize(newOptions);
        boolean isPortrait = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        Logger.logFormatted(widgetTag, "onAppWidgetOptionsChanged: isPortrait=%b, %s", isPortrait, config);
    }

    public void handleIntent(Intent intent) {
        // no common implementation
    }

    public WeatherWidgetController2(Context context, WidgetInfo widgetLocationConfig, String widgetTag) {
        this.context = context;
        this.widgetTag = widgetTag;
        String locationId = widgetLocationConfig.locationId;
        // Fails fast so that every controller has a location id before WidgetModel is built from
        // the same info.
        if (locationId == null) {
            throw new IllegalStateException("locationId is null");
        }
        this.locationController = new WidgetModel(widgetLocationConfig);
        this.providerId = widgetLocationConfig.providerId;
        this.widgetLocationConfig = widgetLocationConfig;
        // Starts from the host model's shared widget config; setStyle can replace it later.
        setStyle(Host.getInstance().getModel().getWidgetConfig());
    }

    public void dispose() {
        logDebug(widgetTag, "dispose: id=%d", getWidgetId());
        // Task listeners are detached first, so a reload that finishes after disposal does not
        // reach onLoadFinish.
        disposed = true;
        if (this.currentWeatherTask != null) {
            this.currentWeatherTask.onFinishSignal.removeListener(this.currentWeatherListener);
            this.currentWeatherTask = null;
        }
        if (this.forecastTask != null) {
            this.forecastTask.onFinishSignal.removeListener(this.forecastListener);
            this.forecastTask = null;
        }
        Location location = locationController.getLocation();
        // The listener is added only in start, so a controller disposed without being started may
        // not have it.
        if (location.onChange.hasListener(locationChangeListener)) {
            location.onChange.removeListener(locationChangeListener);
        }
        RemoteConfigController configController = Host.getInstance().getSettings();
        configController.configChanged.removeListener(settingsChangeListener);
        // onDispose runs before the model is disposed and nulled, so subclasses can still read
        // locationController inside it.
        onDispose();
        locationController.dispose();
        locationController = null;
    }

    public void onResume() {
        // does nothing
    }


    @Nullable
    public abstract RemoteViews createRemoteViews();

    protected abstract void updateRemoteViews();


    public void start() {
        if (Logger.traceWidgets) Logger.log("WidgetController.start(), id=" + getWidgetId());
        // Marks the controller as started before any listener is attached; isStarted reports this
        // flag.
        started = true;

        Location location = locationController.getLocation();
        location.onChange.addListener(locationChangeListener);
        LocationWeather weather = location.weather;

        RemoteConfigController configController = Host.getInstance().getSettings();

        // With leak checking on, the cache reload and auto-update setup are skipped, but the
        // settings listener and onStartUpdates still run.
        if (!Logger.leakCheckEnabled) {
            if (AndroidUtil.cacheUpdatesEnabled) {
                LocationManager manager = Host.getInstance().getModel().getLocationManager();
                String id = locationController.getWidgetInfo().locationId;
                manager.updateWeatherFromCache(id, "current");
            }

            CurrentWeather current = weather.current;
            WeatherUpdater updater = current.getAutoUpdater();
            // Marks the auto updater as background and gives it the long server retry intervals,
            // before auto-update is switched by the download setting.
            updater.background = true;

            updater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            current.setAutoUpdate(configController.isAggressiveDownloadForbidden());
        }

        configController.configChanged.addListener(settingsChangeListener);
        onStartUpdates();
    }

    public void resetLocation() {
        Location location = locationController.getLocation();
        String id = locationController.getWidgetInfo().locationId;
        // Restores the id stored in the widget info, which undoes any id change made on the model,
        // then redraws unless a refresh is pending.
        location.setId(id);
        updateViewsIfIdle();
    }


    /**
     * Opens the app on a location, with optional day and hour extras. FLAG_ACTIVITY_NEW_TASK lets
     * a non-Activity context start it, and CLEAR_TASK replaces any task the app already has.
     */
    public static void openWeatherActivity(Context context, String locationId, String day, String hour) {
        Intent intent = OngoingNotificationController.createLaunchIntent(context);
        intent.setAction("open");
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", day);
        intent.putExtra("time", hour);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    public void openWeatherPage() {
        // Null day and hour leave the date and time extras empty.
        openWeatherPage(null, null);
    }

    protected void openWeatherPage(String day, String hour) {
        Location location = locationController.getLocation();
        String locationId = location.getId();
        openWeatherActivity(context, locationId, day, hour);
    }

    protected int pickWeatherIndex(MomentWeather w, boolean nightNow) {
        // The picker's result is passed through unchanged, including -1.
        int result = locationController.getIconPicker().pickForDayTime(w, nightNow);
        if (result == -1) {
            return -1;
        }
        return result;
    }

    protected void updateWeatherIcon(RemoteViews views, int viewId) {
        WidgetConfig style = this.style;
        MomentWeather w = locationController.getMomentModel().weather;
        // The icon is shown only when weather is present and not expired. INVISIBLE still keeps
        // its space in the layout.
        int visibility = w.have && !w.isExpired() ? View.VISIBLE : View.INVISIBLE;
        views.setViewVisibility(viewId, visibility);
        if (visibility != View.VISIBLE) {
            return;
        }
        boolean night = locationController.getMomentModel().isNight();
        String iconSetId = style.getIconSet();
        logDebug(widgetTag, "updateWeatherIcon: iconSetId=%s", iconSetId);
        // The icon is addressed as an offset from the icon set's base resource: a base of B and an
        // index of 3 gives B+3.
        int resource = WidgetIconHelper.getIconResource(iconSetId) + pickWeatherIndex(w, night);
        WidgetIconHelper.applyIconStyle(views, viewId, iconSetId, resource);
    }


    protected void updatePressure(RemoteViews views, int viewId) {
        MomentWeather w = locationController.getMomentModel().weather;
        Pressure p = w.pressure;
        String value = RsLocale.localize("Pressure") + " ";
        // Shows "Pressure" followed by either the formatted value or "?" when the pressure has an
        // error or no weather is loaded.
        if (p.error == null && w.have) {
            value += WeatherUtil.formatPressureValue(w);
        } else {
            value += "?";
        }

        setViewText(views, viewId, value);
    }

    protected void updateBackground(RemoteViews views, int viewId) {
        WidgetConfig style = this.style;
        // The drawable is chosen by roundedCorners: the rounded background or the square one.
        views.setImageViewResource(viewId, style.roundedCorners ? R.drawable.small_widget_background : R.drawable.small_widget_square_background);

        boolean highlighted = false;

        // The background is highlighted when this widget's location is the one the app shows and
        // is not the home location.
        String id = locationController.getLocation().getResolvedId();
        String momentId = Host.getInstance().getLocationTimeUpdater().getLocationId();
        String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();

        // Highlighted only when the app's current location is this widget's location and that
        // location is not home. For example, id "A", app location "A" and home "H" gives a
        // highlight; if home were "A", there is none.
        if (CoreUtil.equalsNullSafe(id, momentId) && !CoreUtil.equalsNullSafe(id, homeId)) {
            highlighted = true;
        }
        float alpha = style.getBackgroundAlpha();
        int color = style.backgroundColor;
        if (highlighted) {
            // A highlight overrides the user's alpha and color with fixed values.
            alpha = 0.8f;
            color = 0xFF117EB1;
        }
        // Alpha from 0 to 1 is scaled to 0 to 255, so 0.8 becomes 204. ORing 0xFF000000 makes the
        // color's own alpha byte opaque, so transparency comes only from setAlpha.
        RemoteViewsHelper.setAlpha(views, viewId, (int) (alpha * 255));
        RemoteViewsHelper.setColorFilter(views, viewId, color | 0xFF000000);
    }

    protected void setViewText(RemoteViews views, @IdRes int textViewId, String text) {
        views.setTextViewText(textViewId, text);
        setViewTextColor(views, textViewId);
    }

    protected void setViewTextColor(RemoteViews views, @IdRes int textViewId) {
        WidgetConfig style = this.style;
        // The alpha byte is forced to opaque as well, so text is never made transparent through
        // its color value.
        views.setTextColor(textViewId, style.textColor | 0xFF000000);
    }


    protected PendingIntent createOpenAppIntent() {
        // createUpdatePendingIntent uses the shared counter as the request code, not the widget
        // id.
        int widgetId = locationController.getWidgetInfo().widgetId;
        // The tap broadcasts a widget update carrying this widget's id and location, with
        // providerId as the target.
        return createUpdatePendingIntent(context, widgetId, locationController.getLocation().getId(), providerId);
    }

    /**
     * The widgetId goes in as EXTRA_APPWIDGET_ID and targetId as extra_target_id.
     */
    public static PendingIntent createUpdatePendingIntent(Context context, int widgetId, String locationId, int targetId) {
        // An explicit broadcast to NanoWidgetProvider. The date extra is set to null on purpose.
        // FLAG_UPDATE_CURRENT would replace extras on a PendingIntent with the same request code,
        // so the counter keeps each one separate.
        Intent intent = new Intent(context, NanoWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", (String) null);
        intent.putExtra("extra_target_id", targetId);
        requestCodeCounter++;
        return PendingIntent.getBroadcast(context, requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Makes the app show this widget's moment for the given location.
     * Returns false when the app is not active or already shows it.
     */
    protected boolean updateLocationIfChanged(String locationId) {
        // Outside the foreground the app's moment is never touched.
        if (Host.getInstance().getActivityTracker().state != ActivityStateTracker.STATE_FOREGROUND) {
            return false;
        }
        LocationTimeUpdater momentController = Host.getInstance().getLocationTimeUpdater();
        Moment moment = locationController.getMomentModel().moment;
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        String selectedId = momentController.getLocationId();
        String resolvedSelectedId = manager.resolveId(selectedId);
        // Skips the change when the moment is already the same and locationId matches either the
        // raw selected id or its resolved form. For example, a selected id that resolves to
        // locationId counts as already shown.
        if (momentController.getMoment().equals(moment)
                && (CoreUtil.equalsNullSafe(selectedId, locationId) || CoreUtil.equalsNullSafe(resolvedSelectedId, locationId))) {
            return false;
        }
        // Switches the app to this location at this widget's moment.
        momentController.setLocation(locationId, moment);
        return true;
    }

    protected Intent createIntentFor(Class<? extends WidgetConfigurationActivity> activityClass) {
        return buildConfigurationIntent(activityClass, context, locationController.getWidgetInfo().widgetId);
    }

    public static Intent buildConfigurationIntent(Class<? extends WidgetConfigurationActivity> activityClass, Context context, int widgetId) {
        Intent intent = new Intent(context, activityClass);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
        // false tells the configuration activity that it is editing an existing widget rather than
        // adding one.
        intent.putExtra("extra_new_widget", false);
        return intent;
    }

    /**
     * Signals onRemoteViews listeners. As if it happened during updateAppWidget request.
     */
    private void pushRemoteViews() {
        // Listeners are signalled before the updatesEnabled check, so they hear about each push
        // even when this widget's own redraw is skipped.
        eventDispatcher.dispatch(new Event("doUpdateRemoteViews"));
        if (!this.updatesEnabled) {
            return;
        }

        // Subclass drawing errors are logged and swallowed, and rethrown only when debug is
        // enabled.
        try {
            updateRemoteViews();
        } catch (Exception e) {
            Logger.logException(e);
            if (Logger.debugEnabled) {
                throw new RuntimeException(e);
            }
        }
    }

    public boolean isDisposed() {
        // Becomes true as soon as dispose nulls the model, whether or not start ever ran.
        return locationController == null;
    }

    protected void launchWeatherApp() {
        Intent intent = OngoingNotificationController.createLaunchIntent(context);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, locationController.getWidgetInfo().widgetId);
        intent.putExtra("locationId", locationController.getLocation().getId());
        // The launch goes through a PendingIntent sent right away, with a fresh request code from
        // the shared counter. A CanceledException is only printed.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), nextRequestCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
        try {
            pendingIntent.send();
        } catch (PendingIntent.CanceledException e) {
            e.printStackTrace();
        }
    }

    public int nextRequestCode() {
        // Same static counter as createUpdatePendingIntent and createRefreshIntent.
        requestCodeCounter++;
        return requestCodeCounter;
    }

    public static class WidgetRuntimeException extends RuntimeException {

        public WidgetRuntimeException(Exception e) {
            super(e);
        }
    }

    /**
     * @throws WidgetRuntimeException in case of error.
     */
    @TargetApi(16)
    protected Bundle createAppWidgetOptions() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        try {
            int widgetId = locationController.getWidgetInfo().widgetId;
            return manager.getAppWidgetOptions(widgetId);
        } catch (Exception e) {
            // Any failure from getAppWidgetOptions is rewrapped, so callers deal with a single
            // unchecked type.
            throw new WidgetRuntimeException(e);
        }
    }

    protected void applyStyle(RemoteViews views) {
        applyStyleToViews(views, getStyle(), isRefreshing);
    }

    public static void applyStyleToViews(RemoteViews views, WidgetConfig style, boolean isRefreshing) {
        // The text color is used as-is for the icon filters, with no forced opaque alpha, unlike
        // setViewTextColor.
        Integer color = style.textColor;
        RemoteViewsHelper.setColorFilter(views, R.id.iv_configuration, color);
        RemoteViewsHelper.setColorFilter(views, R.id.iv_refresh, color);
        // While refreshing, the refresh icon drops to 51 of 255 (20%).
        RemoteViewsHelper.setAlpha(views, R.id.iv_refresh, isRefreshing ? (int) (255 * 0.2f) : 255);
    }

    protected void bindRefreshButton(RemoteViews views) {
        PendingIntent intent = createRefreshIntent();
        // While refreshing, createRefreshIntent returns null and null is what gets bound.
        views.setOnClickPendingIntent(R.id.btn_refresh, intent);
    }
    protected PendingIntent createRefreshIntent() {
        if (isRefreshing) {
            return null;
        }
        Intent intent = buildRefreshIntent();
        requestCodeCounter++;
        return PendingIntent.getBroadcast(context, requestCodeCounter, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Implicit broadcast restricted to this app by setPackage. It carries the id under
     * extra_widget_id, not EXTRA_APPWIDGET_ID.
     */
    private Intent buildRefreshIntent() {
        Intent intent = new Intent();
        intent.setAction("yo.widget.ACTION_REFRESH");
        intent.setPackage(context.getPackageName());
        intent.putExtra("extra_widget_id", locationController.getWidgetInfo().widgetId);

        return intent;
    }

    /**
     * Starts a reload of current weather, and of the forecast when it is shown. isRefreshing stays
     * true only while at least one task is still running, and is cleared by onLoadFinish
     * once both have finished. A null task is reported as an assertion (thrown in test mode) and
     * counts as finished.
     */
    public void refreshWeather() {
        Logger.logFormatted(this.widgetTag, "onRefreshWeather: myIsRefreshing=%b", this.isRefreshing);
        // Repeated taps during a refresh do nothing, so at most one listener is attached per task.
        if (isRefreshing) {
            return;
        }
        lastRefreshTime = System.currentTimeMillis();
        LocationWeather lw = locationController.getMomentModel().location.weather;
        CurrentWeather cw = lw.current;

        WeatherLoadTask currentWeatherReloadTask = cw.reload(true);
        // Despite its name, weatherWantsRefresh is true when there is nothing to wait for: the
        // task is null or already finished. Only a still-running task is stored and listened to.
        boolean weatherWantsRefresh = currentWeatherReloadTask == null || currentWeatherReloadTask.isFinished();
        if (currentWeatherReloadTask == null) {
            String message = "currentWeatherReloadTask null";
            if (Logger.testMode) {
                throw new RuntimeException(message);
            }
            Logger.analyticsAssertLabeled("onWidgetRefresh", message);
        } else if (!weatherWantsRefresh) {
            currentWeatherTask = currentWeatherReloadTask;
            currentWeatherReloadTask.onFinishSignal.addListener(currentWeatherListener);
        }
        Logger.logFormatted(widgetTag, "onRefreshWeather: currentWeatherReloadTask=%s, finished=%b", currentWeatherReloadTask, weatherWantsRefresh);

        // doRefresh ends up true if any task is still running. For example, if current weather
        // finishes at once and the forecast is still running, only forecastTask is set, and its
        // listener later finds both fields null.
        boolean doRefresh = !weatherWantsRefresh;
        if (showForecast) {
            WeatherLoadTask task = lw.forecast.reload(true);
            boolean forecastWantsRefresh = task == null || task.isFinished();
            if (task == null) {
                String message = "forecastTask null";
                if (Logger.testMode) {
                    throw new RuntimeException(message);
                }
                Logger.analyticsAssertLabeled("onWidgetRefresh", message);
            } else if (!forecastWantsRefresh) {
                forecastTask = task;
                forecastTask.onFinishSignal.addListener(forecastListener);
            }
            doRefresh |= !forecastWantsRefresh;
            Logger.logFormatted(widgetTag, "onRefreshWeather: forecastTask=%s, finished=%b", task, forecastWantsRefresh);
        }

        // If nothing is pending, isRefreshing stays false and no onLoadFinish follows, so the push
        // below is the only redraw.
        isRefreshing = doRefresh;
        Logger.logFormatted(widgetTag, "onRefreshWeather: show refreshing=%b", this.isRefreshing);

        pushRemoteViews();
    }

    private EventListener currentWeatherListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Runs once per refresh: removes itself and clears the task, so onLoadFinish
            // can tell which loads are still open.
            logDebug(widgetTag, "onEvent: %s, finished=%b", e, currentWeatherTask.isFinished());
            // Removes itself and nulls the task before onLoadFinish, which is what lets
            // onLoadFinish see this load as done.
            currentWeatherTask.onFinishSignal.removeListener(currentWeatherListener);
            currentWeatherTask = null;
            onLoadFinish(false);
        }
    };
    private EventListener forecastListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            logDebug(widgetTag, "onEvent: %s, finished=%b", e, forecastTask.isFinished());
            // Same pattern as currentWeatherListener, applied to the forecast task.
            forecastTask.onFinishSignal.removeListener(forecastListener);
            forecastTask = null;
            onLoadFinish(false);
        }
    };

    protected void logDebug(String tag, String message, Object... args) {
        // Formatting and logging are skipped entirely unless widget tracing is on.
        if (!Logger.traceWidgets) return;
        Logger.logFormatted(tag, message, args);
    }

    /**
     * Called when a load finishes. It waits until both tasks are
     * null, then clears the refreshing state. Unless forced, it delays to the next whole second
     * after the refresh started, so the animation runs whole cycles. For example, with 2350 ms
     * elapsed, dtI is 350 and it waits 650 ms. A remainder of 20 ms or less counts as already
     * aligned.
     */
    private void onLoadFinish(boolean forced) {
        Logger.logFormatted(widgetTag, "onLoadFinish: f=%b", forced);
        // Either task still running means the other listener will call back later.
        if (currentWeatherTask != null) {
            logDebug(widgetTag, "onLoadFinish: tasks NOT ready");
            return;
        }
        if (forecastTask != null) {
            logDebug(widgetTag, "onLoadFinish: tasks NOT ready");
            return;
        }
        // let the refresh animation run up to the next whole second
        long d = System.currentTimeMillis() - lastRefreshTime;
        // With 1010 ms elapsed, dtI is 10, which is within the 20 ms slack, so the refresh ends at
        // once without a delay.
        long dtI = d % ONE_SECOND_MS;
        final long dtD = ONE_SECOND_MS - dtI;
        if (!forced && dtI > 20) {
            logDebug(widgetTag, "onLoadFinish: delaying because of animation %d", dtD);
            // The delayed retry runs on the app's main thread with forced set. It checks both
            // tasks again but skips alignment. Meanwhile isRefreshing stays true, which blocks new
            // refreshes.
            App.getInstance().mainThread.postDelayed(new Runnable() {
                @Override
                public void run() {
                    onLoadFinish(true);

                }
            }, dtD);
            return;
        }
        Logger.logFormatted(widgetTag, "onLoadFinish: all tasks finished");

        // Clearing the flag before pushing lets the redraw show the refresh button active again.
        isRefreshing = false;
        pushRemoteViews();
    }

    public int getWidgetId() {
        // Reads through the model, so it needs a controller that has not been disposed.
        return locationController.getWidgetInfo().widgetId;
    }

    public Context getContext() {
        return context;
    }

    public boolean isStarted() {
        return started;
    }

    public void setUpdatesEnabled(boolean updatesEnabled) {
        this.updatesEnabled = updatesEnabled;
    }

    public boolean isUpdatesEnabled() {
        return updatesEnabled;
    }

    public WidgetModel getLocationController() {
        return locationController;
    }

    public void updateViewsIfIdle() {
        // onLoadFinish pushes once the refresh ends, so a push here while refreshing is skipped.
        if (isRefreshing) {
            return;
        }
        pushRemoteViews();
    }

    public WidgetConfig getStyle() {
        return style;
    }

    public void setStyle(WidgetConfig style) {
        // Changes only what the next push draws; it does not trigger a redraw.
        this.style = style;
    }


    public WidgetSize getConfig() {
        return config;
    }

    public void setConfig(WidgetSize config) {
        this.config = config;
    }

    public boolean isConfigured() {
        return configured;
    }

    @CallSuper
    public void setConfigured(boolean configured) {
        this.configured = configured;
    }
}
