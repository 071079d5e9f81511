/*
 * Keeps a foreground-service notification showing weather for a private MomentNotificationHolder
 * model, rebuilding and reposting it whenever the moment model, loaded options or a forecast-item
 * broadcast changes what should be shown. start creates the model, registers a broadcast receiver
 * and listeners, configures background weather updaters and posts the first notification through
 * startForeground. stop undoes those steps and needs start to have run first, since it
 * dereferences model, forecastReceiver and resetTimer. Choosing a non-live forecast item arms a
 * five-minute DelayTimer that clears the selection and returns the moment to live. Every rebuild
 * goes through buildNotification, which also creates the channel once on Android O and later.
 */
package yo.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.locale.RsLocale;
import rs.lib.time.Moment;
import rs.lib.time.TimeUtils;
import rs.lib.util.FeatureFlags;
import rs.lib.util.DelayTimer;

import yo.activity.MainProxyActivity;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.build.settings.NotificationSettings;
import yo.host.build.settings.Options;
import yo.host.service.OngoingNotificationService;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.moment.MomentModelDelta;
import yo.lib.model.location.weather.CurrentWeather;
import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.weather.WeatherUpdater;

public class OngoingNotificationController {
    /**
     * startForeground, notify and cancel all use this id, so each rebuild replaces the single
     * posted notification instead of adding another.
     */
    private static final int notificationId = 30;
    private OngoingNotificationService service;
    /**
     * Created on the first build on Android O and later, then reused; it stays null on older
     * versions.
     */
    private NotificationChannel notificationChannel;
    private MomentNotificationHolder model;
    private Notification notification;
    private ForecastItemReceiver forecastReceiver;
    private boolean isActive = false;
    private DelayTimer resetTimer;

    /**
     * Id of the forecast item selected in the notification, 0 when showing live weather.
     */
    private int selectedItemId = 0;
    /**
     * Rebuilds when the loaded Options change; onEvent cannot throw the checked
     * BuildFailedException, so a failed build is only logged.
     */
    private EventListener updateListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            try {
                buildNotification();
            }
            catch (BuildFailedException e0) {
                Logger.logException(e0);
            }
        }
    };

    /**
     * Runs on every remote config change and passes isAggressiveDownloadForbidden to setAutoUpdate
     * for both current and forecast weather; it reads model, so it is only registered while the
     * controller is started.
     */
    private EventListener weatherSettingsListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            RemoteConfigController settings = Host.getInstance().getSettings();
            LocationWeather weather = model.getLocation().weather;
            CurrentWeather current = weather.current;
            ForecastWeather forecast = weather.forecast;
            boolean noAutoUpdate = settings.isAggressiveDownloadForbidden();
            current.setAutoUpdate(noAutoUpdate);
            forecast.setAutoUpdate(noAutoUpdate);
        }
    };
    private EventListener momentListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            ObjectEvent ev = (ObjectEvent)event;
            MomentModelDelta delta = (MomentModelDelta)ev.payload;

            // A delta that touches none of all, weather, day or location causes no rebuild.
            if (!delta.all && !delta.weather && !delta.day && delta.location == null) {
                return;
            }

            Moment moment = model.getMoment();
            // The holder's moment takes the time zone of the moment model's moment, so a location
            // change is reflected before the notification is rebuilt.
            moment.setTimeZone(model.getMomentModel().moment.getTimeZone());
            moment.dispatchChange();

            try {
                buildNotification();
            }
            catch (BuildFailedException e) {
                Logger.logException(e);
            }
        }
        
    };

    /**
     * Fired by resetTimer: clears selectedItemId and puts the moment back to live, so the
     * notification shows current weather again.
     */
    private final EventListener resetToLiveListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            logMessage("onResetToLiveTick: ");
            selectedItemId = 0;
            Moment moment = model.getMoment();
            moment.goLive();
            moment.dispatchChange();
            try {
                buildNotification();
            }
            catch (BuildFailedException e1) {
                Logger.logException(e1);
            }

        }
    };

    public OngoingNotificationController(OngoingNotificationService service) {
        this.service = service;
    }

    public void start() {
        // A non-null model means start already ran; stop sets it back to null, so start can run
        // again after stop.
        if (model != null) throw new RuntimeException("OngoingNotificationController already started");

        model = new MomentNotificationHolder();

        Context appContext = App.getInstance().getContext();

        Location location = this.model.getLocation();
        LocationWeather weather = location.weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        MomentModel momentModel = this.model.getMomentModel();

        forecastReceiver = new ForecastItemReceiver();
        // Registered on the application context, the same context stop uses to unregister it.
        appContext.getApplicationContext().registerReceiver(forecastReceiver, new IntentFilter("yo.notification.ACTION_FORECAST_ITEM_SELECTED"));

        momentModel.onChange.addListener(momentListener);
        location.name = "Notification";

        // mask this location as the home location
        location.setId(Location.ID_HOME);


        RemoteConfigController settings = Host.getInstance().getSettings();
        // Cached weather is preloaded only when both FeatureFlags.enabled and the remote flag are
        // true.
        boolean downloadOnForegroundSchedule = FeatureFlags.enabled && settings.getRemoteBoolean("schedule_downloads_when_foreground_service_2");
        
        // With leak checking enabled, the cache preload and the whole updater setup are skipped.
        if (!Logger.leakCheckEnabled) {
            if (downloadOnForegroundSchedule) {
                // load weather from cache
                LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
                locationManager.updateWeatherFromCache(location.getId(), "current");
                locationManager.updateWeatherFromCache(location.getId(), "forecast");
            }
            
            boolean noAutoUpdate = settings.isAggressiveDownloadForbidden() || !settings.getRemoteBoolean("schedule_downloads_when_foreground_service_2");

            // Both updaters are marked background and get the long retry interval sets before
            // setAutoUpdate is applied.
            WeatherUpdater currentUpdater = current.getAutoUpdater();
            currentUpdater.setServerRetryIntervals(WeatherUpdater.LONG_CURRENT_RETRY_INTERVALS);
            currentUpdater.background = true;
            current.setAutoUpdate(noAutoUpdate);

            WeatherUpdater forecastUpdater = forecast.getAutoUpdater();
            forecastUpdater.background = true;
            forecastUpdater.setServerRetryIntervals(WeatherUpdater.LONG_FORECAST_RETRY_INTERVALS);
            forecast.setAutoUpdate(noAutoUpdate);
            
        }

        try {
            // If the build fails, startForeground is not called, notification stays null and the
            // exception is only logged.
            notification = buildNotification();
            Logger.log("OngoingNotificationController, Before myService.startForeground()");
            this.service.startForeground(notificationId, notification);
        }
        catch (BuildFailedException e) {
            Logger.logException(e);
        }
        
        // 1000 × 60 × 5 = 300000 ms, five minutes; the timer exists only after start, and
        // handleIntent uses it.
        resetTimer = new DelayTimer(1000L * 60L * 5L, 1);
        resetTimer.onTick.addListener(resetToLiveListener);
        Options.getLoaded().onChange.addListener(updateListener);
        settings.configChanged.addListener(weatherSettingsListener);
    }

    public void stop() {
        Context appContext = App.getInstance().getContext();
        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
        // The posted notification is removed first, then every registration made in start is
        // reversed.
        nm.cancel(notificationId);
        notification = null;

        LocationWeather weather = model.getLocation().weather;
        CurrentWeather current = weather.current;
        ForecastWeather forecast = weather.forecast;
        
        MomentModel momentModel = this.model.getMomentModel();
        momentModel.onChange.removeListener(momentListener);
        
        // Auto-update is switched off on both weather objects before the model is disposed and
        // dropped.
        current.setAutoUpdate(false);
        forecast.setAutoUpdate(false);
        model.dispose();
        model = null;
        
        appContext.getApplicationContext().unregisterReceiver(forecastReceiver);
        forecastReceiver = null;
        
        Options.getLoaded().onChange.removeListener(updateListener);

        Host.getInstance().getSettings().configChanged.removeListener(weatherSettingsListener);
        
        // The tick listener is removed and the timer stopped, so a pending reset cannot run
        // against the now-null model.
        resetTimer.onTick.removeListener(resetToLiveListener);
        resetTimer.stop();
        resetTimer = null;
    }

    /**
     * Builds the notification from the current settings, model and selectedItemId, posts it under
     * notificationId and returns it; a NullPointerException from the builder surfaces as
     * BuildFailedException.
     */
    private Notification buildNotification() throws BuildFailedException {
        long ms = System.currentTimeMillis();
        Context appContext = App.getInstance().getContext();

        NotificationManager nm = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext, "prima");

        int priority = NotificationCompat.PRIORITY_HIGH;
        if (!NotificationSettings.isTemperatureEnabled()) {
            // With temperature disabled, the priority falls to PRIORITY_MIN; the priority is
            // applied only on Jelly Bean and later.
            priority = NotificationCompat.PRIORITY_MIN;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            builder.setPriority(priority);
        }

        builder.setCategory(NotificationCompat.CATEGORY_STATUS);
        int visibility = NotificationCompat.VISIBILITY_PUBLIC;
        
        // Hiding on the lock screen uses VISIBILITY_SECRET, and only on Lollipop and later;
        // otherwise the notification stays public.
        if (!NotificationSettings.isEnabledOnLockScreen() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            visibility = NotificationCompat.VISIBILITY_SECRET;
        }
        builder.setVisibility(visibility);
        // Content comes from WeatherNotificationBuilder; the big view follows the forecast setting
        // and selectedItemId is passed as the selected day.
        WeatherNotificationBuilder notificationBuilder = new WeatherNotificationBuilder(model);
        notificationBuilder.setBigViewEnabled(NotificationSettings.isForecastEnabled());
        notificationBuilder.setSelectedDay(selectedItemId);
        notificationBuilder.setupNotification(builder);
        builder.setAutoCancel(false);
        builder.setOnlyAlertOnce(false);

        boolean lockedInPlay = false;
        // lockedInPlay is always false here, so setOngoing receives true and the notification is
        // marked ongoing.
        builder.setOngoing(!lockedInPlay);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationChannel == null) {
                CharSequence name = RsLocale.localize("Weather");
                String description = RsLocale.localize("Watch weather with pleasure");
                int importance = NotificationManager.IMPORTANCE_LOW;
                notificationChannel = new NotificationChannel("prima", name, importance);
                notificationChannel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                nm.createNotificationChannel(notificationChannel);
            }

            // Same channel id as the one given to the builder constructor and the channel created
            // above.
            builder.setChannelId("prima");
        }

        Notification notification = null;
        try {
            // Only a NullPointerException is converted; callers catch BuildFailedException and log
            // it.
            notification = builder.build();
        }
        catch (NullPointerException e) {
            throw new BuildFailedException();
        }
        
        // Turns on MIUI's customized icon through reflection; any exception is swallowed, so
        // devices without these fields or classes simply skip it.
        if (ScreenInfo.isXiaomi) {
            // enable the customized icon on MIUI
            try {
                Field n = notification.getClass().getDeclaredField("extraNotification");
                Class<?> miuiNotificationClass = Class.forName("android.app.MiuiNotification");
                Object miuiNotification = n.get(notification);
                Method method = miuiNotificationClass.getMethod("setCustomizedIcon", boolean.class);
                method.invoke(miuiNotification, true);
            }
            catch (Exception e) {
            }
        }

        if (Logger.strictMode) Logger.logFormatted(TAG, "updateNotification: finished in %d ms", System.currentTimeMillis() - ms);
        
        ms = System.currentTimeMillis();
        nm.notify(notificationId, notification);
        
        if (Logger.strictMode) Logger.logFormatted(TAG, "notificationManager.notify() finished in %d ms", System.currentTimeMillis() - ms);

        return notification;
    }

    /**
     * Handles a forecast item selection broadcast from the notification.
     */
    private void handleIntent(Intent intent) {
        long now = System.currentTimeMillis();
        Bundle extras = intent.getExtras();
        String locationId = extras.getString("locationId");
        if (locationId == null) {
            return;
        }
        long sunHour = TimeUtils.parseDate(extras.getString("date"));
        long time = TimeUtils.parseDateTime(extras.getString("time"));
        Moment moment = model.getMoment();
        if (sunHour != 0) {
            if (TimeUtils.daysBetween(moment.getLocalTime(), sunHour) != 0 || !"day".equals(moment.getDayPart())) {
                moment.setLocalDay(sunHour);
            }
        }
        else if (time != 0) {
            if (moment.getLocalTimeMs() != time) {
                moment.setLocalTime(time);
            }
        }
        else if (!moment.isLive()) {
            moment.goLive();
        }

        // Without the item id the method returns before dispatchChange, the timer update and the
        // rebuild.
        if (!intent.hasExtra("extra_item_id")) {
            Logger.logTagged(TAG, "onIntent: selected item id missing");
            return;
        }
        selectedItemId = intent.getExtras().getInt("extra_item_id");
        moment.dispatchChange();

        if (Logger.strictMode) Logger.logFormatted(TAG, "onIntent: finished in %d ms", System.currentTimeMillis() - now);
        
        // cancel then start restarts the countdown, so the five minutes run from the latest
        // selection; choosing live stops any pending reset.
        if (!moment.isLive()) {
            // reset forecast view to current weather five minutes after user specifies future forecast
            resetTimer.cancel();
            resetTimer.start();
        }
        else if (resetTimer.isRunning()) {
            resetTimer.stop();
        }

        try {
            buildNotification();
        }
        catch (BuildFailedException e) {
            Logger.logException(e);
        }
    }

    /**
     * CLEAR_TOP with SINGLE_TOP brings an existing MainProxyActivity instance to the top instead
     * of stacking a new one.
     */
    public static Intent createLaunchIntent(Context context) {
        Intent launchIntent = new Intent(context, MainProxyActivity.class);
        launchIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return launchIntent;
    }

    /**
     * The extra keys match the ones handleIntent reads: locationId, date and time.
     */
    public static Intent createIntent(Context context, String locationId, String date, String time) {
        Intent intent = createLaunchIntent(context);
        intent.putExtra("locationId", locationId);
        intent.putExtra("date", date);
        intent.putExtra("time", time);
        return intent;
    }

    private static final String TAG = "OngoingNotificationController";

    /**
     * msg is used as a String.format pattern, so a literal percent sign in it must be escaped.
     */
    private void logMessage(String msg, Object... args) {
        Logger.log(TAG + "::" + String.format(msg, args));
    }

    /**
     * Forwards each broadcast matching the filter registered in start to handleIntent.
     */
    private class ForecastItemReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            logMessage("onReceive: intent=%s", intent);
            handleIntent(intent);
        }
    }
    
    /**
     * Thrown only when builder.build throws a NullPointerException.
     */
    private class BuildFailedException extends Exception {
    }
}
