/*
 * Shows one location's landscape on a TV through a TvApp controller created in onCreateView, with
 * the controller's signals sequencing startup. The surface-ready signal applies the sound volume.
 * The page-ready signal hides the splash, attaches the key listener and hooks the focus edge to go
 * home. The ready signal makes the surface focusable and posts initial focus to the GL thread.
 * Each key event is copied and posted to the GL thread, where the camera's scroll state decides
 * whether to go back, go home, stop the camera or hand the event to the stage. The flags
 * destroyRequested, started and resumePending are shared between the main and GL threads and guard
 * posted work after teardown.
 */
package yo.tv;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.time.Moment;
import rs.lib.ui.button.SwipeScroller;
import rs.lib.util.CoreUtil;
import rs.lib.util.PackageUtil;

import yo.activity.BackStackController;
import yo.activity.IntentParams;
import yo.activity.MainActivity;
import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.R;
import yo.app.stage.AppSurfaceView;
import yo.app.alarm.AbstractLandscapeScreen;
import yo.app.view.AppViewHost;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.SoundSettings;
import yo.host.ui.StoreNavigator;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.tv.searchorb.SearchOrbView;
import yo.tv.searchorb.TvScreen;

/**
 * Fragment that shows single location.
 * Supports navigation for multiple locations.
 */
public class TvFragment extends Fragment {

    /**
     * Set in onCreateView and set to null in onDestroy after dispose.
     */
    private TvApp controller;
    private View splashView;
    /**
     * While true, the fragment counts as paused: updateSoundVolume mutes the sound and onResume
     * forwards the resume to the controller. Under TvActivity it starts false, so the first
     * onResume does not call controller.onResume.
     */
    private boolean resumePending;

    private BackStackController tvNavigation;
    /**
     * Set in onDestroy and checked by posted runnables so they do nothing after teardown.
     */
    private boolean destroyRequested;
    private boolean ready;

    /**
     * Holds the pending callback for a permission request until onRequestPermissionsResult
     * delivers the result and clears it.
     */
    private PermissionCallback locationPermissionCallback;
    private PermissionCallback storagePermissionCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Set here as well as in TvActivity because this fragment can also run inside
        // MainActivity.
        ScreenInfo.isTv = true;
        Tracker tracker = Host.getInstance().getTracker();
        tracker.setScreenName(TvFragment.class.getSimpleName());
        tracker.send(new HitBuilders.AppViewBuilder().build());

        Activity a = getActivity();
        // Inside a MainActivity that is currently paused, the fragment starts in the paused state,
        // so the sound stays muted until a resume.
        if (!(a instanceof TvActivity) && a instanceof MainActivity) {
            resumePending = ((MainActivity) a).isPaused();
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Intent intent = getActivity().getIntent();
        View v = inflater.inflate(R.layout.tv_fragment, container, false);
        splashView = v.findViewById(R.id.splash_view);

        FrameLayout mainContentView = (FrameLayout)v.findViewById(R.id.main_content);


        IntentParams intentParams = new IntentParams();
        // Launch options such as a starting location id are read from the activity's launch
        // intent, not from any intent delivered later.
        intentParams.parse(intent);


        controller = new TvApp(this);

        controller.launchOptions = intentParams;
        controller.setRole(3);
        // Listeners are added before onCreate and preload, so signals fired during startup reach
        // them.
        controller.pageReadySignal.add(screenReadyListener);
        controller.surfaceReadySignal.add(startedListener);
        controller.readySignal.add(focusListener);
        controller.onCreate();

        controller.preload(mainContentView);

        // The back stack needs the controller and the parent TvRootFragment. A root location is
        // set only when the intent named one.
        tvNavigation = new BackStackController(controller, getRootFragment());
        if (intentParams.locationId != null) {
            tvNavigation.setRootLocation(intentParams.locationId);
        }

        return v;

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Set first, so runnables already queued on either thread see it and return early.
        destroyRequested = true;

        controller.pageReadySignal.remove(screenReadyListener);
        controller.surfaceReadySignal.remove(startedListener);
        controller.readySignal.remove(focusListener);
        controller.getView().surfaceView.setOnKeyListener(null);
        // The home listener was added on the GL thread in onSplashFinished and is removed here.
        controller.getView().getStage().getUiManager().getFocusManager().onFocusEdge.remove(homeListener);
        tvNavigation.unregister();
        // The controller is disposed after every listener is detached. Nulling it makes any later
        // access fail instead of using a disposed object.
        controller.dispose();
        controller = null;
    }

    private EventListener screenReadyListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            onSplashFinished();
        }
    };

    private EventListener startedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            onPreloadEvent();
        }
    };

    private EventListener focusListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            showScreen();
        }
    };

    private EventListener homeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // goHome works on fragments, so it is posted to the main thread.
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    getRootFragment().goHome();
                }
            });
        }
    };

    public void handleViewIntent(Intent intent) {
        String action = intent.getAction();

        // The action is compared without regard to case. Any action other than VIEW is ignored.
        if (Intent.ACTION_VIEW.equalsIgnoreCase(action)) {
            openLocationFromIntent(intent);
        }
    }

    private void openLocationFromIntent(Intent intent) {
        String data = intent.getDataString();

        // Nothing is done for missing data or the literal data "error".
        if (data == null || CoreUtil.equalsNullSafe(data, "error")) {
            return;
        }

        String info = null;
        try {
            // A malformed data string lands in the catch and info stays null.
            JSONObject jo = new JSONObject(data);
            // Only the geoname_id field is used.
            info = JsonUtil.getString(jo, "geoname_id");

        } catch (JSONException e) {
            Logger.logException(e);
        }

        if (info == null) {
            return;
        }

        // The normalized id is captured by the runnable and used on the GL thread.
        String id = LocationUtil.normalizeId(info);
        controller.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                if (destroyRequested) {
                    // is destroyed
                    return;
                }
                // Reselecting the location already shown is skipped, so repeated intents do not
                // reload it.
                if (CoreUtil.equalsNullSafe(controller.getModel().getLocation().getResolvedId(), id)) {
                    // do not reopen
                    return;
                }
                controller.selectLocationAtomic(id, false);
            }
        });
    }

    private void onSplashFinished() {
        splashView.setVisibility(View.GONE);
        // The key listener is attached only after the splash is gone, so earlier key presses never
        // reach handleKey.
        controller.getView().surfaceView.setOnKeyListener(keyListener);
        controller.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                // The focus manager is touched only from the GL thread, so registration is posted
                // there.
                controller.getView().getStage().getUiManager().getFocusManager().onFocusEdge.add(homeListener);
            }
        });

        finishInit();
    }

    @MainThread
    private void onPreloadEvent() {
        updateSoundVolume();
    }

    @MainThread
    public void showScreen() {
        if (destroyRequested) {
            return;
        }
        AppSurfaceView surfaceView = controller.getView().surfaceView;
        // the surface view has to be focusable for the key listener to receive events
        surfaceView.setFocusable(true);
        surfaceView.setFocusableInTouchMode(true);

        // In that edition in a non-debug build, an installed free package triggers the uninstall
        // dialog and returns early. focusFirstItem then never runs, so started stays false and
        // handleKey ignores every key.
        if (HostConfig.edition == HostConfig.Edition.UNLIMITED && !Logger.debugEnabled) {
            if (PackageUtil.isPackageInstalled(getActivity(), "yo.app.free")) {
                StoreNavigator.showUninstallFreeDialog(getActivity());
                return;
            }
        }

        controller.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                focusFirstItem();
            }
        });
    }

    private void focusFirstItem() {
        if (destroyRequested) {
            return;
        }
        // Set on the GL thread. It gates all key handling in handleKey.
        started = true;

        if (controller.getRole() == 2) {
            return;
        }

        TvScreen screen = (TvScreen) controller.getView().screen;
        String fixedHomeId = Host.getInstance().getModel().getLocationManager().getFixedHomeId();
        // Without a fixed home location the search orb is highlighted and focused. Otherwise the
        // search menu's default button takes focus.
        if (fixedHomeId == null) {
            SearchOrbView orb = screen.getSearchOrb();
            orb.highlight();
            orb.setFocused(true);
        } else {
            screen.getSearchMenu().getDefaultButton().setFocused(true);
        }

    }

    private void finishInit() {
        if (destroyRequested) {
            return;
        }
        AppViewHost view = controller.getView();
        TvScreen screen = (TvScreen) view.screen;

        // The flag is written on the main thread, not on the calling thread.
        rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
            @Override
            public void run() {
                ready = true;
            }
        });

    }

    @Override
    public void onStart() {
        super.onStart();
        controller.onStart();
        Logger.log("TvActivity.onStart()");
    }

    @Override
    public void onStop() {
        super.onStop();
        controller.onStop();
        Logger.log("TvActivity.onStop()");
    }

    @Override
    public void onResume() {
        super.onResume();
        Logger.log("TvActivity.onResume()");
        if (destroyRequested) {
            return;
        }
        // A resume that was not preceded by a pause, or by a paused start under MainActivity, is
        // not forwarded to the controller.
        if (!resumePending) {
            return;
        }
        resumePending = false;
        controller.onResume();
        // During preload, the volume is left for the surface-ready signal to apply through
        // onPreloadEvent.
        if (controller.isPreloading()) {
            return;
        }
        updateSoundVolume();
    }

    @Override
    public void onPause() {
        super.onPause();
        Logger.log("TvActivity.onPause()");
        if (destroyRequested) {
            return;
        }
        // Set before updateSoundVolume so the volume is forced to 0 while paused.
        resumePending = true;
        controller.onPause();
        if (controller.isPreloading()) {
            return;
        }
        updateSoundVolume();
    }

    private View.OnKeyListener keyListener = new View.OnKeyListener() {

        @Override
        public boolean onKey(View v, final int keyCode, KeyEvent e) {
            // The event and the timestamp are captured now because they are used later, on the GL
            // thread.
            final KeyEvent k = new KeyEvent(e);
            final long t = System.currentTimeMillis();
            controller.glThreadController.post(new Runnable() {

                @Override
                public void run() {
                    handleKey(k, t);
                }
            });
            // Only left and back are consumed here. Every key, consumed or not, is still forwarded
            // to the GL thread.
            return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_BACK;
        }

    };

    private boolean started = false;

    public boolean popBack() {
        // Returns true when the back stack had an entry to pop.
        if (tvNavigation.popBack())
            return true;
        return false;
    }

    private void handleKey(KeyEvent e, long uptimeTime) {

        int keyCode = e.getKeyCode();

        Stage stage = controller.getView().getStage();
        // Keys are dropped until the stage exists and initial focus has been set.
        if (stage == null) {
            return;
        }

        if (!started) {
            return;
        }

        // While the camera is moving or parked on page 1, only key-down events act and the stage
        // never sees the key. Back goes back, left goes home, and any other key scrolls to page 0.
        if (isCameraMoving()) {
            if (e.getAction() == KeyEvent.ACTION_DOWN) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    goBack();
                } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                        @Override
                        public void run() {
                            getRootFragment().goHome();
                        }
                    });
                } else {
                    // stop camera move
                    AbstractLandscapeScreen screen = controller.getView().screen;
                    SwipeScroller scroller = screen.getMainView().getSwipeScroller();
                    scroller.scrollToPage(0);
                }
            }
            return;
        }

        // Keys the stage consumes get no default handling.
        if (stage.dispatchKeyEvent(e, uptimeTime)) {
            // event already handled by stage
            return;
        }

        if (e.getAction() == KeyEvent.ACTION_DOWN) {
            // Confirm-type keys scroll the camera to page 1. Back goes back. All other unconsumed
            // keys are ignored.
            if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_A
                    || keyCode == KeyEvent.KEYCODE_ENTER
                    || keyCode == KeyEvent.KEYCODE_BUTTON_THUMBR) {
                AbstractLandscapeScreen screen = controller.getView().screen;
                SwipeScroller scroller = screen.getMainView().getSwipeScroller();
                scroller.scrollToPage(1);
            } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                goBack();
            }
        }

    }

    private void goBack() {
        Moment m = controller.getModel().getMomentModel().moment;
        // With a live moment, or with GL tracing on, back is passed to the activity on the main
        // thread. Otherwise the screen controller handles it.
        if (Logger.traceGl || m.isLive()) {
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    if (destroyRequested) {
                        return;
                    }
                    getActivity().onBackPressed();
                }
            });
        } else {
            controller.getScreenController().handleBack();
        }
    }

    private boolean isCameraMoving() {
        AbstractLandscapeScreen screen = controller.getView().screen;
        if (screen == null) {
            // Throws if the screen is null, which the message attributes to preload still running.
            throw new RuntimeException("screen is null, most likely preload is not over yet, listen to it, myIsStartedInGlThread=" + started + ", myIsDestroyRequested=" + destroyRequested);
        }
        SwipeScroller scroller = screen.getMainView().getSwipeScroller();
        int page = scroller.getIndex();
        // The expression parses as (page == 1 && v == 0) || v < 0. For example, page 1 with
        // velocity 0 gives true, page 0 with -0.5 gives true, and page 1 with 0.3 gives false.
        float v = scroller.getVelocity();
        // either camera is on second page stopped or it is moving
        return page == 1 && v == 0 || v < 0;
    }

    public void openLandscapeSelector(String landscapeID) {

        Intent intent = new Intent();
        // The organizer receives every known landscape id and the current selection, with opening
        // and camera disabled and selection mode enabled.
        intent.putStringArrayListExtra("ids", Host.getInstance().getModel().getLandscapeManager().getIds());
        intent.putExtra("openEnabled", false);
        intent.putExtra("selectedLandscapeId", landscapeID);
        intent.putExtra("extra_open_camera_enabled", false);
        intent.putExtra("extra_landscape_selection_mode", true);
        intent.setClass(getActivity(), LandscapeOrganizerActivity.class);
        // The controller is suspended before the native screen opens and restored in
        // onActivityResult.
        suspendController();
        // Request code 2 is matched in onActivityResult.
        startActivityForResult(intent, 2);

    }

    public void onLandscapeSelected(int resultCode, Intent data) {
        // A missing result intent or id leaves the landscape unchanged. restoreController still
        // runs afterwards.
        if (data == null) {
            return;
        }
        String landscapeId = data.getStringExtra("selectedLandscapeId");
        if (landscapeId == null) {
            return;
        }
        // The recent landscape is always cleared. It is set again only for ids that start with the
        // fixed prefix checked below.
        GeneralSettings.clearRecentLandscape();
        if (landscapeId.indexOf("com.yowindow.") == 0) {
            GeneralSettings.setRecentLandscape(landscapeId);
        }

        // set landscape to selected location
        Location location = this.getController().getModel().getLocation();
        LocationManager locationManager = location.getManager();
        LocationInfo info = location.resolveCityInfo();
        // A geolocation stores the choice on its geolocation info and any other location stores it
        // on its city info. The city info is applied in both cases.
        if (location.isGeoLocation()) {
            location.getGeoLocationInfo().setLandscape(landscapeId);
        } else {
            info.setLandscapeId(landscapeId);
        }
        info.apply();
        // The manager is invalidated, then applied, so the change is committed.
        locationManager.invalidate();
        locationManager.apply();


        final String id = landscapeId;
        this.controller.glThreadController.post(new Runnable() {
            @Override
            public void run() {
                // Skipped if the controller started disposing before the runnable ran.
                if (controller.isDisposing()) {
                    return;
                }
                controller.startLandscapeSelect(id, false);
            }
        });

    }

    public void suspendController() {
        controller.onNativeUiOpen();
    }

    public void restoreController() {
        controller.onNativeUiClosed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result that arrives without a GL thread controller is logged and ignored.
        if (controller.glThreadController == null) {
            Logger.logSevere("this.glThreadController is null, skipped");
            return;
        }
        // Only request code 2, the landscape selector, is handled. The controller is restored even
        // when no landscape was chosen.
        if (requestCode == 2) {
            onLandscapeSelected(resultCode, data);
            restoreController();

        }
    }

    public void updateSoundVolume() {
        float volume = SoundSettings.getVolume();
        // The stored volume is scaled by 0.2, so a setting of 1.0 plays at 0.2. While paused it is
        // 0.
        float soundVolume = volume * 0.2f;
        if (resumePending) {
            soundVolume = 0;
        }
        controller.getSoundManager().setVolume(soundVolume);
    }

    public TvRootFragment getRootFragment() {
        Activity activity = getActivity();
        FragmentManager fm = activity.getFragmentManager();
        // The result is the parent fragment, so this fragment must be nested inside a
        // TvRootFragment or the cast fails.
        return (TvRootFragment) getParentFragment();
    }

    public App getController() {
        return controller;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // An empty result, for example a cancelled request, is treated as a denial, so the
        // pending callback is cleared.
        if (grantResults.length == 0) {
            grantResults = new int[]{PackageManager.PERMISSION_DENIED};
        }
        // Code 1 is the location request and code 2 the storage request. Any other code is
        // ignored.
        switch (requestCode) {
            case 1:
                applyLocationPermission(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
            case 2:
                applyStoragePermission(grantResults[0] == PackageManager.PERMISSION_GRANTED);
                break;
        }
    }

    private void applyLocationPermission(boolean granted) {
        // The callback is cleared after it runs, so a new request can be made.
        locationPermissionCallback.onResult(granted);
        locationPermissionCallback = null;
    }

    private void applyStoragePermission(boolean granted) {
        storagePermissionCallback.onResult(granted);
        storagePermissionCallback = null;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestLocationPermission(PermissionCallback callback) {
        int permissionCheck;
        // Below API 23 permissions are granted at install time, so the callback succeeds at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(true);
            return;
        }
        // While a location request is pending, a second request fails at once with false.
        if (locationPermissionCallback != null) {
            Logger.failWith("atomicRequestLocationPermission() is already running, skipped");
            callback.onResult(false);
            return;
        }
        Activity activity = getActivity();
        permissionCheck = activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // Stored until onRequestPermissionsResult delivers code 1.
        locationPermissionCallback = callback;

        requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 1);
    }

    @TargetApi(Build.VERSION_CODES.M)
    public void requestStoragePermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.onResult(true);
            return;
        }
        Activity activity = getActivity();
        int permissionCheck = activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            callback.onResult(true);
            return;
        }

        // A second request made before the result arrives replaces the stored callback.
        storagePermissionCallback = callback;
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
    }

    public BackStackController getTvNavigation() {
        return tvNavigation;
    }

}
