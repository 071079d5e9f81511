/*
 * Runs a location search panel: it opens a LocationSearchView, either inflated into the activity's
 * search container or handed in by the caller, and subscribes listeners to the view's signals. The
 * list starts with a home row, followed by the recent locations. Short queries filter that list
 * locally. Longer queries start a delayed remote suggestion download, and picking an uncached
 * suggestion first downloads its location info. The home row can also be filled by a geo-location
 * request. Results leave through locationSelected, the BackStackController callback and the show,
 * hide, permission and info signals. The visible and animating flags order the calls: open, then
 * close, whose hide step removes the view, then dispose.
 */
package yo.host.ui.location.organizer;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.DrawableRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.util.CollectionUtils;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.TextUtil;

import yo.activity.BackStackController;
import yo.activity.MainFragment;
import yo.app.R;
import yo.host.Host;
import yo.host.build.settings.HudSettings;
import yo.host.ui.location.organizer.events.KeyValueChangeEvent;
import yo.host.ui.location.organizer.events.LocationChangeEvent;
import yo.lib.android.util.AndroidStorageUtils;
import yo.lib.android.util.ViewUtils;
import yo.lib.model.location.IpLocationInfo;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.location.geo.GeoLocationRequestTask;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;
import yo.lib.skyeraser.ui.navigation.ViewAnimator;

public class LocationSearchController {
    private Fragment fragment;
    /**
     * Dispatched with a null event once the show animation has finished; hideSignal is dispatched
     * the same way at the end of the hide step.
     */
    public Signal showSignal = new Signal();
    public Signal hideSignal = new Signal();
    /**
     * Carries a SelectionChangeEvent each time the panel closes through selectLocationAndClose,
     * including closes that select nothing.
     */
    public Signal locationSelected = new Signal();
    private BackStackController callback;
    /**
     * Set only by openInContainer and reset by openWithViews. When true, buildItems lists just the
     * IP location and every non-null selection is reported as home.
     */
    private boolean ipMode = false;
    /**
     * Trimmed query that the pending SearchRunnable will search. It is read when the runnable
     * runs, not when it is created, and each text change clears it first.
     */
    private String searchText;
    /**
     * Debounce for typed queries: each keystroke cancels the previous runnable, so a search starts
     * only after 500 ms without further typing.
     */
    private long delayMs = 500;
    /**
     * A no-argument Handler binds to the looper of the constructing thread, so the controller must
     * be built on the main thread for the posted searches to run there.
     */
    private Handler handler = new Handler();
    private SearchRunnable searchRunnable;
    private View rootView;
    private ViewAnimator animator;
    private final LocationManager locationManager;
    /**
     * Non-null only while a geo-location request is running. While it is set, buildItems marks a
     * non-geo home row as editable.
     */
    private GeoLocationRequestTask geoTask;
    private LocationSearchView searchView;
    public Signal permissionRequest = new Signal();
    public Signal infoRequest = new Signal();
    /**
     * Set by enableGeoLocation so that buildItems treats the home row as geo-based and not current
     * straight away. It is cleared in onLocationPropertiesResult once geo-location is found off.
     */
    private boolean geoJustEnabled = false;

    /**
     * True if location search was opened to choose the home location
     */
    private boolean homeSearchStarted;
    private boolean visible;
    /**
     * Holds keyboard visibility rather than a voice setting: it is read from HudSettings on open
     * and written back from the editor's focus on close.
     */
    private boolean voiceOn = true;
    /**
     * True from an open until the show animation ends, and from a non-immediate close until the
     * hide step finishes. Open and close return early while it is set, and touch and voice input
     * are ignored.
     */
    private boolean animating;
    /**
     * Last error event from the suggestion or info download. showLoadedResult retries through its
     * errorHandler only when loadError is also set and the matching task is still held.
     */
    private TaskEvent loadedInfo;
    private LoadError loadError;
    private JsonDownloadTask suggestionsTask;

    /**
     * The location manager is fetched once from the Host singleton, so Host must be set up before
     * this controller is built.
     */
    public LocationSearchController(Fragment fragment) {
        this.fragment = fragment;
        locationManager = Host.getInstance().getModel().getLocationManager();
    }

    /**
     * Sets fragment to null first, so any later callback that reaches getHostActivity or
     * findViewById will throw. Listeners are detached only while visible, because close already
     * detached them otherwise.
     */
    public void dispose() {
        CoreUtil.assertMainThread();
        fragment = null;
        if (visible) {
            detachListeners();
        }
        cancelGeoTask();
        if (searchView != null) {
            searchView.clearListeners();
        }
        permissionRequest.removeAllListeners();
    }

    /**
     * Any touch that reaches the root view closes the panel, reporting lastGeoId and homeChanged
     * just as a back press does. Returning false leaves the touch unconsumed.
     */
    private View.OnTouchListener touchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (animating) {
                return false;
            }
            selectLocationAndClose(lastGeoId, homeChanged);
            return false;
        }
    };

    /**
     * Back arrow in the search view: the same close-and-report path as onBackPressed.
     */
    private EventListener refreshListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            selectLocationAndClose(lastGeoId, homeChanged);
        }
    };
    /**
     * Chooses one of three paths by trimmed length. An empty query rebuilds the recents. A query
     * shorter than minSearchLength filters the recents locally, for example "Pa" (2 < 3). A longer
     * query, for example "Par", clears the list and schedules a remote search; for CJK text one
     * character is enough.
     */
    private EventListener textChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationSearchView.QueryChangeEvent e = (LocationSearchView.QueryChangeEvent) event;
            String text = e.query;
            if (!TextUtils.isEmpty(text)) {
                text = text.trim();
            }
            log("onSearchTextChanged: %s", text);
            // Clearing the query and cancelling the previous runnable first means only the newest
            // query can reach search.
            searchText = null;
            if (searchRunnable != null) {
                searchRunnable.cancelled = true;
            }
            int minTextLength = minSearchLength(text);

            if (text.length() == 0) {
                showRecents();
            }
            else if (text.length() < minTextLength) {
                resetSearch();
                filterLocations(text);
            }
            else {
                showEmpty();
                searchText = text;
                searchRunnable = new SearchRunnable();
                // settingText is true only inside setSearchText, so text set by code searches at
                // once instead of waiting delayMs.
                if (settingText) {
                    // start immediately
                    handler.post(searchRunnable);
                } else {
                    // wait some time before searching
                    handler.postDelayed(searchRunnable, delayMs);
                }
            }
        }
    };
    private boolean settingText;

    /**
     * Cancellation uses a flag rather than Handler.removeCallbacks, so a stale runnable still runs
     * but returns at once.
     */
    private class SearchRunnable implements Runnable {
        public boolean cancelled;

        @Override
        public void run() {
            if (cancelled) {
                return;
            }
            search(searchText);
        }
    }
    /**
     * Starts voice recognition through the fragment with request code 13. If no activity can
     * handle it, the exception is reported and a localized "Error" toast is shown.
     */
    private EventListener voiceListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (animating) {
                return;
            }
            try {
                AndroidStorageUtils.startVoiceRecognition(fragment, 13);
            }
            catch (ActivityNotFoundException e) {
                Crashlytics.logException(e);
                Toast.makeText(getHostActivity(), RsLocale.localize("Error"), Toast.LENGTH_SHORT).show();
            }
        }
    };
    /**
     * Retry button: re-runs whichever failed download is still held, through showLoadedResult.
     */
    private EventListener resetListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            showLoadedResult();
        }
    };
    /**
     * The geo request is cancelled first, so a late geo result cannot rewrite the home row after a
     * pick.
     */
    private EventListener suggestionSelectedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            cancelGeoTask();
            LocationSearchItem item = ((LocationSearchView.ItemClickEvent) event).item;
            onSuggestionSelected(item);
        }
    };
    /**
     * On the home row (visible flag set, which buildItems does only for that row) the icon starts
     * home detection. On any other row it flips the favorite state kept in hasCoordinates, swaps
     * the heart icon, persists the change and sets changed for the next SelectionChangeEvent.
     */
    private EventListener favoriteListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationSearchItem item = ((LocationSearchView.IconClickEvent) event).item;
            if (item.visible) {
                detectHome(item);
            }
            else {
                changed = true;
                item.hasCoordinates = !item.hasCoordinates;
                item.iconRes = favoriteIcon(item.hasCoordinates);
                locationManager.setFavoriteLocation(item.intentData, item.hasCoordinates);
            }
        }
    };
    private EventListener cancelListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            cancelSuggestions();
        }
    };
    private EventListener fullSearchListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationSearchView.SearchEvent e = (LocationSearchView.SearchEvent) event;
            String query = e.query;
            onFullSearch(query);
        }
    };
    private EventListener infoPressedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationSearchView.InfoClickEvent e = (LocationSearchView.InfoClickEvent) event;
            showLocationInfo(e.item);
        }
    };

    private int orientation;
    private boolean restricted;
    private String lastGeoId;
    private boolean homeChanged;
    /**
     * The manager reports a recent location moving from one index to another; the view is updated
     * in handleRecentMoved.
     */
    private EventListener recentMovedListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationManager.RecentMoved e = (LocationManager.RecentMoved) event;
            handleRecentMoved(e.from, e.to);
        }
    };
    /**
     * "Use current location" path. On Android M and later, a denied permission with no rationale
     * falls back to a manual home search. A denied permission with a rationale dispatches a
     * permissionRequest with code 1, which is answered in onPermissionResult. If the platform
     * location setting is off, the settings screen opens; otherwise geo-location is enabled.
     */
    private EventListener detectHomeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            cancelGeoTask();
            boolean mustAskPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
            if (mustAskPermissions) {
                boolean deniedPermanently = (getHostActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED);
                boolean shouldShowRequestPermissionRationale = getHostActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
                boolean showPermissionRequestDialog = !shouldShowRequestPermissionRationale && deniedPermanently;

                if (showPermissionRequestDialog) {
                    openHomeSearch();
                    return;
                }

                if (deniedPermanently) {
                    permissionRequest.dispatch(new KeyValueChangeEvent(Manifest.permission.ACCESS_FINE_LOCATION, 1));
                    return;
                }
            }

            boolean androidGeoEnabled = locationManager.isAndroidGeoLocationEnabled();
            if (!androidGeoEnabled) {
                openLocationSettings();
                return;
            }
            else {
                enableGeoLocation();
            }
        }
    };

    /**
     * Opens the full search with an empty query in home mode. The flag, which saveState persists,
     * makes onLocationSearchResult store the result as home instead of selecting it.
     */
    private void openHomeSearch() {
        MainFragment.openLocationSearch(fragment, "", true);
        homeSearchStarted = true;
    }

    /**
     * e.position indexes the view's current item list, which includes the home row. The recent is
     * removed from the manager by its id, and changed is set for the next selection event.
     */
    private EventListener removeRecentListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationSearchView.ItemRemoveEvent e = (LocationSearchView.ItemRemoveEvent) event;
            LocationSearchItem item = searchView.getItems().get(e.position);
            locationManager.removeRecent(item.intentData);
            changed = true;
        }
    };

    private boolean changed;

    /**
     * Handles the end of a geo request. A found location becomes home in the manager even if the
     * home row is gone. If row 0 is the home row, it is renamed "Home: " plus the title and given
     * the new id. When the selected location is home, lastGeoId and homeChanged are set so that
     * closing reports it. If there is no location and an error, a long toast explains it.
     */
    private EventListener geoFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            GeoLocationRequestTask task = (GeoLocationRequestTask) ((TaskEvent) event).getTask();
            final LocationInfo locationInfo = task.locationInfo;

            final String locationId = (locationInfo == null) ? null : locationInfo.getId();
            log("onGeoLocationRequestFinished: location=%s", locationId);

            if (locationInfo != null) {
                locationManager.selectHomeLocation(locationInfo);
            }

            List<LocationSearchItem> items = searchView.getItems();
            // The home row counts only when it is the first item and has its visible flag;
            // otherwise the task is cleared and nothing is redrawn.
            LocationSearchItem first = (items.isEmpty() || !items.get(0).visible) ? null : items.get(0);
            if (first == null) {
                cancelGeoTask();
                return;
            }

            if (locationInfo != null) {
                first.name = getHomePrefix() + locationInfo.formatTitle();
                first.intentData = locationInfo.getId();
                if (Location.ID_HOME.equals(locationManager.getSelectedId())) {
                    lastGeoId = first.intentData;
                    homeChanged = true;
                }
            } else if (task.getError() != null) {
                Toast.makeText(fragment.getActivity(), RsLocale.localize("Network error, location information is not accessible. " +
                        "Because of this, the location cannot be selected now."), Toast.LENGTH_LONG).show();
            }
            // Whatever the outcome, the task is cleared, and the editable flag set by
            // detectHomeLocation is reset before row 0 is redrawn.
            cancelGeoTask();
            first.editable = false;
            searchView.refreshItem(0);
        }
    };
    private LocationInfoDownloadTask infoTask;
    private LocationSearchItem pendingLocation;
    private List<LocationSearchItem> suggestions;
    /**
     * Marks the event consumed, shows the error state and keeps the event and the error, so the
     * retry button can call the task's errorHandler through showLoadedResult. infoTask stays set
     * for that retry.
     */
    private EventListener infoErrorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            LoadError error = infoTask.getError();
            taskEvent.consume();
            showError();
            loadedInfo = taskEvent;
            loadError = error;
        }
    };
    /**
     * Registered as a once-listener; it detaches the error listener. A cancelled task is just
     * dropped. Otherwise progress is hidden and the pending item is selected with its id
     * normalized, which closes the panel.
     */
    private EventListener infoFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            log("onInfoLoadFinish");
            boolean isMock = Logger.doMockServer;
            infoTask.onErrorSignal.removeListener(infoErrorListener);
            if (infoTask.isCancelled()) {
                infoTask = null;
                return;
            }
            hideProgress();
            infoTask = null;
            pendingLocation.intentData = LocationUtil.normalizeId(pendingLocation.intentData);
            selectLocation(pendingLocation);
        }
    };
    private EventListener closeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            onHideAnimationFinished();
        }
    };
    /**
     * Same as the info error path, but progress is hidden first. suggestionsTask is kept so
     * showLoadedResult can retry it.
     */
    private EventListener suggestionsErrorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            JsonDownloadTask task = suggestionsTask;
            hideProgress();
            LoadError error = task.getError();
            taskEvent.consume();
            showError();
            loadError = error;
            loadedInfo = taskEvent;
        }
    };
    /**
     * On error it returns before clearing suggestionsTask, so the retry button can still reach it.
     * An empty result shows "Nothing was found" only while a query is still pending. Entries keep
     * the server's order through sortOrder = i. "geoname_id" becomes the id, "value" the title and
     * "name" the timeZone.
     */
    private EventListener suggestionsFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            TaskEvent taskEvent = (TaskEvent) event;
            JsonDownloadTask task = suggestionsTask;
            hideProgress();
            suggestionsTask.onErrorSignal.removeListener(suggestionsErrorListener);
            boolean success = task.getError() == null;
            log("onSuggestionsLoadFinish: success=%b", success);
            if (!success) return;

            suggestionsTask = null;
            if (task.isCancelled()) {
                return;
            }
            final JSONArray array = task.getJsonArray();
            log("onSuggestionsLoadFinish: size=%d", array.length());

            if (array.length() == 0) {
                if (searchText != null) {
                    String error = RsLocale.format("Nothing was found for \"{0}\"", new String[]{searchText});
                    searchView.showNoResults(error);
                }
                return;
            }

            List<LocationSearchItem> suggestions = new ArrayList<LocationSearchItem>(array.length());
            for (int i = 0, n = array.length(); i < n; i++) {
                try {
                    JSONObject json = (JSONObject) array.get(i);
                    String id = json.getString("geoname_id");
                    String title = json.getString("value");
                    String stringOrNull = JsonUtil.toStringOrNull(json);
                    String tzId = json.getString("name");
                    LocationSearchItem item = new LocationSearchItem();
                    item.sortOrder = i;
                    item.name = title;
                    item.subtitle = stringOrNull;
                    item.intentData = id;
                    item.timeZone = tzId;
                    item.selected = false;
                    suggestions.add(item);
                }
                catch (JSONException x) {
                    Logger.logException(x);
                    break;
                }
                catch (Exception x) {
                    // In test mode any other parse failure is rethrown, wrapped with the request
                    // URL; otherwise it also just ends the loop.
                    if (Logger.testMode) {
                        RuntimeException e = new RuntimeException("searchUrl=" + task.getUrl());
                        e.initCause(x);
                        throw e;
                    }
                    break;
                }
            }

            LocationSearchController.this.suggestions = suggestions;
            showSuggestions(suggestions);
        }
    };
    /**
     * When true and the home row is not geo-based, buildItems offers "Use current location" on
     * that row. It is recomputed on open and when home changes, and cleared by close and
     * enableGeoLocation.
     */
    private boolean needsGeoPrompt;

    /**
     * Binds a root view and the search view for one open: the view's widgets are initialized only
     * once, and every listener is subscribed here. detachListeners undoes this with
     * searchView.clearListeners and by removing the recentMoved listener.
     */
    private void attachView(View view) {
        rootView = view;
        rootView.setOnTouchListener(touchListener);
        if (!searchView.isInitialized()) {
            searchView.initViews();
        }
        searchView.backClicked.addListener(refreshListener);
        searchView.queryChanged.addListener(textChangeListener);
        searchView.clearClicked.addListener(cancelListener);
        searchView.searchSubmitted.addListener(fullSearchListener);
        searchView.voiceClicked.addListener(voiceListener);
        boolean voiceEnabled = AndroidStorageUtils.isVoiceRecognitionAvailable(fragment.getContext());
        searchView.itemClicked.addListener(suggestionSelectedListener);
        searchView.infoClicked.addListener(infoPressedListener);
        searchView.retryClicked.addListener(resetListener);
        searchView.iconClicked.addListener(favoriteListener);
        searchView.setVoiceEnabled(voiceEnabled);
        searchView.itemRemoved.addListener(removeRecentListener);
        locationManager.onRecentMoved.addListener(recentMovedListener);
        searchView.useCurrentClicked.addListener(detectHomeListener);
    }

    /**
     * Only homeSearchStarted survives recreation, so a home search result that arrives after the
     * activity is rebuilt is still stored as home.
     */
    public void saveState(Bundle bundle) {
        bundle.putBoolean("KEY_HOME_SEARCH_STARTED", homeSearchStarted);
    }

    public void restoreState(Bundle bundle) {
        homeSearchStarted = bundle.getBoolean("KEY_HOME_SEARCH_STARTED");
        log("onRestoreInstanceState: myIsHomeSearchStarted=%b", homeSearchStarted);
    }

    public void setCallback(BackStackController callback) {
        this.callback = callback;
    }

    /**
     * When set, buildItems strips icons from every row, leaves the home row unselected and not
     * removable, and clears the current, failed and selected flags on recents.
     */
    public void setRestricted(boolean value) {
        restricted = value;
    }

    /**
     * If no activity handles the location settings action, the exception is swallowed and nothing
     * else happens.
     */
    private void openLocationSettings() {
        try {
            Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
            fragment.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {}
    }

    /**
     * The flags are set before showRecents so the rebuilt home row already shows as geo-based.
     * homeChanged makes the next back press or outside touch report lastGeoId as home.
     */
    private void enableGeoLocation() {
        locationManager.setGeoLocationEnabled(true);
        needsGeoPrompt = false;
        geoJustEnabled = true;
        showRecents();
        lastGeoId = locationManager.getLastGeoLocationId();
        homeChanged = true;
    }

    /**
     * Clears the editable flag of the home row, which marks a running detection, and redraws row
     * 0; without a visible home row at index 0 it does nothing.
     */
    private void clearHomeLoading() {
        CoreUtil.assertMainThread();
        List<LocationSearchItem> items = searchView.getItems();
        LocationSearchItem first = (items.isEmpty() || !items.get(0).visible) ? null : items.get(0);
        if (first == null) {
            return;
        }
        first.editable = false;
        searchView.refreshItem(0);
    }

    /**
     * Mirrors detectHomeListener, but the permission request uses code 2 and success goes straight
     * to a geo request for the tapped row instead of enabling geo-location.
     */
    private void detectHome(LocationSearchItem item) {
        log("onDetectHomePressed");
        boolean mustAskPermissions = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (mustAskPermissions) {
            boolean deniedPermanently = (getHostActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED);
            boolean shouldShowRequestPermissionRationale = getHostActivity().shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_FINE_LOCATION);
            boolean showPermissionRequestDialog = !shouldShowRequestPermissionRationale && deniedPermanently;

            if (showPermissionRequestDialog) {
                openHomeSearch();
                return;
            }

            if (deniedPermanently) {
                permissionRequest.dispatch(new KeyValueChangeEvent(Manifest.permission.ACCESS_FINE_LOCATION, 2));
                return;
            }
        }

        boolean androidGeoEnabled = locationManager.isAndroidGeoLocationEnabled();
        if (!androidGeoEnabled) {
            openLocationSettings();
            return;
        }

        detectHomeLocation(item);
    }

    /**
     * Assumes the home row sits at index 0, which buildItems guarantees outside IP mode. The
     * request times out after 10000 ms (10 s), and its result arrives in geoFinishListener.
     */
    private void detectHomeLocation(LocationSearchItem homeItem) {
        homeItem.editable = true;
        homeItem.removable = true;
        searchView.refreshItem(0);
        GeoLocationMonitor geoLocationMonitor = locationManager.getGeoLocationMonitor();
        geoTask = new GeoLocationRequestTask(geoLocationMonitor);
        geoTask.onFinishSignal.addListener(geoFinishListener);
        geoTask.timeoutMs = 10000L;
        geoTask.start();
    }

    /**
     * Row 0 is the home row, so recent i sits at row i + 1. For example, a move from 2 to 0
     * rebuilds the list, refreshes row 3 and moves it to row 1; an in-place update (from == to)
     * only refreshes the row.
     */
    private void handleRecentMoved(int from, int to) {
        log("handleRecentMoved: %d -> %d", from, to);
        List<LocationSearchItem> sorted = buildItems();
        searchView.updateItems(sorted);
        searchView.refreshItem(from + 1);
        if (from != to) {
            searchView.moveItem(from + 1, to + 1);
        }
    }

    /**
     * Suggestion downloads are retried before info downloads. With neither task held, or with no
     * stored error, it only resets the view state.
     */
    private void showLoadedResult() {
        searchView.setState(0);
        if (suggestionsTask != null && loadedInfo != null && loadError != null) {
            showProgress();
            loadedInfo.errorHandler.retry(true, true);
            return;
        }
        if (infoTask != null && loadedInfo != null && loadError != null) {
            showProgress();
            loadedInfo.errorHandler.retry(true, true);
        }
    }

    /**
     * The home row is passed as Location.ID_HOME rather than its resolved id, with extra_is_home
     * telling the receiver so. An empty id throws before any event is dispatched.
     */
    private void showLocationInfo(LocationSearchItem item) {
        log("onInfoPressed: %s", item);
        clearHomeLoading();
        cancelGeoTask();
        String locationId = item.visible ? Location.ID_HOME : item.intentData;
        if (TextUtils.isEmpty(locationId)) {
            throw new RuntimeException("locationId can't be null");
        }
        Bundle b = new Bundle();
        b.putString("extra_location_id", locationId);
        b.putBoolean("extra_is_home", item.visible);
        LocationChangeEvent e = new LocationChangeEvent(9, b);
        infoRequest.dispatch(e);
    }

    /**
     * A cached location, or the home row, is selected at once with its id normalized. An uncached
     * suggestion is parked in pendingLocation and selected after loadInfo finishes.
     */
    private void onSuggestionSelected(LocationSearchItem item) {
        log("onSuggestionSelected: %s", item);
        String locationId = item.intentData;
        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        LocationInfo info = infoCollection.get(locationId);
        if (info == null && !item.visible) {
            pendingLocation = item;
            loadInfo(locationId);
        }
        else {
            item.intentData = LocationUtil.normalizeId(locationId);
            selectLocation(item);
        }
    }

    /**
     * A null item closes the panel without a selection.
     */
    private void selectLocation(@Nullable LocationSearchItem item) {
        if (item == null) {
            selectLocationAndClose(null, false);
            return;
        }
        selectLocationAndClose(item.intentData, item.visible);
    }

    /**
     * Any pending info download is cancelled first so it cannot select later. A null id closes
     * immediately, skips the callback and still dispatches the event. Otherwise, in IP mode, home
     * is forced true, the panel fades out, and then the callback and the signal fire in that
     * order.
     */
    private void selectLocationAndClose(@Nullable String locationId, boolean home) {
        log("selectLocationAndClose: id=%s, home=%b", locationId, home);
        cancelInfoTask();
        if (locationId == null) {
            close(true);
            locationSelected.dispatch(new SelectionChangeEvent(null, home, changed));
            return;
        }
        if (ipMode) {
            home = true;
        }
        close(false);
        if (callback != null) {
            callback.selectLocation(locationId, home);
        }
        locationSelected.dispatch(new SelectionChangeEvent(locationId, home, changed));
    }

    /**
     * A null id is only logged, and thrown in test mode. resetSearch runs before showProgress so
     * the suggestion list and any running search are gone before the progress state appears.
     */
    private void loadInfo(String locationId) {
        log("loadInfo: %s", locationId);
        if (locationId == null) {
            if (Logger.testMode) throw new RuntimeException("locationId is null, unexpected");
            Logger.logEventLabeled("LocationSearchController.loadInfo(), locationId=null", CoreUtil.currentStackTrace());
            return;
        }
        cancelInfoTask();
        resetSearch();
        showProgress();
        boolean isMock = Logger.doMockServer;
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(locationId);
        infoTask = new LocationInfoDownloadTask(request, locationManager);
        infoTask.userCanRetryAfterError = true;
        infoTask.onErrorSignal.addListener(infoErrorListener);
        infoTask.onFinishSignal.addOnceListener(infoFinishListener);
        infoTask.manual = true;
        infoTask.start();
    }

    private void cancelInfoTask() {
        if (infoTask != null) {
            infoTask.cancel();
            infoTask = null;
        }
    }

    public boolean isVisible() {
        return visible;
    }

    /**
     * Handles the result of the location properties screen. A home change sets homeChanged,
     * recomputes needsGeoPrompt outside IP mode and rebuilds the list. A rename only rebuilds and
     * refreshes the row whose id matches, searching the rebuilt list, where the home row is index
     * 0.
     */
    public void onLocationPropertiesResult(int resultCode, Intent data) {
        CoreUtil.assertMainThread();

        final String locationId = data.getStringExtra("extra_location_id");
        final boolean homeChanged = data.getBooleanExtra("exta_location_changed", false);
        final boolean renamed = data.getBooleanExtra("extra_location_renamed", false);

        log("onLocationPropertiesFinish: location=%s, homeChanged=%b, renamed=%b", locationId, homeChanged, renamed);

        if (homeChanged) {
            this.homeChanged = true;
        }

        if (homeChanged && !ipMode) {
            needsGeoPrompt = !locationManager.isGeoLocationEnabled();
        }

        if (!locationManager.isGeoLocationEnabled()) {
            geoJustEnabled = false;
        }

        if (homeChanged) {
            showRecents();
        } else if (renamed) {
            List<LocationSearchItem> items = buildItems();
            int index = CollectionUtils.indexOf(items, new CollectionUtils.IndexPredicate<LocationSearchItem>() {
                @Override
                protected boolean matches() {
                    return locationId.equals(item.intentData);
                }
            });

            searchView.updateItems(items);
            searchView.refreshItem(index);
        }
    }

    /**
     * Request codes match those dispatched through permissionRequest: 1 from detectHomeListener
     * and 2 from detectHome. Either way, a refusal falls back to a manual home search; any other
     * code throws.
     */
    public void onPermissionResult(int requestCode, boolean granted) {
        switch (requestCode) {
            case 1: {
                if (!granted) {
                    openHomeSearch();
                } else {
                    enableGeoLocation();
                }
                break;
            }
            case 2: {
                if (!granted) {
                    openHomeSearch();
                } else {
                    // Code 2 finds the home row by its visible flag, because the tapped item is
                    // not kept across the permission dialog.
                    LocationSearchItem infoItem = CollectionUtils.find(searchView.getItems(), new CollectionUtils.IndexPredicate<LocationSearchItem>() {
                        @Override
                        protected boolean matches() {
                            return item.visible;
                        }
                    });
                    detectHomeLocation(infoItem);
                }
                break;
            }
            default: {
                throw new IllegalArgumentException("Unexpected code " + requestCode);
            }
        }
    }

    /**
     * A cancelled search just rebuilds the recents, and an empty id is ignored. A home search
     * stores the id as home, keeps the panel open and redraws. Otherwise the id is selected and
     * the panel fades out.
     */
    public void onLocationSearchResult(int resultCode, Intent data) {
        log("onLocationSearchResult");

        CoreUtil.assertMainThread();

        if (resultCode != Activity.RESULT_OK) {
            showRecents();
            return;
        }

        String locationId = data.getStringExtra("extraLocationId");
        if (TextUtils.isEmpty(locationId)) {
            return;
        }

        log("onLocationSearchResult: %s", locationId);
        if (homeSearchStarted) {
            homeSearchStarted = false;
            homeChanged = true;
            lastGeoId = locationId;
            locationManager.setHomeId(locationId, true);
            showRecents();
        }
        else {
            selectLocationAndClose(locationId, false);
        }
    }

    /**
     * Handles a submitted query. An empty query is ignored. A non-CJK query under 3 characters,
     * such as "ab", shows a hint; "abc", or one CJK character, opens the full search screen in
     * non-home mode.
     */
    private void onFullSearch(String query) {

        cancelGeoTask();
        clearHomeLoading();
        
        if (!TextUtils.isEmpty(query)) {
            query = query.trim();
        }
        log("onFullSearch: %s", query);
        if (searchRunnable != null) {
            searchRunnable.cancelled = true;
        }
        int minTextLength = minSearchLength(query);
        int l = query.length();
        if (l == 0) {
            return;
        }
        boolean isCjk = TextUtil.containsCjk(query);
        if (l < minTextLength && !isCjk) {
            searchView.showHint(RsLocale.localize("Enter at least 3 characters"));
            return;
        }

        MainFragment.openLocationSearch(fragment, query, false);
    }

    /**
     * settingText only has an effect if the view dispatches queryChanged during setText, which
     * makes that query search without the delay.
     */
    public void setSearchText(String text) {
        settingText = true;
        searchView.setText(text);
        settingText = false;
    }

    /**
     * Drops the cached suggestions, so the next search shows progress again.
     */
    private void resetSearch() {
        suggestions = null;
        cancelSuggestions();
        searchView.hideSuggestions();
        searchView.setState(0);
    }

    /**
     * Finish listeners are removed before the cancel, so a cancelled download cannot reach
     * suggestionsFinishListener.
     */
    private void cancelSuggestions() {
        if (suggestionsTask != null) {
            suggestionsTask.onFinishSignal.removeAllListeners();
            suggestionsTask.cancel();
        }
        suggestionsTask = null;
        if (searchRunnable != null) {
            searchRunnable.cancelled = true;
        }
        searchRunnable = null;
    }

    /**
     * Works in the main thread.
     */
    private void search(String name) {
        log("search: %s", name);
        cancelSuggestions();
        if (name == null) {
            return;
        }

        String token = YoServer.geti().locationServerUrl;
        String langId = RsLocale.toLanguageCode(RsLocale.getLocale());

        String searchUrl = LocationServer.geti().composeLocationSearchUrl(token, name, langId, 30, "search");
        CoreUtil.assertNotNull(searchUrl, "searchUrl null");
        if (searchUrl == null) return;
        
        int minTextLength = minSearchLength(name);
        boolean showProgress = true;
        if (name.length() >= minTextLength) {
            if (suggestions != null && !suggestions.isEmpty()) {
                showProgress = false;
            }
        }

        if (showProgress) {
            showProgress();
        }

        suggestionsTask = new JsonDownloadTask(searchUrl);
        suggestionsTask.userCanRetryAfterError = true;
        suggestionsTask.onErrorSignal.addListener(suggestionsErrorListener);
        suggestionsTask.onFinishSignal.addOnceListener(suggestionsFinishListener);
        suggestionsTask.start();
    }

    /**
     * Any CJK character lowers the minimum to 1; for example, a single CJK character gives 1 and
     * "Par" gives 3.
     */
    public static int minSearchLength(String text) {
        boolean isCjk = TextUtil.containsCjk(text);
        return isCjk ? 1 : 3;
    }

    private void showProgress() {
        log("showProgress");
        searchView.setState(1);
    }

    private void log(String f, Object... args) {
        Logger.logFormatted("LocationSearchController", f, args);
    }

    /**
     * Replaces the list with a fresh buildItems result.
     */
    private void showRecents() {
        List<LocationSearchItem> items = buildItems();
        searchView.showSuggestions(items, true);
    }

    /**
     * Case-insensitive prefix match on freshly built rows. The home row is matched without its
     * "Home: " prefix, so "lo" matches both "London" and "Home: London". Icons and the removable
     * flag are cleared on every row.
     */
    private void filterLocations(String text) {
        List<LocationSearchItem> items = buildItems();
        List<LocationSearchItem> filtered = new ArrayList<LocationSearchItem>();
        String matchString = text.toLowerCase();
        for (int i = 0, n = items.size(); i < n; i++) {
            LocationSearchItem item = items.get(i);
            String name = item.name;
            if (item.visible) {
                name = name.replace(getHomePrefix(), "");
            }
            item.iconRes = 0;
            item.removable = false;
            String nameMatch = name.toLowerCase();
            if (nameMatch.startsWith(matchString)) {
                filtered.add(item);
            }
        }
        searchView.showSuggestions(filtered, true);
    }

    /**
     * Empties the list while a delayed remote search is pending.
     */
    private void showEmpty() {
        searchView.showSuggestions(Collections.EMPTY_LIST, true);
    }

    private Activity getHostActivity() {
        return fragment.getActivity();
    }

    private View findViewById(int id) {
        return fragment.getActivity().findViewById(id);
    }

    /**
     * Returns true when the panel was open and has been closed, reporting lastGeoId and
     * homeChanged as home.
     */
    public boolean onBackPressed() {
        boolean b = visible;
        if (b) {
            selectLocationAndClose(lastGeoId, homeChanged);
        }
        return b;
    }

    /**
     * Opens on views owned by the caller. ipMode and changed are reset, and searchView is stored,
     * even when an animation is running and the call returns early. Editor focus and the keyboard
     * are set up 200 ms later; the animator's hiddenEvent is what ends the show phase.
     */
    public void openWithViews(LocationSearchView searchView, ViewGroup rootView) {
        CoreUtil.assertMainThread();
        ipMode = false;
        changed = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", animating, visible);
        this.searchView = searchView;
        if (animating) {
            return;
        }
        CoreUtil.assertTrue(!visible, "illegal state");
        needsGeoPrompt = !ipMode && !locationManager.isGeoLocationEnabled();
        visible = true;
        animating = true;
        attachView(rootView);
        showRecents();
        View suggestionsSection = searchView.findViewById(R.id.suggestions_section);
        animator = new ViewAnimator(this.rootView);
        animator.shownEvent.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LocationSearchController.this.rootView.setVisibility(View.VISIBLE);
            }
        });
        animator.hiddenEvent.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                onShowAnimationFinished();
            }
        });
        animator.showWithSlide(suggestionsSection);
        this.rootView.postDelayed(new Runnable() {
            @Override
            public void run() {
                voiceOn = HudSettings.isKeyboardVisible();
                LocationSearchController.this.searchView.requestEditorFocus(true);
                if (voiceOn) {
                    LocationSearchController.this.searchView.showKeyboard();
                }
            }
        }, 200);
    }

    /**
     * Shows and binds {@code searchView}.
     */
    public void openInContainer(boolean ipMode) {
        CoreUtil.assertMainThread();
        this.ipMode = ipMode;
        changed = false;
        log("open: myIsAnimating=%b, myIsVisible=%b", animating, visible);
        if (animating) {
            return;
        }

        // Find container for SearchView
        ViewGroup container = (ViewGroup) findViewById(R.id.search_container);

        if (visible) throw new IllegalStateException("Already shown");

        if (searchView != null || container.getChildCount() > 0)
            throw new IllegalStateException("SearchView already added");

        // Construct search view and add it to container
        Context ctx = container.getContext();
        LayoutInflater inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        searchView = (LocationSearchView) inflater.inflate(R.layout.location_search_view, container, false);

        boolean largeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
        orientation = fragment.getResources().getConfiguration().orientation;
        boolean landscape = orientation == Configuration.ORIENTATION_LANDSCAPE;

        if (largeScreen || landscape) {
            ViewGroup.LayoutParams params = searchView.getLayoutParams();
            params.width = ViewUtils.dpToPx(fragment.getContext(), 420);
            searchView.setLayoutParams(params);
        }
        container.addView(searchView);

        needsGeoPrompt = !ipMode && !locationManager.isGeoLocationEnabled();

        visible = true;
        animating = true;
        attachView(findViewById(R.id.search_container));
        showRecents();
        View suggestionsSection = searchView.findViewById(R.id.suggestions_section);
        animator = new ViewAnimator(rootView);
        animator.shownEvent.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LocationSearchController.this.rootView.setVisibility(View.VISIBLE);
            }
        });
        animator.hiddenEvent.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                onShowAnimationFinished();
            }
        });
        animator.showWithSlide(suggestionsSection);

        voiceOn = HudSettings.isKeyboardVisible();
        searchView.requestEditorFocus(true);
        if (voiceOn) {
            searchView.showKeyboard();
        }
    }

    /**
     * Editor focus is stored as the keyboard setting before the animating check, so a close that
     * is ignored still records it. Home-search and geo state are cleared, so the next open starts
     * clean. An immediate close finishes at once; otherwise closeListener finishes after the
     * fade-out.
     */
    public void close(boolean immediately) {
        if (searchView == null) {
            throw new IllegalStateException("SearchView already removed");
        }
        voiceOn = searchView.isEditorFocused();
        HudSettings.setKeyboardVisible(voiceOn);
        CoreUtil.assertMainThread();
        log("close: myIsAnimating=%b, myIsVisible=%b", animating, visible);
        if (animating) {
            return;
        }

        if (!visible) throw new IllegalStateException("Closed already");

        visible = false;
        animating = true;

        detachListeners();
        cancelGeoTask();

        homeSearchStarted = false;
        needsGeoPrompt = false;
        lastGeoId = null;
        homeChanged = false;

        if (immediately) {
            onHideAnimationFinished();
        }
        else {
            animator = new ViewAnimator(rootView);
            animator.hiddenEvent.addListener(closeListener);
            animator.fadeOut();
        }
    }

    /**
     * Must only be called while open. On screens that are not large, a switch to portrait closes
     * at once and a switch to landscape widens the view to 420 dp; large screens keep the width
     * set at open.
     */
    public void onConfigurationChanged() {
        log("onConfigurationChanged");
        if (!visible) throw new IllegalStateException("Window NOT shown");

        boolean largeScreen = fragment.getResources().getBoolean(R.bool.large_screen);
        int orientation2 = fragment.getResources().getConfiguration().orientation;

        if (!largeScreen && orientation != orientation2) {
            if (orientation2 == Configuration.ORIENTATION_PORTRAIT) {
                close(true);
            }
            else {
                ViewGroup.LayoutParams params = searchView.getLayoutParams();
                params.width = ViewUtils.dpToPx(fragment.getContext(), 420);
                searchView.setLayoutParams(params);
            }
        }
        orientation = orientation2;
    }

    /**
     * Ends the show phase: the animating gate opens and showSignal is dispatched.
     */
    private void onShowAnimationFinished() {
        log("onShowAnimationFinished");
        animator = null;
        animating = false;
        showSignal.dispatch((Event) null);
    }

    /**
     * rootView must already be bound by attachView, or the first line fails.
     */
    private void detachListeners() {
        rootView.setOnTouchListener(null);
        if (searchView != null) {
            searchView.clearListeners();
        }
        locationManager.onRecentMoved.removeListener(recentMovedListener);
    }

    /**
     * searchView is used for its reset before removeSearchView nulls it, and hideSignal fires
     * while the view is still in the container.
     */
    private void onHideAnimationFinished() {
        rootView.setVisibility(View.INVISIBLE);
        searchView.reset();
        cancelSuggestions();
        animating = false;
        animator = null;
        hideSignal.dispatch((Event) null);
        removeSearchView();
    }

    /**
     * If the container is missing or empty, as when the panel was opened with openWithViews,
     * searchView stays set and the next open replaces it.
     */
    private void removeSearchView() {
        ViewGroup container = (ViewGroup) findViewById(R.id.search_container);
        if (container == null) {
            return;
        }

        int childCount = container.getChildCount();
        if (childCount != 0) {
            if (searchView != null) {
                searchView.clearListeners();
            }
            container.removeAllViews();
            searchView = null;
        }
    }

    /**
     * Event type "change". A null locationId means the panel closed without a selection, and
     * changed reports whether favorites or recents were edited while it was open.
     */
    public static class SelectionChangeEvent extends Event {
        public final String locationId;
        public final boolean home;
        public final boolean changed;

        public SelectionChangeEvent(String locationId, boolean home, boolean changed) {
            super("change");
            this.home = home;
            this.locationId = locationId;
            this.changed = changed;
        }
    }

    /**
     * Builds the home row, with sortOrder -1, and then one row per cached recent location, in the
     * manager's order. The home id comes from ID_HOME, or from the last geo id when current
     * location is used. For example, if that id is cached, the row reads "Home: " plus
     * formatTitle(); if it is not cached, it reads "Home ?" with a null id. Recents without cached
     * info are logged and skipped.
     */
    private List<LocationSearchItem> buildItems() {

        if (ipMode) {
            return buildIpItems();
        }

        // collect recent ids maintaining order
        List<String> locations = locationManager.getRecentLocations();

        LocationInfoCollection infoCollection = LocationInfoCollection.geti();
        List<LocationSearchItem> list = new ArrayList<LocationSearchItem>(locations.size());
        LocationSearchItem recentItem;

        // add Home suggestion always
        recentItem = new LocationSearchItem();
        recentItem.iconRes = R.drawable.ic_my_location_grey_24dp;
        recentItem.countryCode = RsLocale.localize("\"Home\" is opened on app launch");

        String homeId = locationManager.resolveId(Location.ID_HOME);
        boolean usesCurrentLocation = locationManager.isGeoLocationEnabled() || geoJustEnabled;
        if (usesCurrentLocation) {
            String lastGeoLocationId = locationManager.getLastGeoLocationId();
            if (lastGeoLocationId != null) {
                homeId = lastGeoLocationId;
            }
            recentItem.iconRes = R.drawable.ic_near_me_grey_24dp;
        }
        LocationInfo homeInfo = (homeId == null) ?  null : infoCollection.get(homeId);
        String homeName = (homeInfo == null) ? null : getHomePrefix() + homeInfo.formatTitle();
        if (homeName == null) {
            homeName = RsLocale.localize("Home") + " ?";
        }
        recentItem.sortOrder = -1;
        recentItem.name = homeName;
        recentItem.intentData = (homeInfo == null) ? null : homeInfo.getId();
        recentItem.selected = !restricted;
        recentItem.visible = true;
        recentItem.current = !usesCurrentLocation;
        if (geoJustEnabled) {
            recentItem.current = false;
        }
        if (!usesCurrentLocation && geoTask != null) {
            recentItem.editable = true;
        }
        // The "Use current location" offer stores a drawable id in count. When detection is
        // impossible, the row offers "Change" with loading set instead.
        if (!usesCurrentLocation && needsGeoPrompt) {
            recentItem.removable = true;
            recentItem.description = RsLocale.localize("Use current location");
            recentItem.count = R.drawable.ic_near_me_white_24dp_v;
            recentItem.loading = false;
            boolean canDetectLocation = canDetectLocation();
            if (!canDetectLocation) {
                recentItem.description = RsLocale.localize("Change");
                recentItem.count = 0;
                recentItem.loading = true;
            }
        }
        if (restricted) {
            recentItem.current = false;
            recentItem.removable = false;
            recentItem.iconRes = 0;
        }
        list.add(recentItem);

        for (int i = 0, n = locations.size(); i < n; i++) {
            String id = locations.get(i);
            LocationInfo info = infoCollection.get(id);
            if (info == null) {
                Logger.logSevere(String.format("collectRecents: info null for id %s", id));
                continue;
            }

            recentItem = new LocationSearchItem();
            recentItem.sortOrder = i;
            recentItem.name = info.getName();
            recentItem.intentData = info.getId();
            recentItem.selected = true;

            boolean hasCoordinates = locationManager.isFavorite(id);
            recentItem.iconRes = favoriteIcon(hasCoordinates);
            recentItem.hasCoordinates = hasCoordinates;
            recentItem.current = true;
            recentItem.failed = true;
            if (restricted) {
                recentItem.iconRes = 0;
                recentItem.current = false;
                recentItem.failed = false;
                recentItem.selected = false;
            }
            list.add(recentItem);
        }
        return list;
    }

    /**
     * On Android M and later, a denied fine-location permission makes detection impossible;
     * otherwise the platform location setting decides.
     */
    private boolean canDetectLocation() {
        boolean mustAskPermissions = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M;
        if (mustAskPermissions) {
            boolean deniedPermanently = (getHostActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED);
            if (deniedPermanently) {
                return false;
            }
        }
        return locationManager.isAndroidGeoLocationEnabled();
    }

    @DrawableRes
    private int favoriteIcon(boolean value) {
        return value ? R.drawable.ic_favorite_grey_24dp : R.drawable.ic_favorite_border_grey_24dp;
    }

    private String getHomePrefix() {
        return RsLocale.localize("Home") + ": ";
    }

    /**
     * Returns at most one row: the IP location, if its info is cached; otherwise an empty list.
     */
    private List<LocationSearchItem> buildIpItems() {
        List<LocationSearchItem> list = new ArrayList<LocationSearchItem>();
        IpLocationInfo info = locationManager.getIpLocationInfo();
        if (info != null) {
            // When the IP location's info is not cached, no row is added.
            LocationInfo li = LocationInfoCollection.geti().get(info.getLocationId());
            if (li == null) {
                return list;
            }
            LocationSearchItem item = new LocationSearchItem();
            item.sortOrder = 0;
            item.name = li.getName();
            item.intentData = li.getId();
            item.selected = false;
            list.add(item);
        }
        return list;
    }

    /**
     * View state 0 is the one used outside progress, and showProgress sets 1.
     */
    private void showSuggestions(List<LocationSearchItem> suggestions) {
        log("showSuggestions: count %d", suggestions.size());
        searchView.setState(0);
        searchView.showSuggestions(suggestions, true);
    }

    private void hideProgress() {
        log("hideProgress");
        searchView.setState(0);
    }

    private void showError() {
        log("showError");
        searchView.showError(RsLocale.localize("Error"));
    }

    /**
     * The listener is removed before the cancel, so a cancelled request cannot run
     * geoFinishListener.
     */
    private void cancelGeoTask() {
        CoreUtil.assertMainThread();
        if (geoTask != null) {
            geoTask.onFinishSignal.removeListener(geoFinishListener);
            geoTask.cancel();
            geoTask = null;
        }
    }

    public boolean isIpMode() {
        return ipMode;
    }
}
