/*
 * Runs the app's main screen. onCreateView builds a MainController and a set of helper
 * controllers, then waits for the controller's ready signal before startApp does the real start.
 * Until then, incoming intents, activity results and storage-permission results are parked in
 * pending fields, and startApp replays them. Lifecycle callbacks are forwarded to the controller
 * and gated on appStarted, and a static disabled flag makes every callback return early after a
 * host init error. Other screens are launched with startActivityForResult, and
 * handleActivityResult routes their results by request code. Rendering is suspended before each
 * launch and restarted on return, and stage work queued to the GL thread skips itself once
 * onDestroy has set ready.
 */
package yo.activity;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.android.deskclock.AlarmInitReceiver;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.SupportErrorDialogFragment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Method;
import java.util.List;

import rs.lib.App;
import rs.lib.ScreenInfo;
import rs.lib.astro.EarthPosition;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.time.Moment;
import rs.lib.util.DelayTimer;
import rs.lib.util.PackageUtil;

import yo.activity.guide.Guide;
import yo.activity.guide.GuideManager;
import yo.activity.guide.LandscapeGuide;
import yo.activity.guide.NewLandscapesGuide;
import yo.app.PermissionCallback;
import yo.app.location.LocationState;
import yo.app.stage.AppSurfaceView;
import yo.app.alarm.SlidingPanel;
import yo.app.view.AppViewHost;
import yo.app.view.ads.ExitAdController;
import yo.app.view.ads.InterstitialController;
import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.build.HostConfig;
import yo.host.build.StoreInfo;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.Options;
import yo.host.build.settings.SkyEraserSettings;
import yo.host.build.settings.SoundSettings;
import yo.host.geo.GoogleLocationMonitor;
import yo.host.ui.StoreNavigator;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.location.organizer.LocationSearchActivity;
import yo.host.ui.location.organizer.LocationSearchController;
import yo.host.ui.location.organizer.events.KeyValueChangeEvent;
import yo.host.ui.location.organizer.events.LocationChangeEvent;
import yo.host.ui.location.properties.LocationPropertiesActivity;
import yo.host.ui.options.SettingsActivity;
import yo.host.ui.options.WeatherSettingsActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationConstants;
import yo.lib.model.location.LocationDelta;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.YoStageLandscapeSelectTask;
import yo.lib.yogl.stage.landscape.LandscapeImportTask;
import yo.radar.RadarActivity;
import yo.radar.tile.coord.MapUrls.RadarRegion;

@SuppressWarnings("WeakerAccess")
public class MainFragment extends ActivityFragment {
    /**
     * Static, so every instance in the process shares it. Once tryShowErrorDialog sets it, no
     * later instance shows the Play services error dialog again, even after the fragment is
     * recreated.
     */
    private static boolean errorDialogShown;
    // while this is true, the fragment skips its normal lifecycle work
    private static boolean disabled;
    public static boolean debugLogging = false;
    /**
     * True only when onCreate got no saved state. onCreateView then hands the launch intent to
     * handleIntent2; a restored instance skips that step and keeps the state it saved.
     */
    private boolean firstCreate;
    /**
     * Attached to pageReadySignal in onCreateView and removed in onDestroy, so the splash view is
     * hidden as soon as the controller reports the page is ready.
     */
    private EventListener splashListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            hideSplash();
        }
    };
    /**
     * Attached to surfaceReadySignal. Once the surface exists, it refreshes the volume and hooks
     * connectionCallback into the geo location monitor.
     */
    private EventListener geoLocationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            registerGeoMonitor();
        }
    };
    /**
     * Attached to readySignal. startApp throws if it runs twice, so this listener must be added
     * once per controller and is removed in onDestroy.
     */
    private EventListener startListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            startApp();
        }
    };
    private EventListener noOpListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
        }
    };
    /**
     * Forwards activity configuration changes to the controller. The location organizer is told
     * only while it is visible, and the null check covers changes that arrive before startApp has
     * created it.
     */
    private EventListener configurationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            mainController.onConfigurationChanged();
            if (locationOrganizer != null && locationOrganizer.isVisible()) {
                locationOrganizer.onConfigurationChanged();
            }
        }

    };
    /**
     * Attached to surface touch events in startApp. Each touch restarts refreshTimer, so its tick,
     * which reapplies the system UI flags, waits for touches to stop. Each touch also records the
     * time that getLastActiveTime returns.
     */
    private EventListener activeTimeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (appStarted) {
                refreshTimer.cancel();
                refreshTimer.start();
            }
            lastActiveTime = System.currentTimeMillis();
        }
    };
    /**
     * Registered on the loaded Options in startApp, so any options change reapplies volume and
     * system UI together.
     */
    private EventListener optionsListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            refreshDisplay();
        }
    };
    /**
     * Runs on each refreshTimer tick to reapply system UI visibility, because touching the surface
     * can bring the system bars back.
     */
    private EventListener visibilityListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            updateSystemUi();
        }
    };
    /**
     * Fired by a side-button tap on the prompt layout. The work is posted to the main thread
     * queue, and there it does nothing if the fragment was destroyed (ready) or the organizer is
     * already open.
     */
    private EventListener locationChangeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            App.getInstance().mainThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (ready) {
                        return;
                    }
                    if (locationOrganizer.isVisible()) return;

                    showLocationOrganizer();
                }
            });
        }
    };
    private EventListener locationDeltaListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            // Only deltas that touch the whole location or its info refresh the cached
            // LocationInfo; other delta kinds leave currentLocationInfo as it is.
            LocationDelta delta = (LocationDelta)((ObjectEvent)e).payload;
            if (delta.all || delta.info) {
                currentLocationInfo = mainController.getModel().getLocation().getInfo();
            }
        }
    };
    /**
     * A single instance is shared between the geo monitor, which reports failures, and onResumed,
     * which retries showing a deferred error dialog.
     */
    private HostConnectionCallback connectionCallback = new HostConnectionCallback();
    protected MainController mainController;
    private RelativeLayout contentLayout;
    /**
     * Holds the newest intent that arrived before startApp; a later one replaces an earlier one.
     * startApp dispatches it once and clears it.
     */
    private Intent pendingIntent;
    private ExitAdController exitAdController;
    private ReportMailer reportMailer;
    private yo.app.view.AppViewController viewController;
    /**
     * handler is used to post delayed messages
     */
    private Handler handler = new Handler();
    private boolean windowFocused = false;
    /**
     * True between onStart and onStop. startApp reads it to decide whether it must restore the
     * search panel itself, because onStart runs restoreSearch only after the app has started.
     */
    private boolean started = false;
    /**
     * Set once in startApp and never cleared. Most lifecycle and result code checks it to decide
     * between acting now and parking work in a pending field.
     */
    private boolean appStarted = false;
    /**
     * Set in attachLocationListeners. onDestroy detaches the location and side-button listeners
     * only when it is true, because that GL-thread task may never have run.
     */
    private boolean locationListening = false;
    /**
     * True from onResumed until onPause. handleSettingsResult keeps the settings result code in
     * pendingResultCode while this is false.
     */
    private boolean resumed = false;
    /**
     * -1 means no settings result is waiting; onResumed replays any other value through
     * handleResultCode and resets it to -1.
     */
    private int pendingResultCode = -1;
    /**
     * Non-null only while a location permission request is in flight; requestLocationPermission
     * refuses a second request until onRequestPermissionsResult clears it.
     */
    private PermissionCallback locationPermissionCallback;
    private PermissionCallback storagePermissionCallback;
    /**
     * -2 means no stored result. Android's PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1, so
     * -2 cannot be mistaken for a real grant code.
     */
    private int pendingStoragePermissionResult = -2;
    /**
     * -1 means no Play services error is waiting to be shown; onConnectionFailure stores the error
     * code here so onResumed can show it later.
     */
    private int connectionErrorCode = -1;
    private HomeLocationUpdater homeLocationUpdater;
    /**
     * Incremented in onResume and decremented in onPause. pauseApp runs when it falls back to 0,
     * and startApp also pauses right away if it is 0 while keepAlive is set.
     */
    private int resumeCount = 0;
    private GuideManager guideManager;
    private StartupController startupController;
    private AppIndexManager appIndexManager;
    private AlarmController alarmController;
    /**
     * The bundle given to onCreate, kept so startApp can restore the organizer state after the
     * organizer finally exists.
     */
    private Bundle deferredSavedInstanceState;
    private ShareService shareService;
    private boolean pendingRefresh;
    /**
     * Launch parameters from an intent delivered through handleIntent. resumeScreen applies them
     * once via applyPendingLaunch.
     */
    private IntentParams pendingLaunchInput;
    private yo.host.ui.FiveStarRateDialog fiveStarRateDialog;
    /**
     * Null until startApp. Back handling, result handlers and selectLocation dereference it, so
     * they must only run after the app has started.
     */
    private LocationSearchController locationOrganizer;
    /**
     * Restored from the saved bundle in onCreate. restoreSearch reopens the organizer once and
     * then clears it.
     */
    private boolean searchOpened;
    private ReferrerTracker referrerTracker;
    private yo.host.ui.help.HelpController helpController;
    private yo.host.ui.feedback.FeedbackController feedbackController;
    private NotificationHandler notificationHandler;

    /**
     * Built in onCreateView with a 5000 ms delay. startApp starts it, and every surface touch
     * cancels and restarts it.
     */
    private DelayTimer refreshTimer;
    private BillingController billingController;
    /**
     * Counts onCreateView runs on this instance. A value above 1 is only logged as severe; it does
     * not stop the second run.
     */
    private int createCount = 0;
    /**
     * A single activity result that arrived before startApp. A newer one overwrites it (with a
     * severe log), and startApp replays it.
     */
    private PendingActivityResult pendingActivityResult;
    /**
     * Cached info for the current location. It is set when listeners attach, refreshed by location
     * deltas and snapshotted in onDestroy; openRadar falls back to it for coordinates.
     */
    private LocationInfo currentLocationInfo;
    private BackStackController backStackController;
    /**
     * Wall-clock milliseconds of the last surface touch, 0 until the first touch.
     */
    private long lastActiveTime = 0;

    public MainFragment() {

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // disabled is static, so after an init error in any earlier instance the new instance does
        // nothing beyond the framework call.
        if (disabled) return;
        deferredSavedInstanceState = savedInstanceState;
        firstCreate = savedInstanceState == null;

        // A fragment created while its activity is paused starts in keepAlive mode. updateVolume
        // then mutes sound, and startApp pauses the app instead of resuming the screen.
        keepAlive = ((MainActivity)getActivity()).isPaused();

        // A restored instance remembers whether the location search panel was open, so
        // restoreSearch can reopen it after start.
        if (!firstCreate) {
            searchOpened = savedInstanceState.getBoolean("key_search_opened", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onCreate(), action=" + getActivity().getIntent().getAction());
        }
        Intent intent = getActivity().getIntent();
        long t = System.currentTimeMillis();
        view = inflater.inflate(yo.app.R.layout.mobile_root_fragment, container, false);
        // When disabled, the layout is still inflated and returned so the activity has a view, but
        // nothing is wired to it.
        if (disabled) return view;
        ScreenInfo.isTv = false;
        getActivity().getWindow().setBackgroundDrawable(null);

        // A host init error disables this and all later instances and shows a dialog whose OK
        // button finishes the activity. Returning null leaves the fragment without a view.
        if (Host.getInstance().initError != null) {
            disabled = true;
            showStartupError(Host.getInstance().initError);
            return null;
        }

        createCount++;
        if (createCount > 1) {
            rs.lib.Logger.logSevere("MainFragment.onCreate() called more than 1 time, count=" + createCount);
        }

        // Store builds flagged BETA register with the HockeyApp update manager.
        if (StoreInfo.store == HostConfig.Store.BETA && !"beta".equals("development")) {
            checkForUpdates();
        }
        guideManager = new GuideManager(this);
        helpController = new yo.host.ui.help.HelpController(this);
        notificationHandler = new NotificationHandler(this);
        startupController = new StartupController(this);
        shareService = new ShareService(this);
        fiveStarRateDialog = new yo.host.ui.FiveStarRateDialog(this);
        appIndexManager = new AppIndexManager(this);
        alarmController = new AlarmController(this);
        referrerTracker = new ReferrerTracker(this);
        exitAdController = new ExitAdController(this);
        reportMailer = new ReportMailer(this);
        homeLocationUpdater = new HomeLocationUpdater(this);
        contentLayout = (RelativeLayout)view.findViewById(yo.app.R.id.main_content);
        // Only a fresh create handles the launch intent here. After a restore, the framework may
        // deliver a new intent through handleIntent instead.
        if (firstCreate) {
            handleIntent2(intent);
        }

        // The launch intent is parsed on every create, including restores, and handed to the
        // controller as launchOptions. This is separate from pendingLaunchInput, which only
        // handleIntent sets.
        IntentParams ip = new IntentParams();
        ip.parse(intent);

        mainController = new MainController(this);
        mainController.launchOptions = ip;

        // These listeners must be attached before mainController.onCreate and preload, so that the
        // page, surface and ready signals they fire are not missed.
        mainController.pageReadySignal.add(splashListener);
        mainController.surfaceReadySignal.add(geoLocationListener);
        mainController.readySignal.add(startListener);

        mainController.waitFinishedSignal.add(noOpListener);

        // onCreate must run before preload, which fills contentLayout with the controller's views.
        mainController.onCreate();
        mainController.preload(contentLayout);

        ((MainActivity)mainController.getFragment().getActivity()).configurationEvent.add(configurationListener);

        // Makes the hardware volume keys adjust the music stream, which the app's sound plays on.
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        refreshTimer = new DelayTimer(5000L, 1);
        refreshTimer.onTick.add(visibilityListener);
        backStackController = new BackStackController(mainController, this);
        // A location id passed in the launch intent becomes the root of the back stack, so back
        // navigation returns to it.
        if (ip.locationId != null) {
            backStackController.setRootLocation(ip.locationId);
        }

        rs.lib.Logger.log("MainFragment.onCreateView(), ms=" + (System.currentTimeMillis() - t));
        return view;
    }

    @Override
    public void onDestroyView() {
        // When disabled, backStackController was never created in onCreateView, so it is not
        // touched here.
        if (!disabled) backStackController.unregister();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        if (disabled) {
            super.onDestroy();
            return;
        }
        // Setting ready first makes every runnable already queued on the GL or main thread return
        // early instead of touching controllers that are about to be released.
        ready = true;
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onDestroy()");
        }

        // Signal listeners are removed before the controller is disposed, so late signals cannot
        // call hideSplash, registerGeoMonitor or startApp on a torn-down fragment.
        mainController.pageReadySignal.remove(splashListener);
        mainController.surfaceReadySignal.remove(geoLocationListener);
        mainController.waitFinishedSignal.remove(noOpListener);
        mainController.readySignal.remove(startListener);
        contentLayout = null;

        // Stores the destroy time in GMT milliseconds in general settings.
        GeneralSettings.setAppDestroyTimestamp(rs.lib.time.TimeUtils.getNowGmt());
        if (this.helpController != null) {
            helpController.detach();
        }
        notificationHandler.detach();
        notificationHandler = null;
        if (guideManager != null) {
            guideManager.pause();
            guideManager = null;
        }

        if (feedbackController != null) {
            feedbackController.dispose();
            feedbackController = null;
        }

        refreshTimer.onTick.remove(visibilityListener);
        refreshTimer = null;
        startupController.dispose();
        startupController = null;
        shareService.dispose();
        shareService = null;
        fiveStarRateDialog.onHide();
        fiveStarRateDialog = null;
        appIndexManager.release();
        appIndexManager = null;
        alarmController.stopProgram();
        alarmController = null;
        reportMailer = null;
        homeLocationUpdater = null;
        referrerTracker.noOp();
        referrerTracker = null;
        // viewController and billingController exist only after startApp (billing only in the free
        // edition), hence the null checks.
        if (viewController != null) {
            viewController.dispose();
            viewController = null;
        }
        exitAdController.dispose();
        exitAdController = null;
        if (billingController != null) {
            billingController.dispose();
            billingController = null;
        }

        // The surface view is taken out of the content layout and its touch listener removed
        // before the controller is disposed.
        AppViewHost viewHost = mainController.getView();
        if (viewHost != null) {
            AppSurfaceView surfaceView = viewHost.surfaceView;
            if (surfaceView != null) {
                RelativeLayout contentLayout= (RelativeLayout)view.findViewById(yo.app.R.id.main_content);
                surfaceView.touchEvent.remove(activeTimeListener);
                contentLayout.removeView(surfaceView);
            }
        }
        // The geo monitor listener, the organizer and the options listener are all set up in
        // startApp, so they are released only when it ran.
        if (appStarted) {
            GoogleLocationMonitor monitor = (GoogleLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
            monitor.setConnectionFailureListener(null);

            locationOrganizer.dispose();
            Options.getLoaded().onChange.remove(optionsListener);
        }

        // The cached info is snapshotted first, so getCurrentLocationInfo still answers after the
        // location listener is gone.
        if (locationListening) {
            Location location = mainController.getModel().getLocation();
            currentLocationInfo = location.getInfo();
            location.onChange.remove(locationDeltaListener);
            viewHost.screen.getPromptLayoutController().getSideButtons().onTap.remove(locationChangeListener);
        }
        ((MainActivity)mainController.getFragment().getActivity()).configurationEvent.remove(configurationListener);
        // The controller is disposed last, because the steps above still read its model and view.
        mainController.dispose();
        mainController = null;
        view = null;

        super.onDestroy();
    }

    @Override
    public void handleIntent(Intent intent) {
        if (disabled) return;
        long ta = System.currentTimeMillis();
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onNewIntent(), action="+(intent != null ? intent.getAction() : null));
        }

        // Replacing the activity's intent makes later getIntent calls see this newest launch
        // instead of the original one.
        if (getActivity() != null) {
            getActivity().setIntent(intent);
        }

        // The parsed parameters wait in pendingLaunchInput until resumeScreen, which runs on the
        // next onResume after start, or from startApp when the fragment is not in keepAlive mode.
        IntentParams launchInput = new IntentParams();
        launchInput.parse(intent);
        pendingLaunchInput = launchInput;

        handleIntent2(intent);
        long deltaTime = System.currentTimeMillis() - ta;
        rs.lib.Logger.log("MainFragment.onCreateView(), ms=" + deltaTime);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (disabled) return;
        // The organizer is null before startApp, and then nothing is saved. searchOpened then
        // defaults to false on restore.
        LocationSearchController organizer = locationOrganizer;
        if (organizer != null) {
            boolean searchOpened = organizer.isVisible();
            outState.putBoolean("key_search_opened", searchOpened);
            if (searchOpened) {
                locationOrganizer.saveState(outState);
            }
        }
    }

    @Override
    public void onStart() {
        if (disabled) {
            super.onStart();
            return;
        }

        long tMs = System.currentTimeMillis();
        super.onStart();
        started = true;
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onStart()");
        }
        mainController.onStart();
        // Before start the organizer does not exist; startApp calls restoreSearch itself when
        // started is already true, so either order of onStart and startApp reopens the panel once.
        if (appStarted) {
            restoreSearch();
        }

        long deltaTime = System.currentTimeMillis() - tMs;
        rs.lib.Logger.log("MainFragment.onStart(), ms=" + deltaTime);
    }

    @Override
    public void onStop() {
        if (disabled) {
            super.onStop();
            return;
        }

        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onStop()");
        }
        started = false;
        // pauseScreen only stops app indexing, and that was started by restoreSearch, which needs
        // the app to have started.
        if (appStarted) {
            pauseScreen();
        }
        mainController.onStop();
        // Cancels any pending alarm timeout while the fragment is not visible.
        alarmController.cancelTimeout();
        super.onStop();
    }

    @Override
    public void onPause() {
        if (disabled) {
            super.onPause();
            return;
        }

        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onPause()");
        }
        super.onPause();
        // Setting keepAlive before updateVolume below makes paused audio drop to volume 0.
        keepAlive = true;
        resumeCount -= 1;

        net.hockeyapp.android.Tracking.stopUsage(getActivity());
        resumed = false;
        mainController.onPause();
        if (!appStarted) return;
        alarmController.onActivityPaused();
        updateVolume();
        // With one resume and one pause the count goes 0→1→0 and the app is paused. An unmatched
        // extra onResume would leave it at 1, and pauseApp would be skipped.
        if (resumeCount == 0) {
            pauseApp();
        }

        // Flushes the installed HTTP response cache so responses cached this session are written
        // to storage while the app is paused.
        flushHttpCache();
    }

    @Override
    public void onResume() {
        if (disabled) {
            super.onResume();
            return;
        }
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onResume()");
        }
        super.onResume();
        net.hockeyapp.android.Tracking.startUsage(getActivity());
        if (StoreInfo.isTestStore) {
            checkForCrashes();
        }
        // Clearing keepAlive before updateVolume lets the stored volume apply again.
        keepAlive = false;
        resumeCount += 1;

        mainController.onResume();
        if (appStarted) {
            updateVolume();

            updateSystemUi();

            // resumeScreen also applies any launch parameters delivered by handleIntent since the
            // last resume.
            resumeScreen();
        }

        if (pendingRefresh) {
            pendingRefresh = false;
            getShareService().checkForUpdate();
        }
    }

    @Override
    public void setWindowFocus (boolean hasFocus) {
        if (debugLogging) {
            rs.lib.Logger.log("onWindowFocusChanged(), hasFocus=" + hasFocus);
        }
        windowFocused = hasFocus;
    }

    @Override
    public void onActivityResult (int requestCode, int resultCode, Intent data) {
        rs.lib.Logger.log("onActivityResult(), requestCode=" + requestCode);

        // Before start, the handlers would dereference controllers that are not built yet, so the
        // result is parked and startApp replays it with mandatoryRendering set to false.
        if (appStarted) {
            handleActivityResult(requestCode, resultCode, data, true);
        }
        else {
            if (pendingActivityResult != null) {
                rs.lib.Logger.logSevere("onActivityResult(), myAppReadyActivityResult is not null, overwritten");
            }

            pendingActivityResult = new PendingActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult (int requestCode, String[] permissions, int[] grantResults) {
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onRequestPermissionsResult()");
        }

        // An empty result comes from a cancelled request. It is treated as a denial, so the
        // pending callback is cleared and a later request of the same kind can run.
        if (grantResults.length == 0) {
            grantResults = new int[]{PackageManager.PERMISSION_DENIED};
        }

        switch (requestCode) {
            // location permission
            case 1: {
                PermissionCallback callback = locationPermissionCallback;
                // A result with no waiting callback, for example one from a request that was
                // refused, is ignored.
                if (callback == null) return;
                // The field is cleared before the callback runs, so the callback itself can start
                // a new location request.
                locationPermissionCallback = null;
                callback.onResult(grantResults[0] == PackageManager.PERMISSION_GRANTED);
            }
            break;
            // storage permission
            case 2: {
                // Only the first grant result is read, because each request in this class asks for
                // exactly one permission. An empty grantResults array (a cancelled request) was
                // already turned into a denial above.
                int code0 = grantResults[0];
                boolean granted = code0 == PackageManager.PERMISSION_GRANTED;
                // Once the app has started, the stored storage callback is answered right away.
                // Before that, the raw grant code is kept and startApp replays it.
                if (appStarted) {
                    handleStoragePermission(granted);
                    return;
                }
                pendingStoragePermissionResult = code0;
            }
            break;
        }
    }

    @UiThread
    @Override
    public boolean handleBackPressed() {
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onBackPressed()");
        }
        // Returning false hands the back press to the activity's default handling.
        if (disabled) return false;
        if (!appStarted) return false;

        // In GL trace mode, back opens the screenshot preset menu on the GL thread instead of
        // navigating.
        if (rs.lib.Logger.traceGl) {
            mainController.glThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    mainController.getScreenshotController().showPresetMenu();
                }
            });
            return true;
        }

        if (rs.lib.Logger.traceInput) return true;

        // Handlers are tried from the innermost UI outward: the organizer panel, then the view
        // controller, then the location back stack. The first one that consumes the press stops
        // the chain.
        if (locationOrganizer.onBackPressed()) {
            return true;
        }

        if (viewController.handleBackPressed()) {
            return true;
        }

        if (backStackController.popBack()) return true;
        int orientation = mainController.getContext().getResources().getConfiguration().orientation;

        // Remote config value: the number of launches required before back shows the exit-ad
        // confirmation dialog.
        long minimalLaunchCount = Host.getInstance().getSettings().getRemoteLong("exit_ad_minimal_launch_count");


        // All four conditions must hold. For example, with the remote minimum at 3, a fifth launch
        // in portrait with ads enabled and exit confirmation on opens the dialog. The same launch
        // in landscape on a phone returns false and lets the activity close.
        if (Host.getInstance().getModel().getAdManager().isEnabled() &&
                GeneralSettings.isShowExitConfirmation() &&
                (orientation == Configuration.ORIENTATION_PORTRAIT || !ScreenInfo.isPhone) &&
                (GeneralSettings.getLaunchCount() >= minimalLaunchCount ||
                        rs.lib.Logger.verboseEnabled)
                ) {
            exitAdController.openDialog();
            return true;
        }
        return false;
    }

    @UiThread
    @SuppressWarnings("unused")
    public ReportMailer getReportMailer() {
        return reportMailer;
    }

    @UiThread
    private void handleIntent2(Intent intent) {
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.handleIntent(), intent: " + intent);
        }
        String action = intent.getAction();
        Uri data = intent.getData();

        // A full edition that finds the free package installed, or the reverse, shows the
        // uninstall dialog and handles nothing else from this intent. Test mode skips the check.
        if (!rs.lib.Logger.testMode) {
            boolean isUnlimitedEdition = HostConfig.edition == HostConfig.Edition.UNLIMITED;
            boolean isFreeEdition = HostConfig.edition == HostConfig.Edition.FREE;
            if (isUnlimitedEdition && PackageUtil.isPackageInstalled(getActivity(), "yo.app.free")
                    || isFreeEdition && PackageUtil.isPackageInstalled(getActivity(), "yo.app")) {
                StoreNavigator.showUninstallFreeDialog(getActivity());
                return;
            }
        }

        // A VIEW intent counts as an image if either its MIME type or its URI looks like one; it
        // opens the photo editor and is not dispatched further.
        if (Intent.ACTION_VIEW.equals(action) && data != null) {
            String mime = intent.getType();
            Uri uri = intent.getData();

            if (rs.lib.util.FileUtil.isImageMimeType(mime) || rs.lib.util.FileUtil.isImageUri(uri)) {
                openSkyEraser(uri);
                return;
            }
        }

        // A shared image arrives as the EXTRA_STREAM Uri rather than as intent data.
        if (Intent.ACTION_SEND.equals(action)) {
            if (rs.lib.util.FileUtil.isImageMimeType(intent.getType())) {
                openSkyEraser((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM));
                return;
            }
        }

        // An alarm trigger takes the wake lock right away but does not return, so the intent still
        // reaches dispatchIntent, which hands it to alarmController.
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            rs.lib.Logger.log("ACTION_ALARM_TRIGGERED");
            getMainActivity().acquireWakeLock();
        }

        // Before start, the intent is kept (replacing any earlier one) for startApp to dispatch.
        if (appStarted) {
            dispatchIntent(intent);
        }
        else {
            pendingIntent = intent;
        }
    }

    @UiThread
    private void hideSplash() {
        // The splash view is only hidden, not removed, so the layout stays the same.
        View splashView = view.findViewById(yo.app.R.id.splash_view);
        splashView.setVisibility(View.GONE);
    }

    @UiThread
    private void registerGeoMonitor() {
        updateVolume();
        GoogleLocationMonitor geoLocationMonitor = (GoogleLocationMonitor)Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor();
        // The monitor can be null, and then connection failures are simply not reported.
        if (geoLocationMonitor != null) {
            geoLocationMonitor.setConnectionFailureListener(connectionCallback);
        }
    }

    @UiThread
    public void startApp() {
        // ready is set in onDestroy, so a ready signal that arrives after destruction does
        // nothing.
        if (ready) {
            return;
        }

        if (appStarted) {
            throw new IllegalStateException("App already started");
        }
        appStarted = true;

        // These first steps track the referrer landscape state, apply the window flags and fix
        // alarm instances before any UI that depends on them is built.
        referrerTracker.trackLandscapeState();

        applyWindowFlags();

        AlarmInitReceiver.fixAlarmInstances(getActivity());

        // The stored launch count is incremented once per start. For example, a stored 29 becomes
        // 30, which also logs the one-off launched_30_times analytics event.
        long launchCount = GeneralSettings.getLaunchCount() + 1;
        GeneralSettings.setLaunchCount(launchCount);
        Host.getInstance().analytics.setUserProperty("launch_count", "" + launchCount);

        Host.getInstance().facebookLogger.logEvent("main_activity_launch");

        if (launchCount == 30) {
            App.getInstance().firebaseAnalytics.logEvent("launched_30_times", new Bundle());
        }

        // The organizer needs the fragment's saved state, which onCreate deferred because the
        // organizer did not exist yet.
        locationOrganizer = new LocationSearchController(this);
        if (deferredSavedInstanceState != null) {
            locationOrganizer.restoreState(deferredSavedInstanceState);
        }

        locationOrganizer.permissionRequest.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                final KeyValueChangeEvent event = (KeyValueChangeEvent)e;
                final int value = event.value;
                // Only permission request values 1 and 2 trigger a location permission request;
                // the original value is passed back with the grant result so the organizer knows
                // which request was answered.
                if (event.value == 1 || event.value == 2) {
                    requestLocationPermission(new PermissionCallback() {
                        @Override
                        public void onResult(boolean on) {
                            locationOrganizer.onPermissionResult(value, on);
                        }
                    });
                }
            }
        });

        locationOrganizer.infoRequest.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                LocationChangeEvent event = (LocationChangeEvent)e;
                openLocationProperties(event);
            }
        });

        locationOrganizer.locationSelected.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                LocationSearchController.SelectionChangeEvent event = (LocationSearchController.SelectionChangeEvent)e;
                selectLocation(event.locationId, event.home, event.changed);
            }
        });

        // The back stack controller receives the organizer's callbacks.
        locationOrganizer.setCallback(this.backStackController);

        startupController.start();

        // The view controller is created here rather than in onCreateView, so back handling and
        // tapCallback must wait for start.
        viewController = new yo.app.view.AppViewController(this);
        viewController.start();
        refreshTimer.start();
        exitAdController.start();

        AppViewHost viewHost = mainController.getView();
        // The touch listener restarts refreshTimer, which was started just above.
        viewHost.surfaceView.touchEvent.add(activeTimeListener);

        // Replays a storage permission answer that arrived before start.
        if (pendingStoragePermissionResult != -2) {
            int result = pendingStoragePermissionResult;
            handleStoragePermission(result == PackageManager.PERMISSION_GRANTED);
        }

        if (HostConfig.isFreeEdition()) {
            billingController = new BillingController(this);
            billingController.start();
        }
        // Covers the case where onStart already ran before the app was ready; otherwise onStart
        // calls restoreSearch later.
        if (started) {
            restoreSearch();
        }
        // A fragment created or paused in the background pauses at once if no resume is
        // outstanding, and a visible one resumes its screen, which also applies pending launch
        // parameters.
        if (keepAlive) {
            if (resumeCount == 0) {
                pauseApp();
            }
        }
        else {
            resumeScreen();
        }
        refreshDisplay();
        Options.getLoaded().onChange.add(optionsListener);

        // The parked intent is dispatched once and cleared; a handled intent such as an alarm or
        // notification suppresses the first-run guide.
        Intent intent = pendingIntent;
        boolean intentDispatched = false;
        if (intent != null) {
            intentDispatched = dispatchIntent(intent);
            pendingIntent = null;
        }
        if (!intentDispatched) {
            guideManager.startFirstGuide();
        }
        // mandatoryRendering is false here, so the result handlers do not call restartRendering
        // while the app is still starting.
        if (pendingActivityResult != null) {
            handleActivityResult(pendingActivityResult.getRequestCode(), pendingActivityResult.getResultCode(), pendingActivityResult.getData(), false);
        }

        // Location listeners are attached from the GL thread queue, so they are added after any
        // stage work already queued.
        mainController.glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                attachLocationListeners();
            }
        });
    }

    @UiThread
    public void checkBilling(int type) {
        // billingController is created in startApp only for the free edition, so callers must be
        // in that edition and after start.
        billingController.open(type);
    }

    @UiThread
    private void openLocationProperties(LocationChangeEvent event) {
        rs.lib.Logger.log("openActivity()");
        // Rendering is suspended before checking the code. Only code 9 then launches the
        // properties screen, whose result is handled as request 9.
        suspendRendering();
        if (event.code == 9) {
            Intent intent = new Intent(getActivity(), LocationPropertiesActivity.class);
            intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            Bundle propertiesExtras = new Bundle();

            propertiesExtras.putAll(event.extras);
            long now = rs.lib.time.TimeUtils.getNowGmt();
            LocationState liveLocation = mainController.getModel();
            // The properties screen is told whether it is currently night at the location,
            // evaluated at the present GMT time.
            intent.putExtra("isNight", liveLocation.getLocation().isNightAtGmt(now));
            intent.putExtras(propertiesExtras);
            startActivityForResult(intent, 9);
        }
    }

    @UiThread
    private boolean dispatchIntent(Intent intent) {
        String action = intent.getAction();

        // dispatchIntent returns true when it consumed the intent, and startApp uses that to skip
        // the first guide.
        intent.getData();

        referrerTracker.handleReferrer(intent);

        // The new-landscapes action starts the landscape guide immediately unless another guide is
        // already running.
        if ("yo.activity.ACTION_NEW_LANDSCAPES".equals(action)) {
            enterLandscapeMode();
            return true;
        }
        // A MAIN intent counts as a notification tap only when its origin extra is
        // firebase-notification.
        if (Intent.ACTION_MAIN.equalsIgnoreCase(action)
                && rs.lib.util.CoreUtil.equalsNullSafe(intent.getStringExtra("origin"), "firebase-notification")) {
            notificationHandler.handleNotification(intent);
            return true;
        }
        if ("com.trigg.alarmclock.ACTION_ALARM_TRIGGERED".equalsIgnoreCase(action)) {
            alarmController.handleIntent(intent);
            return true;
        }
        return false;
    }

    private void attachLocationListeners() {
        // Runs from the GL thread queue, so it checks ready in case the fragment was destroyed
        // after startApp queued it.
        if (ready) {
            return;
        }
        // Set first, so onDestroy knows these listeners must be removed.
        locationListening = true;
        Location location = mainController.getModel().getLocation();
        // The info is read before the change listener is added, so the cache starts filled.
        currentLocationInfo = mainController.getModel().getLocation().getInfo();
        location.onChange.add(locationDeltaListener);
        AppViewHost viewHost = mainController.getView();
        viewHost.screen.getPromptLayoutController().getSideButtons().onTap.add(locationChangeListener);

        // Taps collapse the main sliding panel only in network trace mode and only while the panel
        // is not open.
        viewController.tapCallback = new Runnable() {
            @Override
            public void run() {
                SlidingPanel stageContainerYo = mainController.getView().screen.getMainView();
                if (rs.lib.Logger.traceNetwork) {
                    if (!stageContainerYo.isOpen()) {
                        stageContainerYo.collapse();
                    }
                }
            }
        };

    }


    @UiThread
    private void restoreSearch() {
        // App indexing starts each time the screen becomes visible after start; pauseScreen stops
        // it in onStop.
        appIndexManager.start();
        // The saved open state is consumed once, so later onStart calls do not reopen a panel the
        // user has closed.
        if (searchOpened) {
            locationOrganizer.openInContainer(false);
            searchOpened = false;
        }
    }

    private void pauseScreen() {
        appIndexManager.stop();
    }

    private void resumeScreen() {
        // For the free edition, billing is told about each resume. The check throws if the host
        // has no alarm manager.
        if (HostConfig.isFreeEdition()) {
            if (Host.getInstance().getAlarmManager() == null) {
                throw new IllegalStateException("BillingController is null");
            }
            billingController.onResume();
        }
        if (pendingLaunchInput != null) {
            applyPendingLaunch();
        }
    }

    private void applyPendingLaunch() {
        // Callers must check that pendingLaunchInput is set; a null value here is treated as a
        // programming error.
        IntentParams input = pendingLaunchInput;
        if (input == null) {
            throw new RuntimeException("myAppReadyInput is null");
        }

        // The values are copied and the field cleared before queuing, so the same launch is
        // applied only once even if another resume happens first.
        final long date = pendingLaunchInput.date;
        final long time = pendingLaunchInput.time;
        final String locationId = pendingLaunchInput.locationId;
        final String dataText = pendingLaunchInput.dataText;
        pendingLaunchInput = null;

        mainController.glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                // This runs later on the GL thread and does nothing if the fragment was destroyed
                // in the meantime.
                if (ready) {
                    return;
                }
                LocationState liveLocation = mainController.getModel();
                Moment moment = liveLocation.getMomentModel().moment;

                // A day takes precedence over a time. For example, date set and time set applies
                // only the day, and both 0 returns the moment to live time.
                if (date != 0) {
                    moment.setLocalDay(date);
                }
                else if (time != 0) {
                    moment.setLocalTime(time);
                }
                else {
                    moment.goLive();
                }
                moment.dispatchChange();

                // A location id takes precedence over data text. If that location is already
                // shown, the method returns and the data text is ignored.
                if (locationId != null) {
                    Location location = mainController.getModel().getLocation();
                    if (rs.lib.util.CoreUtil.equalsNullSafe(location.getResolvedId(), locationId)) {
                        return;
                    }
                    // The back stack root is updated on the main thread, because these controllers
                    // belong to the UI thread.
                    App.getInstance().mainThreadController.runLater(new Runnable() {
                        @Override
                        public void run() {
                            if (ready) {
                                return;
                            }
                            backStackController.setRootLocation(locationId);
                        }
                    });

                    mainController.selectLocationAtomic(locationId, true);
                }
                else if (dataText != null) {
                    Uri dataUri = Uri.parse(dataText);

                    // A content URI is a landscape file to import first; any other text is treated
                    // as a landscape id or URL and previewed directly.
                    if ("content".equals(dataUri.getScheme())) {
                        openLandscapeImport(dataUri, true);
                        return;
                    }

                    YoStage stage = mainController.getView().screen.yoStage;
                    YoStageLandscapeSelectTask stageTask = new YoStageLandscapeSelectTask(stage, dataText);
                    stageTask.preview = true;
                    mainController.getAppSession().getWaitScreenController().showTask(stageTask, true);
                }
            }
        });
    }

    @UiThread
    private void pauseApp() {
        if (debugLogging) {
            rs.lib.Logger.log("onApplicationPause()");
        }
        // The controller is paused and then flushed.
        mainController.pause();
        mainController.flush();
    }

    @UiThread
    private void refreshDisplay() {
        updateVolume();
        updateSystemUi();
    }

    @UiThread
    private void openSkyEraser(Uri uri) {
        // The current photo-editor settings travel as a bundle extra; the editor may return
        // updated settings in its result.
        Bundle b = new SkyEraserSettings().toBundle();
        Intent intent = new Intent(getActivity(), SkyEraserActivity.class);

        intent.setAction("yo.skyeraser.activity.ACTION_OPEN_NEW_PHOTO");
        intent.setData(uri);

        if (b != null) {
            intent.putExtra("extra_params", b);
        }

        // param_remove_source is set to false for the opened photo. The editor's result returns as
        // request code 8.
        intent.putExtra("param_remove_source", false);
        startActivityForResult(intent, 8);
    }

    @UiThread
    public static void openLocationSearch(Fragment fragment, String searchKey, boolean recentsEnabled) {
        // Only a MainFragment owns a controller whose rendering can be suspended; other fragments
        // just launch the search screen.
        if (fragment instanceof MainFragment) {
            MainFragment mainFragment = (MainFragment)fragment;
            mainFragment.suspendRendering();
        }
        Intent intent = new Intent(fragment.getActivity(), LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction("android.intent.action.SEARCH");
        intent.putExtra("query", searchKey);
        String url = YoServer.geti().locationServerUrl;
        // Without a location server URL the search screen is not started.
        if (url == null) {
            rs.lib.Logger.failWith("locationServerUrl is null, skipped");
            return;
        }
        intent.putExtra("extraServerUrl", url);
        intent.putExtra("extraLanguage", rs.lib.locale.RsLocale.toLanguageCode(rs.lib.locale.RsLocale.getLocale()));
        intent.putExtra("extra_show_recents", recentsEnabled);

        // Request code 14 routes the result to handleOrganizerResult, unlike code 2 used by
        // startLocationSearch.
        fragment.startActivityForResult(intent, 14);
    }

    @UiThread
    public void startUpdateCheck() {
        shareService.checkForUpdate();
    }

    @UiThread
    private void openLandscapeImport(Uri uri, boolean doSelectAfterImport) {
        final YoStage stage = mainController.getView().screen.yoStage;
        final LandscapeImportTask task = new LandscapeImportTask(uri);
        final boolean selectLandscapeAfter = doSelectAfterImport;

        // After a successful, uncancelled import, the imported landscape's result URI is previewed
        // through a select task. Errors are only logged and leave the stage unchanged.
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                if (task.getError() != null) {
                    rs.lib.Logger.logSevere("landscape import error");
                    return;
                }

                if (task.isCancelled()) {
                    return;
                }

                Uri resultUri = task.getResultUri();
                YoStageLandscapeSelectTask stageTask = new YoStageLandscapeSelectTask(stage, resultUri.toString());
                stageTask.preview = true;
                mainController.getAppSession().getWaitScreenController().showTask(stageTask, selectLandscapeAfter);
            }
        });
        // The import task runs under the wait screen; its finish listener above chains the
        // selection task.
        mainController.getAppSession().getWaitScreenController().showTask(task, doSelectAfterImport);
    }

    @UiThread
    @SuppressWarnings("UnusedParameters")
    private void handleActivityResult(int requestCode, int resultCode, Intent data, boolean mandatoryRendering) {
        rs.lib.Logger.log(String.format("handleActivityResult: requestCode=%d, resultCode=%d", requestCode, resultCode));
        // Without a GL thread controller, the handlers would fail on their queued work, so the
        // result is dropped.
        if (mainController.glThreadController == null) {
            rs.lib.Logger.logSevere("glThreadController is null, skipped");
            return;
        }
        switch (requestCode) {
            // location search
            case 2:
                handleLocationSearchResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                checkInitErrors();
                break;
            // landscape organizer
            case 3:
                handleLandscapeOrganizerResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                checkInitErrors();
                break;
            // settings
            case 4:
                handleSettingsResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                checkInitErrors();
                break;
            // live wallpaper picker
            case 7:
                rs.lib.Logger.log("onLiveWallpaperPickerFinish(), resultCode=" + resultCode);
                break;
            // sky eraser
            case 8:
                // For the photo editor, rendering restarts before the result is handled, so the
                // landscape selection it may queue runs on a live stage.
                if (mandatoryRendering) restartRendering();
                handleSkyEraserResult(resultCode, data);
                break;
            // location properties
            case 9:
                handleLocationPropertiesResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                break;
            // radar
            case 10:
                if (mandatoryRendering) restartRendering();
                break;
            // Code 11 is the share flow; finishing it tells shareService the share screen has
            // closed.
            case 11:
                if (mandatoryRendering) restartRendering();
                shareService.onShareFinished();
                break;
            // weather settings
            case 12:
                handleWeatherSettingsResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                checkInitErrors();
                break;
            // voice recognition
            case 13:
                handleVoiceResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                checkInitErrors();
                break;
            // location search from the organizer
            case 14:
                handleOrganizerResult(resultCode, data);
                if (mandatoryRendering) restartRendering();
                checkInitErrors();
                break;
        }
    }

    private void handleVoiceResult(int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        // Only the first recognition result is used, as the organizer's search text; no result or
        // a cancelled request changes nothing.
        List<String> results = data.getStringArrayListExtra("android.speech.extra.RESULTS");
        if ((results == null) || results.isEmpty()) {

            return;
        }
        String spokenText = results.get(0);
        locationOrganizer.setSearchText(spokenText);
    }

    private void checkInitErrors() {
        // Errors recorded during startup or by time utilities are rethrown on the UI thread
        // instead of being lost.
        if (Host.getInstance().startupError != null) {
            throw new RuntimeException(Host.getInstance().startupError);
        }
        if (rs.lib.time.TimeUtils.pendingException != null) {
            throw rs.lib.time.TimeUtils.pendingException;
        }

    }

    @TargetApi(value = 23)
    @UiThread
    public void requestLocationPermission(PermissionCallback callback) {
        // Only one location request may be in flight. A second caller is answered false at once,
        // and the first keeps waiting for the system dialog.
        if (locationPermissionCallback != null) {
            rs.lib.Logger.failWith("atomicRequestLocationPermission() is already running, skipped");
            callback.onResult(false);
            return;
        }

        Activity activity = getActivity();
        // An already granted permission answers true synchronously, without a system dialog.
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // The callback is stored before requesting; onRequestPermissionsResult answers it under
        // request code 1.
        locationPermissionCallback = callback;
        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @UiThread
    private void handleSettingsResult(int resultCode, Intent data) {
        // The settings screen can return before this fragment has resumed; the code waits in
        // pendingResultCode until onResumed.
        if (!resumed) {
            pendingResultCode = resultCode;
            return;
        }
        handleResultCode(resultCode);
    }

    @UiThread
    private void handleResultCode(int resultCode) {
        // Settings result codes map to actions: 1 billing, 5 detailed report mail, 7 live
        // wallpaper picker, 6 dream settings (only if an activity can handle it); any other code
        // shows an interstitial ad.
        if (resultCode == 1) {
            requestBilling(0);
            return;
        }
        if (resultCode == 5) {
            reportMailer.sendDetailedReport();
        }
        else if (resultCode == 7) {
            openLiveWallpaperPicker();
        }
        else if (resultCode == 6) {
            Intent settingsIntent = new Intent(Settings.ACTION_DREAM_SETTINGS);
            if (PackageUtil.isIntentAvailable(getActivity(), settingsIntent)) {
                openDreamSettings();
            }
        }
        else {
            showInterstitial();
        }
    }

    @UiThread
    public void requestBilling(int queryType) {
        checkBilling(queryType);
    }

    @UiThread
    private void restartRendering() {
        startRendering();
    }

    private void flushHttpCache() {
        // reflective call of HttpResponseCache.getInstalled().flush()
        try {
            // The class is looked up by name, so a device without it throws here and the catch
            // below ends the method.
            Class httpResponseCache = Class.forName("android.net.http.HttpResponseCache");
            Method getInstalledMethod = httpResponseCache.getMethod("getInstalled");
            Object installedHttpResponseCache = getInstalledMethod.invoke(null);
            // getInstalled returns null when no cache was installed, and then there is nothing to
            // flush.
            if (installedHttpResponseCache != null) {
                Method flushMethod = Class.forName("android.net.http.HttpResponseCache").getMethod("flush");
                flushMethod.invoke(installedHttpResponseCache);
            }
        }
        catch (Exception e) {
            return;
        }
    }

    private void showStartupError(Exception e) {
        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
        // The exception message is shown, and pressing OK finishes the activity because the
        // fragment stays disabled.
        b.setMessage(e.getMessage() + "\nProbably your Android software was modified");
        b.setTitle("YoWindow cannot be launched");
        b.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                getActivity().finish();
            }
        });
        b.create().show();
    }

    @TargetApi(value = 18)
    @UiThread
    private void openDreamSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_DREAM_SETTINGS);
            PackageUtil.isIntentAvailable(getActivity(), intent);
            startActivity(intent);
            return;
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), rs.lib.locale.RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    private void checkForUpdates() {
        net.hockeyapp.android.UpdateManager.register(getActivity(), HostConfig.getAppKey());
    }

    private void checkForCrashes() {
        // Registered only for test-store builds from onResume; crashes found are uploaded without
        // asking the user.
        net.hockeyapp.android.CrashManager.register(getActivity(), HostConfig.getAppKey(), new net.hockeyapp.android.CrashManagerListener() {
            @Override
            public boolean shouldAutoUploadCrashes() {
                return true;
            }
        });
    }

    @UiThread
    public void suspendRendering() {
        // Tells the controller a native screen has opened on top; startRendering reverses it.
        mainController.onNativeUiOpen();
    }

    @UiThread
    public void startRendering() {
        // Rendering cannot restart without a GL thread controller, so a missing one is treated as
        // a fatal state.
        if (mainController.glThreadController == null) {
            throw new RuntimeException("glThreadController is null");
        }
        mainController.onNativeUiClosed();
    }

    public LocationInfo getCurrentLocationInfo() {
        return currentLocationInfo;
    }

    @Override
    public MainActivity getMainActivity() {
        return (MainActivity)getActivity();
    }

    public MainController getMainController() {
        return mainController;
    }

    public LocationState getLocationState() {
        return getMainController().getModel();
    }

    @UiThread
    public void openOptionsActivity() {
        rs.lib.Logger.log("MainFragment.openOptionsActivity()");
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("app")
                .setAction("openOptionsActivity")
                .build());
        suspendRendering();
        Intent intent = new Intent(getActivity(), SettingsActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivityForResult(intent, 4);
    }

    @UiThread
    public void openRadar() {
        suspendRendering();

        Location location = mainController.getModel().getLocation();
        // NaN marks unknown coordinates; a geo location supplies them first.
        double lat = Double.NaN;
        double lon = Double.NaN;
        if (location.isGeoLocation()) {
            GeoLocationInfo info = location.getGeoLocationInfo();
            lat = info.getLatitude();
            lon = info.getLongitude();
        }

        if (Double.isNaN(lat)) {
            // fall back to the current location info
            LocationInfo info = currentLocationInfo;
            if (info != null) {
                EarthPosition pos = info.getEarthPosition();
                lat = pos.getLatitude();
                lon = pos.getLongitude();
            }
        }

        Intent intent = new Intent(getActivity(), RadarActivity.class);

        // Coordinate extras are sent only when both values are known, so the radar screen can tell
        // that they are absent.
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            intent.putExtra("extra_lat", lat);
            intent.putExtra("extra_long", lon);
        }

        LocationInfo locationInfo = mainController.getModel().getLocation().getInfo();
        String countryIdString = null;
        // api stays 1 everywhere except the United States when the remote flag
        // foreca_radar_us_enabled is off, which switches it to 0.
        int api = 1;
        RemoteConfigController c = Host.getInstance().getSettings();
        RadarRegion region = RadarRegion.OTHER;
        countryIdString = locationInfo.getCountryId();
        // The region is chosen in order: USA, the European country list, then two fixed country
        // ids mapped to JAPAN and AUSTRALIA; anything else stays OTHER.
        if (locationInfo.isUsa()) {
            region = RadarRegion.UNITED_STATES;
            if (!c.getRemoteBoolean("foreca_radar_us_enabled")) {
                api = 0;
            }
        }
        else if (LocationConstants.isForecaEuropeanRadarCountry(countryIdString)) {
            region = RadarRegion.EU;
        }
        else if ("1861060".equals(countryIdString)) {
            region = RadarRegion.JAPAN;
        }
        else if ("2077456".equals(countryIdString)) {
            region = RadarRegion.AUSTRALIA;
        }
        intent.putExtra("extra_loc_cat", region.getCode());


        String baseUrl = c.getRemoteString("foreca_radar_base_url");

        // Both ids are stored encoded in remote config and pass through decodeValue before being
        // put into the intent.
        String networkId = decodeValue(c.getRemoteString("network_id_new"));
        String contentProviderId = decodeValue(c.getRemoteString("content_provider_id_new"));

        intent.putExtra("extra_api", api);
        intent.putExtra("extra_base_url", baseUrl);
        intent.putExtra("extra_network_id", networkId);
        intent.putExtra("extra_content_provider_id", contentProviderId);
        intent.putExtra("extra_resolved_location_id", location.getResolvedId());

        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 10 makes handleActivityResult restart rendering when the radar closes.
        startActivityForResult(intent, 10);
    }

    @TargetApi(value = 16)
    public void openLiveWallpaperPicker() {
        // Points the system live wallpaper chooser at this package's own wallpaper service, so the
        // user lands on its preview.
        ComponentName pkg = new ComponentName(getActivity().getPackageName(), "yo.wallpaper.Wallpaper");
        Intent intent = new Intent(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
        intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, pkg);
        try {
            startActivityForResult(intent, 7);
        }
        catch (ActivityNotFoundException e) {
            Toast.makeText(getActivity(), rs.lib.locale.RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
        }
    }

    // decodes a remote config value into a string
    private String decodeValue(String value) {
        byte[] dataBytes = null;
        String result = null;

        try {
            // The Base64 decoder reports malformed input with an IOException, and the method then
            // returns null instead of a string.
            dataBytes = net.iharder.Base64.decode(value);
            xorWithKey(dataBytes);
            result = new String(dataBytes);
        }
        catch (UnsupportedEncodingException e) {
            result = null;
        }
        catch (IOException e) {
            result = null;
        }

        return result;
    }

    private void xorWithKey(byte[] bytes) {
        String key = "XOR_KEY_PLACEHOLDER_000000";
        StringBuffer buffer = new StringBuffer();

        int bytesCount = bytes.length;
        int keyLength = key.length();
        // The key index wraps with i % keyLength. For example, with a 4-character key, byte 5 is
        // paired with key character 1.
        for (int i = 0; i < bytesCount; i++) {
            buffer.append((byte)(bytes[i] ^ key.charAt(i % keyLength)));
        }
    }

    public void startLocationSearch(String searchKey, boolean initialHomeSearch) {
        Intent intent = new Intent(getActivity(), LocationSearchActivity.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setAction(Intent.ACTION_SEARCH);
        intent.putExtra("query", searchKey);
        String url = YoServer.geti().locationServerUrl;
        // The URL is checked before rendering is suspended, so a missing URL returns with
        // rendering still running.
        if (url == null) {
            rs.lib.Logger.failWith("locationServerUrl is null, skipped");
            return;
        }
        intent.putExtra("extraServerUrl", url);
        intent.putExtra("extraLanguage", rs.lib.locale.RsLocale.toLanguageCode(rs.lib.locale.RsLocale.getLocale()));
        intent.putExtra("initialHomeSearch", initialHomeSearch);
        suspendRendering();
        // Request code 2 routes the result to handleLocationSearchResult.
        startActivityForResult(intent, 2);
    }

    @UiThread
    public void handleOrganizerResult(int resultCode, Intent data) {
        // A result for a closed organizer is dropped.
        if (!locationOrganizer.isVisible()) return;
        locationOrganizer.onLocationSearchResult(resultCode, data);
    }

    @UiThread
    public void handleLocationSearchResult(int resultCode, Intent data) {
        boolean researchWelcome = false;
        String locationId = null;
        if (data != null) {
            locationId = data.getStringExtra("extraLocationId");
            researchWelcome = data.getBooleanExtra("initialHomeSearch", false);
        }
        // When this search was the initial home search, the outcome (found or not) is tracked, and
        // a found city gets the village landscape by default.
        if (researchWelcome) {
            Host.getInstance().getTracker()
                    .send(new HitBuilders.EventBuilder()
                            .setCategory("firstTime")
                            .setAction("manualLocationSearchResult")
                            .setLabel(locationId != null ? "yes" : "no")
                            .build());
            if (locationId != null) LocationInfoCollection.geti().get(locationId).setLandscapeId("com.yowindow.village");
        }
        // A found location becomes the fixed home. Geo location is switched off, so the chosen
        // city is not replaced by detected coordinates.
        if (locationId != null) {
            LocationManager man = Host.getInstance().getModel().getLocationManager();
            man.selectLocation(Location.ID_HOME, true);
            man.setFixedHomeId(locationId);
            man.setGeoLocationEnabled(false);
            man.apply();
        }

        updateSystemUi();
    }

    @UiThread
    public void openLandscapeOrganizer(@Nullable Bundle argBundle) {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        App.getInstance().firebaseAnalytics.logEvent("open_landscape_organizer", new Bundle());
        // The organizer receives every landscape id and the one selected for the current location.
        bundle.putStringArrayList("ids", Host.getInstance().getModel().getLandscapeManager().getIds());
        Location location = mainController.getModel().getLocation();
        String selectedId = Host.getInstance().getModel().getLandscapeIdForLocation(location.getId());
        bundle.putString("selectedLandscapeId", selectedId);
        // Editing is offered only when the landscape currently on stage is editable.
        if (mainController.getView().screen.yoStage.getLandscape().info.isEditable()) {
            bundle.putBoolean("extra_edit_enabled", true);
            bundle.putString("extra_current_landscape", selectedId);
        }
        // Caller extras are added last, so they override the keys set above.
        if (argBundle != null) {
            bundle.putAll(argBundle);
        }
        intent.putExtras(bundle);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        suspendRendering();
        startActivityForResult(intent, 3);
    }

    @UiThread
    public void handleLandscapeOrganizerResult(int resultCode, Intent data) {
        // Without data nothing changes, and rendering is restarted by the caller.
        if (data == null) return;

        // Result code 11 means the user asked to buy; billing opens instead of applying a
        // landscape.
        if (resultCode == 11) {
            requestBilling(0);
            return;
        }

        String selectedId = data.getStringExtra("selectedLandscapeId");
        boolean landscapeModified = data.getBooleanExtra("extra_landscape_modified", false);
        boolean unlockedUrlLandscape = data.getBooleanExtra("extra_landscape_unlocked", false);
        String unlockedLandscapeTitle = data.getStringExtra("extra_landscape_name");

        // A running landscape guide finishes here. The organizer reports whether the gallery and
        // camera buttons were discovered, and that answer, inverted, is passed to finish.
        Guide gm = guideManager.getCurrentGuide();

        if (gm instanceof LandscapeGuide) {
            LandscapeGuide landscapeGuide = (LandscapeGuide)gm;

            if (landscapeGuide.isStarted()) {
                boolean buttonsDiscoverable = data.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", true);
                landscapeGuide.finish(!buttonsDiscoverable);
            }
        }

        MainController activityController = getMainController();
        Location location = activityController.getModel().getLocation();

        LocationManager man = location.getManager();

        // Assigning to the geo location is only possible when the current location is a geo
        // location; otherwise the extra is ignored.
        boolean selectToGeo = location.isGeoLocation() ? data.getBooleanExtra("extra_select_to_geo_location", false) : false;

        LocationInfo info = location.resolveCityInfo();
        // A picked nearby item comes back as a null id: the location's nearby (server) landscape,
        // loaded below as any pick. Back (no pick) leaves the landscape as it is.
        if (selectedId == null && resultCode == Activity.RESULT_OK) selectedId = info.getServerInfo().resolveNearLandscapeId();

        String landscapeId;
        // With no pick, the location's currently assigned landscape is written back, so the apply
        // below keeps the landscape as it was.
        if (selectedId == null) {
            landscapeId = Host.getInstance().getModel().getLandscapeIdForLocation(location.getId());
        }
        else {
            landscapeId = selectedId;
        }

        // For a geo location the city is set to #global and the geo info stores the landscape, so
        // the choice follows the device's position.
        if (selectToGeo) {
            GeoLocationInfo geoInfo = location.getGeoLocationInfo();
            info.setLandscapeId("#global");
            geoInfo.setLandscape(landscapeId);
        }
        else {
            info.setLandscapeId(landscapeId);
        }
        // The city info is applied first, then the manager is invalidated and applied, so
        // observers see the new assignment.
        info.apply();
        man.invalidate();
        man.apply();

        // Only an explicit or nearby pick switches the stage. The GL-thread task skips it when the
        // same landscape is already shown and was not modified.
        if (selectedId != null) {
            GeneralSettings.markLandscapeSelected();
            final boolean urlLandscapeSelected = LandscapeIds.isUrlLandscape(selectedId);
            final String fSelectedId = selectedId;
            final boolean fLandscapeModified = landscapeModified;
            mainController.glThreadController.queueEvent(new Runnable() {
                @Override
                public void run() {
                    if (ready) {
                        return;
                    }
                    String id = mainController.getView().screen.yoStage.getLandscape().info.getId();
                    if (rs.lib.util.CoreUtil.equalsNullSafe(id, fSelectedId) && !fLandscapeModified) {
                        return;
                    }
                    // Phones and non-URL landscapes force replacement; URL landscapes on larger
                    // screens do not. For example, a URL landscape on a tablet passes false.
                    boolean forceReplace = ScreenInfo.isPhone || !urlLandscapeSelected;
                    mainController.startLandscapeSelect(fSelectedId, forceReplace);
                }
            });
        }

        // An unlocked URL landscape gets a confirmation toast instead of an interstitial ad.
        if (unlockedUrlLandscape) {
            CharSequence text = rs.lib.locale.RsLocale.format("Landscape \"{0}\" unlocked.", new String[]{unlockedLandscapeTitle});
            Toast.makeText(getActivity(), text, Toast.LENGTH_LONG).show();
        }
        else {
            showInterstitial();
        }
    }

    @UiThread
    private void handleLocationPropertiesResult(int resultCode, Intent data) {
        if (data == null) return;

        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        // Invalidate and apply make the location manager republish its state after properties may
        // have changed.
        manager.invalidate();
        manager.apply();

        if (locationOrganizer.isVisible()) {
            locationOrganizer.onLocationPropertiesResult(resultCode, data);
        }
    }

    @UiThread
    private void handleSkyEraserResult(int resultCode, Intent data) {
        if (data == null) return;

        // Only RESULT_OK is handled. It marks that a photo landscape was made and saves any
        // returned editor settings.
        switch (resultCode) {
            case Activity.RESULT_OK:
                GeneralSettings.markPhotoLandscapeMade();
                Host.getInstance().analytics.setUserProperty("photo_landscape_made", "true");

                if (data.hasExtra("extra_params")) {
                    Bundle b = data.getBundleExtra("extra_params");
                    SkyEraserSettings settings = new SkyEraserSettings();
                    settings.enableFromBundle(b);
                }
                final String dataString = data.getDataString();
                boolean landscapeUpdated = data.getBooleanExtra("param_landscape_updated", false);
                // The updated landscape is previewed from the result's data string through a
                // select task on the GL thread.
                if (landscapeUpdated) {
                    mainController.glThreadController.queueEvent(new Runnable() {
                        @Override
                        public void run() {
                            YoStage stage = mainController.getView().screen.yoStage;
                            YoStageLandscapeSelectTask stageTask = new YoStageLandscapeSelectTask(stage, dataString);
                            stageTask.preview = true;
                            mainController.getAppSession().getWaitScreenController().showTask(stageTask, true);
                        }
                    });
                }
                break;
        }
    }

    @UiThread
    public void waitForWelcome() {
        // A one-shot listener that removes itself on the first close, so the help screen restarts
        // rendering once per open.
        helpController.closeSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                helpController.closeSignal.remove(this);
                restartRendering();
            }
        });
        suspendRendering();
        helpController.open();
    }

    @UiThread
    public void openWeatherSettings() {
        mainController.getModel();

        Intent intent = new Intent(getActivity(), WeatherSettingsActivity.class);
        suspendRendering();
        // Request code 12 routes the result to handleWeatherSettingsResult.
        startActivityForResult(intent, 12);
    }

    @UiThread
    private void handleWeatherSettingsResult(int resultCode, Intent data) {
        if (data == null) return;
        // Weather settings may affect every location, so the manager is invalidated and applied
        // before the UI is refreshed.
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        manager.invalidate();
        manager.apply();
        updateSystemUi();
        showInterstitial();
    }

    public StartupController getStartupController() {
        return startupController;
    }

    public ShareService getShareService() {
        return shareService;
    }

    public yo.host.ui.FiveStarRateDialog getFiveStarRateDialog() {
        return fiveStarRateDialog;
    }

    public HomeLocationUpdater getHomeLocationUpdater() {
        return homeLocationUpdater;
    }

    public void updateVolume() {
        float volume = SoundSettings.getVolume();
        // In keepAlive mode the sound manager gets 0. For example, a stored volume of 0.8 plays
        // only while the fragment is resumed.
        float realVolume = keepAlive ? 0 : volume;
        mainController.getSoundManager().setVolume(realVolume);
    }

    @TargetApi(value = 23)
    @UiThread
    public void requestStoragePermission(PermissionCallback callback) {
        // The callback is required, and only one storage request may be in flight; a repeated
        // request throws.
        if (callback == null) {
            throw new IllegalArgumentException("callback is null");
        }
        if (storagePermissionCallback != null) {
            throw new IllegalStateException("myStoragePermissionCallback != null, looks like alread requested");
        }
        // Before Android M, permissions are granted at install, so the answer is true right away.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(true);
            return;
        }
        Activity activity = getActivity();
        if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // The callback waits for onRequestPermissionsResult under request code 2, or for startApp
        // if the answer arrives before start.
        storagePermissionCallback = callback;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    private void handleStoragePermission(boolean granted) {
        // Callers must have a stored callback; the answer is given first, then the slot is freed
        // for a new request.
        storagePermissionCallback.onResult(granted);
        storagePermissionCallback = null;
    }

    public void openStore() {
        String url = HostConfig.getPurchaseUrl();

        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        try {
            startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            // When no app handles the purchase URL, a fixed Play Store link for the full edition
            // is opened.
            Intent backup = new Intent(Intent.ACTION_VIEW);
            backup.setData(Uri.parse("https://play.google.com/store/apps/details?id=yo.app&referrer=utm_source%3Dyowindow_free"));
            startActivity(backup);
        }
    }

    private void applyWindowFlags() {
        // Window flags may only change on the main thread; calling from another thread throws.
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }

        // && binds tighter than ||. A hidden status bar always means fullscreen, while immersive
        // mode forces it only below KitKat. For example, KitKat with the status bar shown and
        // immersive mode on takes the else branch.
        if (!GeneralSettings.isStatusBarShown() || Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT && GeneralSettings.isImmersiveMode()) {
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        else {
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @UiThread
    public void updateSystemUi() {
        // Like applyWindowFlags, this must run on the main thread, because it changes view flags.
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }

        // GL trace mode always hides the status bar, whatever the settings say.
        if (rs.lib.Logger.traceGl) contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN);
        else {
            boolean isFullscreen = GeneralSettings.isImmersiveMode();
            applyFullscreen(isFullscreen);
            if (rs.lib.Logger.traceInput) contentLayout.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    private void applyFullscreen(boolean fullscreen) {
        // KitKat and later use system UI visibility flags on the content view; older versions
        // toggle window flags.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            applyImmersiveFlags(fullscreen);
        } else {
            if (fullscreen) {
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                getActivity().getWindow().clearFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            }
        }
    }

    @TargetApi(value=19)
    private void applyImmersiveFlags(boolean fullscreen) {
        int flags = 0;
        // The base flags hide only the status bar and depend on the status bar setting alone.
        if (!GeneralSettings.isStatusBarShown()) {
            flags = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN;
        }

        // Immersive mode adds the flags that hide the navigation bar on top of the base flags. For
        // example, with the status bar shown and immersive mode on, all five flags from this block
        // are set.
        if (fullscreen) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_IMMERSIVE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        }
        contentLayout.setSystemUiVisibility(flags);

    }

    @UiThread
    @Override
    public void onResumed() {
        if (debugLogging) {
            rs.lib.Logger.log("MainFragment.onPostResume()");
        }
        // Runs after the activity has finished resuming, so deferred settings results can open
        // dialogs or other screens.
        resumed = true;
        if (pendingResultCode != -1) {
            handleResultCode(pendingResultCode);
            pendingResultCode = -1;
        }
        // Shows a Play services error that was kept back while the fragment was in keepAlive mode.
        connectionCallback.tryShowErrorDialog();
    }

    @UiThread
    public void runDeferredStartup() {
        // Deferred loading runs on the GL thread and is skipped if the fragment was destroyed
        // first.
        getMainController().glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (isReady()) {
                    return;
                }
                viewController.getDeferredLoader().start();
            }
        });
    }

    @UiThread
    private void enterLandscapeMode() {
        Guide currentGuide = guideManager.getCurrentGuide();
        // A guide already running takes precedence; the new-landscapes guide is not queued.
        if (currentGuide != null) {
            return;
        }

        NewLandscapesGuide guide = new NewLandscapesGuide(guideManager);
        guide.immediateStart = true;
        guideManager.startGuide(guide);
    }

    @UiThread
    public void showLocationOrganizer() {
        // No fixed home yet means this is the first time; the tap is tracked and the organizer
        // opens in its first-time mode.
        boolean isFirstTime = Host.getInstance().getModel().getLocationManager().getFixedHomeId() == null;
        if (isFirstTime) {
            Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                    .setCategory("firstLaunch")
                    .setAction("searchLocationTap")
                    .build());
        }

        // One-shot listeners suspend rendering when the panel shows and restart it when it hides,
        // then remove themselves.
        EventListener onShow = new EventListener() {
            @Override
            public void onEvent(Event e) {
                locationOrganizer.showSignal.remove(this);
                onSearchOpened();
            }
        };
        EventListener onHide = new EventListener() {
            @Override
            public void onEvent(Event e) {
                locationOrganizer.hideSignal.remove(this);
                onSearchClosed();
            }
        };
        locationOrganizer.showSignal.add(onShow);
        locationOrganizer.hideSignal.add(onHide);
        locationOrganizer.openInContainer(isFirstTime);
    }

    @UiThread
    private void onSearchOpened() {
        rs.lib.Logger.log("MainFragment.onSearchOpened()");
        suspendRendering();
    }

    @UiThread
    private void onSearchClosed() {
        rs.lib.Logger.log("MainFragment.onSearchClosed()");
        startRendering();

        // The delayed check after closing only tests whether the controller still exists.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (getMainController() == null) {
                    return;
                }
            }
        }, 300);
    }

    public void selectLocation(String selectedId, boolean home, boolean apply) {
        showInterstitial();
        LocationManager man = Host.getInstance().getModel().getLocationManager();
        // An empty id that is not home selects nothing, and the manager is applied only if apply
        // is true.
        if (TextUtils.isEmpty(selectedId) && !home) {
            if (apply) man.apply();
            return;
        }

        String fixedHomeId = man.getFixedHomeId();

        String currentId = home ? Location.ID_HOME : selectedId;

        // Choosing the fixed home city while geo location is off selects the home alias instead.
        // For example, picking the city that is already the fixed home yields Location.ID_HOME.
        if (currentId.equals(fixedHomeId) && !man.isGeoLocationEnabled()) {
            currentId = Location.ID_HOME;
        }
        // A non-home id must exist in the LocationInfoCollection; an unknown id throws.
        if (currentId != null && !Location.ID_HOME.equals(currentId) && LocationInfoCollection.geti().get(currentId) == null)
            throw new RuntimeException("LocationInfo not found, selectedId=" + currentId);

        if (currentId == null) {
            currentId = man.getSelectedId();
        }

        // In IP mode the picked location also becomes the fixed home, and its city gets the
        // village landscape.
        if (locationOrganizer.isIpMode()) {
            String cityId = Location.resolveCityId(selectedId);
            LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
            cityInfo.setLandscapeId("com.yowindow.village");
            cityInfo.apply();
            man.setFixedHomeId(selectedId);
        }

        // An empty current id falls back to the most recent location, and a missing one is only
        // logged.
        if (!TextUtils.isEmpty(currentId)) {
            man.selectLocation(currentId, Location.ID_HOME.equals(currentId));
        }
        else {
            // select the recent location
            String recentId = man.getRecentLocation();
            if (recentId != null) {
                man.selectLocation(recentId);
            }
            else {
                rs.lib.Logger.logSevere("AppViewController.onLocationOrganizerFinish(), man.ids.size() == 0");
            }
        }

        // Applied on the UI thread, then the GL thread re-resolves the current location unless the
        // fragment was destroyed.
        man.apply();
        mainController.glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (ready) {
                    return;
                }
                mainController.resolveCurrentLocation(true);
            }
        });
    }


    private void showInterstitial() {
        // The interstitial controller can be null, and then no ad is requested.
        InterstitialController controller = mainController.getInterstitialController();
        if (controller != null) controller.requestShow();
    }

    public long getLastActiveTime() {
        return lastActiveTime;
    }

    public GuideManager getGuideManager() {
        return guideManager;
    }

    /**
     * Receives Google location connection failures, resolves them when Play services offers a
     * resolution, and otherwise shows the Play services error dialog once per process.
     */
    private class HostConnectionCallback implements GoogleLocationMonitor.ConnectionFailureListener {

        @UiThread
        @Override
        public void onConnectionFailure(ConnectionResult connectionResult) {
            // For this store build, connection failures are ignored.
            if (StoreInfo.store == HostConfig.Store.AMAZON) return;
            // A resolvable failure starts Play services' own resolution screen under request code
            // 6 instead of showing an error dialog.
            if (connectionResult.hasResolution()) {
                try {
                    connectionResult.startResolutionForResult(getActivity(), 6);
                }
                catch (IntentSender.SendIntentException e) {
                    rs.lib.Logger.logException(e);
                }
                return;
            }

            // The code is stored first, so a failure during keepAlive can still be shown later
            // from onResumed.
            connectionErrorCode = connectionResult.getErrorCode();
            if (keepAlive) return;
            tryShowErrorDialog();
        }

        public void tryShowErrorDialog() {
            // Nothing happens without a stored error or after the dialog has already been shown in
            // this process.
            if (connectionErrorCode == -1) return;

            if (errorDialogShown) return;

            errorDialogShown = true;

            // Below Honeycomb the error is only logged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                showGooglePlayError(connectionErrorCode);
            } else {
                rs.lib.Logger.logSevere("error code=" + connectionErrorCode);
            }
        }

        @UiThread
        private void showGooglePlayError(int code) {
            // getErrorDialog may return null for codes it cannot explain, and then no dialog is
            // shown.
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(code, getActivity(), 6);
            if (errorDialog != null) {
                SupportErrorDialogFragment f = SupportErrorDialogFragment.newInstance(errorDialog);
                f.show(getMainActivity().getSupportFragmentManager(), "tag");
            }
        }
    }

    /**
     * Holds one activity result from before start, unchanged, for startApp to replay through
     * handleActivityResult.
     */
    public class PendingActivityResult {
        private int requestCode;
        private int resultCode;
        private Intent data;

        public PendingActivityResult(int requestCode, int resultCode, Intent data) {
            this.requestCode = requestCode;
            this.resultCode = resultCode;
            this.data = data;
        }

        public int getRequestCode() {
            return requestCode;
        }

        public int getResultCode() {
            return resultCode;
        }

        public Intent getData() {
            return data;
        }
    }
}
