/*
 * Application class that sets store and edition flags at construction and does lightweight process
 * setup in onCreate. The heavy setup runs in load() once HostLoadTask finishes. runWhenLoaded is
 * the gate that the alarm classes and loaderCallback use to wait for that. The class holds the
 * process-wide services reached through getInstance(). It tracks ongoing-notification and
 * wallpaper state and announces changes through ongoingSignal and wallpaperSignal.
 */
package yo.host;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Debug;
import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.support.multidex.MultiDex;
import android.support.v4.app.NotificationManagerCompat;

import com.android.deskclock.AlarmInitReceiver;
import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.squareup.picasso.Picasso;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import rs.lib.LocaleSettings;
import rs.lib.App;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.xml.XmlUtil;

import yo.activity.MainActivity;
import yo.host.build.HostConfig;
import yo.host.build.HostLoadTask;
import yo.host.build.HostUsedLocationIdsProvider;
import yo.host.build.InitGate;
import yo.host.build.StoreInfo;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.NotificationSettings;
import yo.host.build.settings.Options;
import yo.host.geo.GoogleLocationMonitor;
import yo.host.service.OngoingNotificationService;
import yo.lib.YoSession;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.MomentWeather;
import yo.widget.WidgetHost;

public class Host extends Application {
    /**
     * Set first thing in onCreate; the startup log lines report elapsed milliseconds from it.
     */
    public static long launchTime;
    /**
     * Set in onCreate only after checkFloatSupport passes, so getInstance() returns null before
     * that or when the check fails.
     */
    private static Host instance;
    private yo.host.task.LocationTimeUpdater locationTimeUpdater;
    /**
     * Created and started in load(), so it is null before then and getSettings() callers must run
     * after load.
     */
    private RemoteConfigController settings;
    private DownloadScheduler downloadScheduler;
    public FirebaseAnalytics analytics;
    private yo.host.job.WeatherJobsController jobManager;
    private ActivityStateTracker activityTracker;
    private WidgetHost widgetManager;
    private HostLoadTask loadTask;
    private EventLog eventLog;
    public Exception startupError;
    public String version;
    /**
     * Dispatched when the ongoing notification is started or stopped.
     */
    public rs.lib.event.Signal ongoingSignal = new rs.lib.event.Signal();
    /**
     * Dispatched when the wallpaper becomes active or inactive.
     */
    public rs.lib.event.Signal wallpaperSignal = new rs.lib.event.Signal();
    private boolean wallpaperActive = false;
    private boolean paused = false;
    public MomentWeather momentWeather;
    public AppEventsLogger facebookLogger;
    /**
     * Records whether validateOngoingNotification last started (true) or stopped (false)
     * OngoingNotificationService; it is changed only there.
     */
    private boolean ongoingRunning = false;
    public Exception initError;
    private yo.notification.LandscapeNotificationController landscapeNotificationController;
    /**
     * Collects background tasks (weather cache saves and Options request tasks) so
     * runAfterWorkFinished can wait for them.
     */
    private rs.lib.task.CompositeTask workWatcher;
    private yo.host.holder.ServiceHolder alarmManager;
    private yo.host.wear.WearController wearController;
    private int orientation;
    private Locale locale;
    /**
     * Notified in onConfigurationChanged; being a set, adding the same listener twice registers it
     * once.
     */
    private Set<OrientationListener> orientationListeners = new HashSet<>();
    private boolean traceStartup = false;
    private boolean traceLoad = false;
    /**
     * Re-checks the ongoing notification whenever the loaded Options change.
     */
    private EventListener onLoadListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            validateOngoingNotification();
        }
    };

    /**
     * Assigned once through setModel; load() throws if it is still null.
     */
    private HostConfig myModel;

    public Host() {
        // With the constant strings as written, isTestStore becomes true, the edition UNLIMITED
        // and verbose logging off.
        StoreInfo.isTestStore = "release".equals("release");
        switch ("unlimited") {
            case "free":
                HostConfig.edition = HostConfig.Edition.FREE;
                break;
            default:
                HostConfig.edition = HostConfig.Edition.UNLIMITED;
                break;
        }
        StoreInfo.store = HostConfig.Store.PLAY_STORE;
        rs.lib.Logger.verboseEnabled = "beta".equals("development");
        // "beta".equals("beta") makes this condition false, so the else branch sets the store to
        // BETA.
        if (!"beta".equals("development") && !"beta".equals("beta")) {
            if ("beta".equals("samsung")) {
                StoreInfo.store = HostConfig.Store.SAMSUNG_APPS;
            } else if ("beta".equals("amazon")) {
                StoreInfo.store = HostConfig.Store.AMAZON;
            } else if ("beta".equals("appland")) {
                StoreInfo.store = HostConfig.Store.APPLAND;
                HostConfig.useWebsiteLinks = true;
            } else if ("beta".equals("huawei")) {
                StoreInfo.store = HostConfig.Store.HUAWEI;
                HostConfig.useWebsiteLinks = true;
            }
        } else {
            StoreInfo.store = HostConfig.Store.BETA;
        }
        
    }

    /**
     * A second assignment throws IllegalStateException, so the model stays fixed for the process.
     */
    public void setModel(HostConfig model) {
        if (myModel != null) {
            throw new IllegalStateException("myModel is already assigned");
        }
        myModel = model;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex.install has to run here, before onCreate, so classes in secondary dex files can
        // be loaded.
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Host.launchTime = System.currentTimeMillis();

        if (traceStartup) Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);

        // On failure the method returns before instance is set, leaving initError holding the
        // reason and the host uninitialised.
        initError = checkFloatSupport();
        if (initError != null) return;


        Host.instance = this;

        orientation = getResources().getConfiguration().orientation;
        locale = Locale.getDefault();

        // With the constructor's values (test store, BETA store), debug logging ends up off and
        // testMode on, so applyBetaConfig runs and applyDebugConfig does not.
        rs.lib.Logger.debugEnabled = !StoreInfo.isTestStore;

        rs.lib.Logger.testMode = !StoreInfo.isTestStore;
        if (StoreInfo.store == HostConfig.Store.BETA) {
            rs.lib.Logger.testMode = true;
        }

        yo.activity.MainFragment.debugLogging = true;
        yo.lib.android.BaseYoActivity.debugLog = true;

        if (rs.lib.Logger.debugEnabled) {
            applyDebugConfig();
        }

        // Log output is buffered, and the weather updater traced, from startup onwards.
        rs.lib.Logger.bufferEnabled = true;
        rs.lib.Logger.traceWeatherUpdater = true;
        if (rs.lib.Logger.testMode) {
            applyBetaConfig();
        }

        // Hooked to the logger event bus with a listener that ignores every event.
        rs.lib.Logger.getEventBus().addListener(this.emptyListener);

        App.init(this);
        rs.lib.ScreenInfo.init(this);

        RsLocale.settings = new InitGate();

        String googleTracker = "UA-00000000-1";
        // The free edition uses a separate tracking id.
        if (HostConfig.isFreeEdition()) {
            googleTracker = "UA-00000000-2";
        }
        App.getInstance().setTrackingId(googleTracker);

        rs.lib.Logger.log("Host.onCreate(), manufacturer=" + Build.MANUFACTURER + ", model=" + Build.MODEL
                + ", Android: " + Build.VERSION.SDK_INT
                + ", total memory: " + Runtime.getRuntime().maxMemory() / (1024*1024) + "MB"
                + ", memory consumed: " + Runtime.getRuntime().totalMemory() / (1024*1024) + "MB");

        // The tracker must exist before downloadScheduler.start(), which registers on its state
        // listener through Host.getInstance().
        activityTracker = new ActivityStateTracker();
        registerActivityLifecycleCallbacks(activityTracker);

        downloadScheduler = new DownloadScheduler();
        downloadScheduler.start();

        // Lets the alarm classes defer work until the host has loaded. whenLoaded goes through
        // runWhenLoaded, which must be called on the main thread and starts the load task if
        // needed.
        com.android.deskclock.HostLoader alarmManagerLoader = new com.android.deskclock.HostLoader() {
            @Override
            public void whenLoaded(Runnable callback) {
                runWhenLoaded(callback);
            }
        };
        AlarmService.loader = alarmManagerLoader;
        AlarmInitReceiver.loader = alarmManagerLoader;
        AlarmStateManager.loader = alarmManagerLoader;
        AlarmStateManager.debugEnabled = rs.lib.Logger.debugEnabled;
        // Forwards alarm analytics as event hits to the app tracker.
        AlarmStateManager.analytics = new com.android.deskclock.AnalyticsSink() {
            @Override
            public void sendEvent(String category, String action, String lable) {
                App.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action)
                        .setLabel(lable)
                        .build());

            }
        };


        com.android.deskclock.alarms.AlarmNotifications.setActivityClass(MainActivity.class);
        com.android.deskclock.provider.ClockContract.setAuthority("yo.app.deskclock.provider");

        if (traceStartup) Debug.stopMethodTracing();

        rs.lib.Logger.log("Host.init(), ms=" + (System.currentTimeMillis() - launchTime));
    }

    /**
     * Runs once the host load task has finished.
     */
    @MainThread
    private void load() {
        rs.lib.Logger.log("onLoad()");
        CoreUtil.assertMainThread();

        // setModel must have been called before the load task finishes.
        if (myModel == null) throw new IllegalStateException("myModel is null");

        if (traceLoad) Debug.startMethodTracing("/sdcard/host_start.trace", 80 * 1024 * 1024);


        long t = System.currentTimeMillis();

        rs.lib.time.TimeUtils.setGmtCorrectionMinutes(GeneralSettings.getGmtCorrectionMinutes());

        // In watcher mode; workAddListener and wallpaperListener add tasks to it, and
        // runAfterWorkFinished waits on its finish signal.
        workWatcher = new rs.lib.task.CompositeTask();
        workWatcher.setWatcher(true);

        LocationServer.init(getApplicationContext(), new LocationServer.ParamsProvider() {
            @Override
            public String getClientId() {
                return GeneralSettings.getClientId();
            }
        });

        com.androidnetworking.AndroidNetworking.initialize(getApplicationContext(), rs.lib.net.HttpLoader.getSharedClient());


        if (rs.lib.Logger.debugEnabled) {
            yo.host.debug.DebugTools.init(this);
        }

        // The Firebase instance is shared with App. The user property is set inside a try, so a
        // failure there is logged to Crashlytics instead of stopping load.
        this.analytics = FirebaseAnalytics.getInstance(this);
        App.getInstance().firebaseAnalytics = analytics;

        try {
            Host.getInstance().analytics.setUserProperty("subscription_powered", XmlUtil.booleanToString(myModel.getPremiumState().isSubscriptionPowered()));
        } catch (Exception e) {
            com.crashlytics.android.Crashlytics.logException(e);
        }

        FacebookSdk.sdkInitialize(getApplicationContext());
        AppEventsLogger.activateApp(this);
        this.facebookLogger =  AppEventsLogger.newLogger(this);

        // load() runs at most once per process because the load task is created once; a second
        // BitmapManager init would throw.
        if (rs.lib.bitmap.BitmapManager.getInstance() != null) {
            throw new IllegalStateException("BitmapManager already initialized");
        }
        rs.lib.bitmap.BitmapManager.init(Host.getInstance());
        rs.lib.bitmap.BitmapLoadTask.usePngDecoder = true;


        // Created and started before the location manager radius, the internet lock and EventLog
        // read it below.
        this.settings = new RemoteConfigController();
        this.settings.start();

        // ServiceHolder exists only in the free edition, so getAlarmManager() returns null
        // otherwise.
        if (HostConfig.isFreeEdition()) {
            alarmManager = new yo.host.holder.ServiceHolder();
            alarmManager.reset();
        }

        wearController = new yo.host.wear.WearController();
        wearController.start();

        LocationManager locationManager = myModel.getLocationManager();
        locationManager.setTransientWeatherRadiusMeters(this.settings.getRemoteLong("transient_weather_radius_meters"));

        InternetAccessLock.setAccessLocked(this.settings.isInternetAccessLocked());

        this.eventLog = new EventLog();
        this.eventLog.start();

        myModel.getPremiumState().start();

        WeatherDatabaseHolder.init(Host.getInstance());
        WeatherCache cache = WeatherManager.geti().getCache();
        cache.usedLocationIdsProvider = new HostUsedLocationIdsProvider();
        // Each weather cache save task is added to workWatcher.
        cache.onSaveTaskLaunch.addListener(this.workAddListener);

        weatherDownloadHandler = new WeatherDownloadHandler();
        weatherDownloadHandler.start();

        yo.host.build.settings.Options.getLoaded().onChange.addListener(onLoadListener);

        yo.host.build.settings.Options.getLoaded().requestSignal.addListener(wallpaperListener);

        locationManager.setGeoLocationMonitor(new GoogleLocationMonitor(locationManager, this));
        // Captured before the home location is selected below, so a first run with no selection
        // counts as a new install.
        boolean newInstall = locationManager.getSelectedId() == null;
        String cid = GeneralSettings.getClientId();
        // A missing client id is made from the current time in lowercase hex, e.g. 255 ms gives
        // "ff". It is saved and sent to the server as "cid".
        if (cid == null) {
            cid = Long.toHexString(System.currentTimeMillis()).toLowerCase();
            GeneralSettings.setClientId(cid);
        }
        YoServer.geti().getParams().put("cid", cid);

        // On a new install the install version code is stored and widgets are refreshed.
        if (newInstall) {
            try {
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                GeneralSettings.setInstallVersionCode(packageInfo.versionCode);
            } catch (PackageManager.NameNotFoundException e) {
                rs.lib.Logger.logException(e);
            }

            refreshWidgets();
        }

        if (newInstall) {
            App.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("onboarding")
                    .setAction("firstLaunch")
                    .build());
        }

        // The label is "yes" only when notifications are enabled in settings, the temperature
        // notification is on and the system allows the app's notifications.
        App.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("notifications")
                .setAction("temperatureNotificationDisplayed")
                .setLabel(NotificationSettings.isEnabled() &&  NotificationSettings.isTemperatureEnabled() && NotificationManagerCompat.from(App.getInstance().getContext()).areNotificationsEnabled() ? "yes" : "no")
                .build());
        if (locationManager == null) throw new RuntimeException("locationManager is null unexpectedly");

        // When no location is selected yet, the home location is selected.
        if (locationManager.getSelectedId() == null) {
            locationManager.selectLocation(Location.ID_HOME, true);
        }

        locationManager.start();

        // The jobs controller exists only when jobs are enabled, and it is started only when a job
        // scheduler is available. getJobManager() returns null when jobs are disabled.
        if (rs.lib.util.FeatureFlags.jobsEnabled) {
            jobManager = new yo.host.job.WeatherJobsController();
            if (jobManager.getJobScheduler() != null) {
                jobManager.start();
            }
        }

        if (rs.lib.Logger.debugEnabled) {
            // startup() calls onReady(), whose body is empty.
            startup();
        }

        boolean debug = rs.lib.Logger.debugEnabled;

        this.locationTimeUpdater = new yo.host.task.LocationTimeUpdater();

        getWidgetManager().start();

        Picasso.setSingletonInstance(new Picasso.Builder(getApplicationContext()).build());

        if (HostConfig.edition == HostConfig.Edition.UNLIMITED) {
            YoSession.setAppName("YoWindowWeather");
        }

        landscapeNotificationController = new yo.notification.LandscapeNotificationController(this);
        landscapeNotificationController.start();

        // Posted so the notification check runs on the dispatcher after load() returns.
        App.getInstance().dispatcher.post(new Runnable() {
            @Override
            public void run() {
                validateOngoingNotification();
            }
        });

        rs.lib.Logger.log("bench Host.afterOptionsLoad(), ms=" + (System.currentTimeMillis() - t));

        if (traceLoad) Debug.stopMethodTracing();
    }

    /**
     * True only after the load task has been created and has finished.
     */
    public boolean isLoaded() {
        return this.loadTask != null && this.loadTask.isFinished();
    }

    /**
     * Runs the callback once the host has loaded, starting the load task if needed.
     * If the host is already loaded, the callback is run immediately.
     */
    @MainThread
    public void runWhenLoaded(Runnable runnable) {
        CoreUtil.assertMainThread();
        // The first call creates the load task with a finish callback that runs load(), and starts
        // it.
        if (this.loadTask == null) {
            this.loadTask = new HostLoadTask();
            this.loadTask.onFinishCallback = new rs.lib.task.BaseTask.FinishListener() {
                @Override
                public void onFinish(TaskEvent event) {
                    load();
                }
            };
            this.loadTask.start();
        }
        // If the task has already finished, the callback runs synchronously; otherwise it is
        // queued once on the finish signal.
        if (this.loadTask.isFinished()) {
            runnable.run();
            return;
        }
        this.loadTask.onFinishSignal.addOnceListener(new rs.lib.event.EventListener() {
            @Override
            public void onEvent(rs.lib.event.Event event) {
                runnable.run();
            }
        });
        // Starts the task only if it was not started above.
        if (!this.loadTask.isStarted()) {
            this.loadTask.start();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Locale l = newConfig.locale;
        // Only a language change reapplies the locale; a change of country alone does not.
        if (!CoreUtil.equalsNullSafe(l.getLanguage(), locale.getLanguage())) {
            applyLocale(l);
        }
        if (newConfig.orientation != orientation) {
            orientation = newConfig.orientation;
            // Listeners get true for portrait and false for any other orientation.
            for (OrientationListener listener : orientationListeners) {
                listener.onOrientationChanged(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT);
            }
        }
    }

    private void applyLocale(Locale locale) {
        String code = RsLocale.getLocaleCode(locale);
        String language = RsLocale.toLanguageCode(code);
        // A language that is not in the supported list falls back to the "en" locale code and translations.
        if (Arrays.asList(HostConfig.supportedLanguages).indexOf(language) == -1) {
            code = "en";
            language = "en";
        }
        // Translations load from "lang/<language>.js", e.g. "lang/en.js" for the fallback, and
        // DateNames are reset after the new locale is set.
        RsLocale.setSystemLocale(code);
        RsLocale.setLocale(code);
        RsLocale.loadTranslations("lang/" + language + ".js", code);
        this.locale = locale;
        DateNames.reset();
    }

    /**
     * Returns null when Float.NaN is recognised, or an exception that makes onCreate stop early.
     */
    private Exception checkFloatSupport() {
        float f = 2;
        int comparison = f > 2.0f ? 1 : f == 2.0f ? 0 : -1;

        // NaN support
        {
            boolean isNan = Float.isNaN(Float.NaN);
            if (!isNan) {
                return new RuntimeException("NaN test failed");
            }
        }

        return null;
    }

    /**
     * Starts or stops the ongoing notification service depending on the notification settings.
     * Below Android 5.0 the temperature notification setting must be enabled too.
     */
    private void validateOngoingNotification() {
        // TV screens never get the ongoing notification.
        boolean b = rs.lib.ScreenInfo.isTv ? false : NotificationSettings.isEnabled();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            b = b && NotificationSettings.isTemperatureEnabled();
        }
        rs.lib.Logger.log("validateOngoingNotification(), b=" + b + ", myIsOngoingNotificationRunning=" + ongoingRunning);
        // Nothing happens when the wanted state already matches, so the service is started or
        // stopped, and ongoingSignal dispatched, only on a change.
        if (ongoingRunning == b) return;
        ongoingRunning = b;
        Intent intent = new Intent(Host.this, OngoingNotificationService.class);
        if (b) {
            // From Android O, starting a service from the background requires
            // startForegroundService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        }
        else {
            stopService(intent);
        }
        this.ongoingSignal.dispatch(null);
    }

    @UiThread
    private void refreshWidgets() {
        // Sets the selection to its current id, then invalidates the loaded Options.
        String id = rs.lib.selection.SelectionModel.getInstance().getSelectedId();
        rs.lib.selection.SelectionModel.getInstance().setSelectedId(id);
        Options.getInstance(true).invalidate();
    }

    /**
     * Expects load() to have run, since workWatcher is assigned there. The check is posted to the
     * dispatcher, and the runnable is posted again once the work is done, so it never runs inside
     * this call.
     */
    public void runAfterWorkFinished(final Runnable runnable) {
        App.getInstance().dispatcher.post(new Runnable() {
            @Override
            public void run() {
                rs.lib.Logger.log("myWorkWatcher.isFinished()=" + workWatcher.isFinished());
                if (workWatcher.isFinished()) {
                    App.getInstance().dispatcher.post(runnable);
                    return;
                }
                workWatcher.onFinishSignal.addOnceListener(new EventListener() {
                    @Override
                    public void onEvent(Event event) {
                        rs.lib.Logger.log("myWorkWatcher.onFinishSignal()");
                        App.getInstance().dispatcher.post(runnable);
                    }
                });
            }
        });
    }

    private void startup() {
        onReady();
    }

    /**
     * Only clears the paused flag; calling it when not paused does nothing.
     */
    public void resume() {
        if (!this.paused) return;
        this.paused = false;
    }

    /**
     * Only sets the paused flag; repeated calls do nothing.
     */
    public void pause() {
        if (this.paused) return;
        this.paused = true;
    }

    /**
     * The analytics hit is sent only on an inactive-to-active transition, while wallpaperSignal is
     * dispatched on each transition in either direction.
     */
    public void setWallpaperActive() {
        if (this.wallpaperActive) return;
        this.wallpaperActive = true;

        getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("system")
                .setAction("wallpaper_launched").build());
        this.wallpaperSignal.dispatch(null);
    }

    public void setWallpaperInactive() {
        if (!this.wallpaperActive) return;
        this.wallpaperActive = false;
        this.wallpaperSignal.dispatch(null);
    }

    public boolean isWallpaperActive() {
        return this.wallpaperActive;
    }

    /**
     * Requests location info for the given location, through the job manager when downloads are scheduled.
     */
    public void downloadLocationInfo(String locationId, String cause) {
        // With jobs disabled, a forced location info request runs directly.
        if (!rs.lib.util.FeatureFlags.jobsEnabled) {
            ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
            request.setForceUpdate(true);
            request.clientItem = cause;
            LocationManager locationManager = myModel.getLocationManager();
            LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
            task.setName("Host.downloadLocationInfo()");
            task.start();
            return;
        }

        // With jobs enabled, the job manager takes the download when shouldDownload() allows it.
        // Otherwise, e.g. in the foreground, the same forced request as above runs directly.
        if (this.downloadScheduler.shouldDownload()) {
            Host.getInstance().getJobManager().downloadLocationInfo(locationId, cause);
            return;
        }

        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        request.setForceUpdate(true);
        request.clientItem = cause;
        LocationManager locationManager = myModel.getLocationManager();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, locationManager);
        task.setName("Host.downloadLocationInfo()");
        task.start();

    }

    @NonNull
    public HostConfig getModel() {
        return myModel;
    }

    public WidgetHost getWidgetManager() {
        // Created lazily on the first call.
        if (this.widgetManager == null) this.widgetManager = new WidgetHost(this);
        return this.widgetManager;
    }

    public boolean isPaused() {
        return paused;
    }

    public Tracker getTracker() {
        return App.getInstance().getTracker();
    }

    public RemoteConfigController getSettings() {
        return this.settings;
    }

    public ActivityStateTracker getActivityTracker() {
        return this.activityTracker;
    }

    public DownloadScheduler getDownloadScheduler() {
        return this.downloadScheduler;
    }

    public yo.host.job.WeatherJobsController getJobManager() {
        return jobManager;
    }

    public boolean isOngoingRunning() {
        return this.ongoingRunning;
    }

    public yo.host.task.LocationTimeUpdater getLocationTimeUpdater() {
        return this.locationTimeUpdater;
    }

    public interface OrientationListener {
        public void onOrientationChanged(boolean isPortrait);
    }

    public static Host getInstance() {
        return instance;
    }

    @UiThread
    public void addOrientationListener(OrientationListener listener) {
        this.orientationListeners.add(listener);
    }

    @UiThread
    public void removeOrientationListener(OrientationListener listener) {
        this.orientationListeners.remove(listener);
    }

    public yo.host.holder.ServiceHolder getAlarmManager() {
        return this.alarmManager;
    }

    public yo.host.wear.WearController getWearController() {
        return this.wearController;
    }

    /**
     * Runs in onCreate only when debug logging is enabled, turning on the sky eraser and alarm
     * debug switches.
     */
    private void applyDebugConfig() {
        yo.lib.skyeraser.debug.SkyEraserDebug.enabled = true;
        com.android.deskclock.DeskClockDebug.enabled = true;
        rs.lib.Logger.profilingEnabled = false;
        rs.lib.Logger.strictMode = false;
        rs.lib.Logger.skipAnalytics = false;

        RemoteConfigController.debugMode = false;

        StoreInfo.isTestStore.booleanValue();
    }

    /**
     * Runs in onCreate when Logger.testMode is on.
     */
    private void applyBetaConfig() {
        yo.app.App.debugLog = true;
        rs.lib.Logger.skipCrashReport = true;
        GeoLocationMonitor.TRACE = true;
    }

    private void onReady() {
    }

    /**
     * Adds the task carried by each TaskEvent to workWatcher.
     */
    private rs.lib.event.EventListener workAddListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(Event event) {
            rs.lib.task.BaseTask task = ((rs.lib.task.TaskEvent) event).getTask();
            workWatcher.add(task);
        }
    };

    /**
     * Works like workAddListener, for tasks announced on the loaded Options' requestSignal.
     */
    private rs.lib.event.EventListener wallpaperListener = new rs.lib.event.EventListener() {
        @Override
        public void onEvent(Event event) {
            rs.lib.task.BaseTask task = ((rs.lib.task.TaskEvent) event).getTask();
            workWatcher.add(task);
        }
    };
    private WeatherDownloadHandler weatherDownloadHandler;

    private rs.lib.event.EventListener emptyListener = new rs.lib.event.EventListener() {

        @Override
        public void onEvent(Event event) {

        }
    };
    /**
     * Exposes the host's load gate through LocaleSettings, forwarding both calls to the current
     * Host instance.
     */
    public LocaleSettings loaderCallback = new LocaleSettings() {
        @Override
        public void runWhenLoaded(Runnable callback) {
            Host.getInstance().runWhenLoaded(callback);
        }

        @Override
        public boolean isLoaded() {
            return Host.getInstance().isLoaded();
        }
    };
}
