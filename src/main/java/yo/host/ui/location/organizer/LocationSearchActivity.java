/*
 * Drives a server search from a LocationSearchView and turns a tapped result into a location id.
 * Typing is debounced through a Handler and searchRunnable, the search key calls submit(), and
 * both end in search(), which starts a JsonDownloadTask. A tapped row goes through
 * selectLocation(), which may first start a LocationInfoDownloadTask before returnLocation()
 * finishes the activity. Only one task runs at a time: every new search or download begins with
 * cancelTasks(). Both tasks share errorListener, which parks the failed event for the Retry
 * button.
 */
package yo.host.ui.location.organizer;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.BaseYoActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;

/**
 * Full-screen location search (action SEARCH; extras query, extraServerUrl, extraLanguage and
 * initialHomeSearch, which is passed back). Typing searches after a short pause, the search key at
 * once. A picked place is downloaded into the location collection if needed, then returned with
 * RESULT_OK and extraLocationId (normalized id).
 */
public class LocationSearchActivity extends BaseYoActivity {
    /**
     * The view's events are the only input; its listeners are cleared in onPreDestroy.
     */
    private LocationSearchView searchView;
    private String serverUrl;
    private String language;
    private String query;
    /**
     * The running search task, or null. The finish listener clears it only when the finishing task
     * is still this one.
     */
    private JsonDownloadTask searchTask;
    /**
     * The running info download for a tapped row that was not yet in the collection, or null.
     */
    private LocationInfoDownloadTask infoTask;
    /**
     * Last error event, waiting for Retry. cancelTasks() clears it so Retry cannot revive a task
     * that was replaced.
     */
    private TaskEvent failedEvent;
    /**
     * Main-thread handler used only to delay searchRunnable.
     */
    private final Handler handler = new Handler();
    /**
     * Reads the query field when it runs, not when it was posted, so the delayed search uses the
     * latest trimmed text.
     */
    private final Runnable searchRunnable = new Runnable() {
        @Override
        public void run() {
            search(query);
        }
    };

    public LocationSearchActivity() {
        super(Host.getInstance().loaderCallback);
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.location_search_view);
        serverUrl = getIntent().getStringExtra("extraServerUrl");
        language = getIntent().getStringExtra("extraLanguage");
        searchView = (LocationSearchView) findViewById(R.id.location_search_view);
        searchView.initViews();
        searchView.setVoiceEnabled(false);
        searchView.backClicked.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                finish();
            }
        });
        searchView.queryChanged.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // Each change drops any queued search. A new one is queued only when the trimmed
                // text reaches the minimum length. Example: typing "Par" and then "Pari" within
                // 500 ms runs one search, for "Pari". Text that is too short just cancels the
                // queued search, without the hint that submit() shows.
                query = ((LocationSearchView.QueryChangeEvent) event).query.trim();
                handler.removeCallbacks(searchRunnable);
                if (query.length() >= LocationSearchController.minSearchLength(query)) {
                    handler.postDelayed(searchRunnable, 500);
                }
            }
        });
        searchView.searchSubmitted.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                submit(((LocationSearchView.SearchEvent) event).query);
            }
        });
        searchView.itemClicked.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                selectLocation(((LocationSearchView.ItemClickEvent) event).item.intentData);
            }
        });
        searchView.retryClicked.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                // A click with no parked error does nothing. The field is cleared before retrying,
                // so a second click cannot retry the same event twice.
                if (failedEvent == null) return;
                TaskEvent e = failedEvent;
                failedEvent = null;
                searchView.setState(1);
                e.errorAction.retry(true, true);
            }
        });

        // An initial query is searched at once. submit() first removes any search that the text
        // change may have queued, so it runs only once.
        String initialQuery = getIntent().getStringExtra(SearchManager.QUERY);
        if (initialQuery != null && initialQuery.length() != 0) {
            searchView.setText(initialQuery);
            submit(initialQuery);
        }
    }

    /**
     * The search key: too short a query (under 3 characters, 1 with CJK) shows the hint.
     */
    private void submit(String text) {
        // The search key overrides the debounce: the queued search is dropped and the search runs
        // now.
        handler.removeCallbacks(searchRunnable);
        query = text.trim();
        if (query.length() < LocationSearchController.minSearchLength(query)) {
            searchView.showHint(RsLocale.localize("Enter at least 3 characters"));
            return;
        }
        search(query);
    }

    private void search(String text) {
        // The previous search or download is cancelled first, so late results from it cannot
        // overwrite this one.
        cancelTasks();
        String url = LocationServer.geti().composeLocationSearchUrl(serverUrl, text, language, 30, "full_search");
        // When no URL can be built, nothing starts and the view keeps its current state.
        if (url == null) return;
        searchView.setState(1);
        searchTask = new JsonDownloadTask(url);
        // Errors do not end the task; they pause it until Retry, handled by errorListener and the
        // retryClicked listener.
        searchTask.userCanRetryAfterError = true;
        searchTask.onErrorSignal.addListener(errorListener);
        searchTask.onFinishSignal.addListener(searchFinishListener);
        searchTask.start();
    }

    private EventListener errorListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The task waits for Retry, which re-runs it through this event.
            failedEvent = (TaskEvent) event;
            failedEvent.consume();
            searchView.showError(RsLocale.localize("Error"));
        }
    };

    private EventListener searchFinishListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // Listeners are detached from whichever task finished, so a replaced task cannot
            // report twice.
            JsonDownloadTask task = (JsonDownloadTask) ((TaskEvent) event).getTask();
            task.onErrorSignal.removeListener(errorListener);
            task.onFinishSignal.removeListener(this);
            if (task == searchTask) searchTask = null;
            // Cancelled or failed tasks change nothing here; a failure was already shown by
            // errorListener.
            if (task.isCancelled() || task.getError() != null) return;
            JSONArray array = task.getJsonArray();
            // The message uses the query field, which holds the latest trimmed text.
            if (array == null || array.length() == 0) {
                searchView.showNoResults(RsLocale.format("Nothing was found for \"{0}\"", new String[]{query}));
                return;
            }
            // Each server entry needs "geoname_id" and "value". A malformed entry stops the loop,
            // and the entries parsed before it are still shown.
            List<LocationSearchItem> items = new ArrayList<LocationSearchItem>(array.length());
            try {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject json = array.getJSONObject(i);
                    LocationSearchItem item = new LocationSearchItem();
                    // sortOrder keeps the server's order as a zero-based index.
                    item.sortOrder = i;
                    item.intentData = json.getString("geoname_id");
                    item.name = json.getString("value");
                    items.add(item);
                }
            } catch (JSONException e) {
                Logger.logException(e);
            }
            searchView.setState(0);
            searchView.showSuggestions(items, true);
        }
    };

    private void selectLocation(final String id) {
        handler.removeCallbacks(searchRunnable);
        // The collection is checked by normalized id. A hit returns at once with no download.
        final String locationId = LocationUtil.normalizeId(id);
        if (LocationInfoCollection.geti().get(locationId) != null) {
            returnLocation(locationId);
            return;
        }
        // The download asks the server for the raw id, but on success the normalized id is
        // returned, so the caller always receives normalized ids.
        cancelTasks();
        searchView.setState(1);
        infoTask = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), Host.getInstance().getModel().getLocationManager());
        infoTask.userCanRetryAfterError = true;
        infoTask.manual = true;
        infoTask.onErrorSignal.addListener(errorListener);
        infoTask.onFinishSignal.addListener(new EventListener() {
            @Override
            public void onEvent(Event event) {
                LocationInfoDownloadTask task = (LocationInfoDownloadTask) ((TaskEvent) event).getTask();
                task.onErrorSignal.removeListener(errorListener);
                task.onFinishSignal.removeListener(this);
                // The id check keeps a replaced download from clearing the newer task.
                if (task == infoTask) infoTask = null;
                if (task.isCancelled() || task.getError() != null) return;
                returnLocation(locationId);
            }
        });
        infoTask.start();
    }

    private void returnLocation(String locationId) {
        Intent data = new Intent();
        data.putExtra("extraLocationId", locationId);
        // The flag is echoed back unchanged, false when the caller did not set it.
        data.putExtra("initialHomeSearch", getIntent().getBooleanExtra("initialHomeSearch", false));
        setResult(RESULT_OK, data);
        finish();
    }

    private void cancelTasks() {
        failedEvent = null;
        if (searchTask != null) {
            // The finish listener is removed before cancel, so a cancelled search never reaches
            // result handling.
            searchTask.onFinishSignal.removeListener(searchFinishListener);
            searchTask.cancel();
            searchTask = null;
        }
        // The info download keeps its finish listener; that listener returns early when it sees
        // isCancelled().
        if (infoTask != null) {
            infoTask.cancel();
            infoTask = null;
        }
    }

    @Override
    protected void onPreDestroy() {
        // Stops a pending debounce from starting a search after the activity is gone.
        handler.removeCallbacks(searchRunnable);
        cancelTasks();
        searchView.clearListeners();
    }
}
