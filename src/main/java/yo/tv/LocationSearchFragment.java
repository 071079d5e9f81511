/*
 * Runs the TV location search screen: it takes typed, submitted or spoken queries, sends them
 * after a short delay to a JSON location search service, and lists the results as rows. Query
 * changes go through one shared SearchRunnable on the handler; search() starts a JsonDownloadTask
 * whose finish is handled by loadListener, which replaces the rows. Clicking a result row resolves
 * the location, either from LocationInfoCollection or by pushing a LocationInfoLoadFragment. The
 * activity then finishes with the location id and name as its result. The query, loadTask and
 * locationFragment fields carry state between these steps.
 */
package yo.tv;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v17.leanback.widget.ArrayObjectAdapter;
import android.support.v17.leanback.widget.HeaderItem;
import android.support.v17.leanback.widget.ObjectAdapter;
import android.support.v17.leanback.widget.OnItemViewClickedListener;
import android.support.v17.leanback.widget.Presenter;
import android.support.v17.leanback.widget.Row;
import android.support.v17.leanback.widget.RowPresenter;
import android.support.v17.leanback.widget.SearchBar;
import android.support.v17.leanback.widget.SpeechRecognitionCallback;
import android.support.v4.view.MarginLayoutParamsCompat;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.MarginLayoutParams;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import rs.lib.locale.RsLocale;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.TextUtil;

import yo.app.R;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.lib.model.server.LocationServer;
import yo.tv.api25copy.BaseSearchFragment;

public class LocationSearchFragment extends BaseSearchFragment implements BaseSearchFragment.SearchResultProvider {
	private ArrayObjectAdapter resultsAdapter;
	private LocationInfoLoadFragment locationFragment;
	private JsonDownloadTask loadTask;
	private TextView hintView;
	private String query;
	private String myCityId;
	private String myCityName;
	private String serverUrl;
	private String language;
	private TaskEvent.ErrorAction errorAction;
	private Exception lastError;

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		setTitle(" - " + RsLocale.localize("Location Search"));
		serverUrl = getActivity().getIntent().getStringExtra("extraLocationServerUrl");
		// The location server URL must arrive in the launching intent; without it every later
		// search URL would be meaningless, so creation fails here.
		if (serverUrl == null) throw new RuntimeException("myServerUrl is null");
		language = getActivity().getIntent().getStringExtra("extraLanguage");
		resultsAdapter = new ArrayObjectAdapter(new SearchResultPresenter());
		setSearchResultProvider(this);

		// Add a listener for when the user clicks a search result.
		setOnItemViewClickedListener(new ItemClickListener());
		// When the app lacks microphone permission, voice search goes through an external
		// recognizer activity started with request code 0x10. onActivityResult passes its result
		// to setSearchQuery.
		if (!hasPermission("android.permission.RECORD_AUDIO")) {
			// Set SpeechRecognitionCallback, so that the app could do voice search.
			setSpeechRecognitionCallback(new SpeechRecognitionCallback() {
				@Override
				public void recognizeSpeech() {
					try {
						startActivityForResult(getRecognizerIntent(), 0x10);
					} catch (ActivityNotFoundException e) {
						Logger.logExceptionWithMessage("Cannot find activity for speech recognizer", e);
					}
				}
			});
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		hintView = (TextView)getActivity().findViewById(R.id.search_underline_hint);
		hintView.setText(RsLocale.localize("Enter at least 3 characters"));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onPause() {
		// Removing all pending messages drops a delayed search that has not fired yet. Cancelling
		// the task stops a running download, so no results arrive after the screen is paused.
		handler.removeCallbacksAndMessages(null);
		if (loadTask != null) loadTask.cancel();
		super.onPause();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 0x10 && resultCode == Activity.RESULT_OK) {
			setSearchQuery(data, true);
		}
	}

	@Override
	public ObjectAdapter getResultsAdapter() {
		return resultsAdapter;
	}

	@Override
	public boolean onQueryTextChange(String query) {
		// A query needs at least 3 characters unless it contains CJK text, where one character can
		// be a whole name. For example, "Pa" has length 2 and is skipped with false, while "Par"
		// is scheduled. Each change removes the pending runnable and posts it again after 300 ms,
		// so fast typing starts only one request, for the last text.
		resultsAdapter.clear();
		hintView.setVisibility(View.GONE);
		boolean skipRequest = false;
		if (!TextUtil.containsCjk(query)) {
			skipRequest = query.length() < 3;
		}
		// Cancel search for short queries
		if (skipRequest) {
			handler.removeCallbacks(searchRunnable);
			return false;
		}
		if (!TextUtils.isEmpty(query)) {
			searchRunnable.query = query;
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 300);
		}
		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		resultsAdapter.clear();
		boolean skipRequest = false;
		if (!TextUtil.containsCjk(query)) {
			skipRequest = query.length() < 3;
		}
		// Same rules as onQueryTextChange, but a too-short submit also shows the hint, placed just
		// under the search text field.
		hintView.setVisibility(skipRequest ? View.VISIBLE : View.GONE);
		if (skipRequest) {
			int margin = getResources().getDimensionPixelSize(R.dimen.base_content_margin);
			// hintX adds the escape view's start margin and width, then the start margins of the
			// jump and search views. hintY adds the search bar's top margin, its height and the
			// base content margin. For example, margins 16, 0 and 8 with an escape width of 48
			// give hintX = 72.
			int hintX = 0;
			View escapeView = getEscapeView();
			if (escapeView.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) escapeView.getLayoutParams();
				hintX += MarginLayoutParamsCompat.getMarginStart(m);
			}
			hintX += escapeView.getWidth();
			View jumpView = getJumpView();
			if (jumpView.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) jumpView.getLayoutParams();
				hintX += MarginLayoutParamsCompat.getMarginStart(m);
			}
			View searchView = getSearchView();
			if (searchView.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) searchView.getLayoutParams();
				hintX += MarginLayoutParamsCompat.getMarginStart(m);
			}
			int hintY = 0;
			SearchBar searchBar = getSearchBar();
			if (searchBar.getLayoutParams() instanceof MarginLayoutParams) {
				MarginLayoutParams m = (MarginLayoutParams) searchBar.getLayoutParams();
				hintY += m.topMargin;
			}
			hintY += searchBar.getHeight();
			hintY += margin;
			ViewCompat.setTranslationX(hintView, hintX);
			ViewCompat.setTranslationY(hintView, hintY);
		}
		// Cancel search for short queries
		if (skipRequest) {
			handler.removeCallbacks(searchRunnable);
			return false;
		}
		if (!TextUtils.isEmpty(query)) {
			searchRunnable.query = query;
			handler.removeCallbacks(searchRunnable);
			handler.postDelayed(searchRunnable, 300);
		}
		return true;
	}

	private boolean hasPermission(String permission) {
		Context context = getActivity();
		PackageManager pm = context.getPackageManager();
		int result = pm.checkPermission(permission, context.getPackageName());
		return (result == PackageManager.PERMISSION_GRANTED);
	}

	private final Handler handler = new Handler();
	private SearchRunnable searchRunnable = new SearchRunnable();

	private void search(String query) {
		// The query is stored so that loadListener can use it later for the "nothing found" check
		// and message.
		this.query = query;
		if (loadTask != null) {
			Logger.logSevere("myLoadTask is not null");
			loadTask.cancel();
		}
		String url = LocationServer.geti().composeLocationSearchUrl(serverUrl, query, language, 100, "tv");
		if (url == null) return;
		// The placeholder row uses the key "info", which the click handler ignores; loadListener
		// clears it when the download finishes.
		ResultItem item = new ResultItem("info", RsLocale.localize("Loading") + "...", null);
		Row r = new Row(item);
		resultsAdapter.add(r);
		loadTask = new JsonDownloadTask(url);
		loadTask.onFinishSignal.add(loadListener);
		loadTask.start();
	}

	private void onLocationResolveFinish() {
		// The fragment field is cleared before returning so that a new resolveLocation can start.
		// If the loader produced no info, the search screen stays open.
		locationFragment.onFinishSignal.remove(locationListener);
		String locationId = locationFragment.locationId;
		LocationInfo info = locationFragment.info;
		locationFragment = null;
		if (info != null) returnLocation(locationId, info);
	}

	private EventListener loadListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The adapter is cleared first so the loading row, or the previous error row, is
			// replaced.
			TaskEvent taskEvent = (TaskEvent)event;
			JsonDownloadTask task = loadTask;
			Exception error = task.getError();
			resultsAdapter.clear();
			// On error the event is consumed and the task stays in loadTask with this listener
			// still attached. Its errorAction is kept for the error row, whose click calls retry.
			if (error != null) {
				Logger.log("onLoadFinish(), error...\n" + error.getMessage());
				taskEvent.consume();
				ResultItem item = new ResultItem("error", RsLocale.localize("Network error") + ". " + RsLocale.localize("Click to try again."), null);
				Row r = new Row(item);
				resultsAdapter.add(r);
				errorAction = taskEvent.errorAction;
				lastError = error;
				return;
			}
			// Only a finished task without an error is detached and released, so the next search()
			// finds loadTask null.
			loadTask.onFinishSignal.remove(this);
			loadTask = null;
			if (task.isCancelled()) return;
			boolean validRequest = TextUtil.containsCjk(query) || query.length() > 2;
			JSONArray data = task.getJsonArray();
			// An empty array gets a "nothing found" row only for a query that passes the same
			// length/CJK rule used before sending.
			if (data.length() == 0 && validRequest) {
				ResultItem item = new ResultItem("info", RsLocale.format("Nothing was found for \"{0}\"", new String[] {query}), null);
				Row r = new Row(item);
				resultsAdapter.add(r);
			}
			try {
                int n = data.length();
                // Each row keeps geoname_id as its key, "value" as its visible title and the whole
                // object as JSON for the click handler. A JSONException ends the loop, and rows
                // added before it stay.
                for (int i = 0; i < n; i++) {
                    JSONObject item0 = (JSONObject) data.get(i);
                    String itemKey = item0.getString("geoname_id");
                    String title = item0.getString("value");
                    String json = JsonUtil.toStringOrNull(item0);
                    ResultItem item = new ResultItem(itemKey, title, json);
                    Row r = new Row(item);
                    resultsAdapter.add(r);
                }
            } catch (JSONException e) {
			    Logger.logException(e);
            }
		}
	};

	private void resolveLocation(String cityId, String cityName) {
		LocationInfoCollection myLocationInfoCollection = LocationInfoCollection.geti();
		this.myCityId = cityId;
		this.myCityName = cityName;
		// A location already in the collection is returned at once. Otherwise the loader fragment
		// replaces the main dock and goes on the back stack, and onLocationResolveFinish receives
		// its result through locationListener.
		LocationInfo info = myLocationInfoCollection.get(cityId);
		if (info != null) {
			returnLocation(cityId, info);
			return;
		}
		// Only one loader fragment may run at a time; locationFragment is cleared in
		// onLocationResolveFinish.
		if (locationFragment != null) throw new RuntimeException("Another instance of LocationInfoLoadFragment is still running");
		locationFragment = new LocationInfoLoadFragment();
		locationFragment.locationId = cityId;
		locationFragment.locationName = cityName;
		locationFragment.onFinishSignal.add(locationListener);
		getFragmentManager().beginTransaction().replace(R.id.main_dock, locationFragment).addToBackStack(null).commit();
	}

	private void returnLocation(String locationId, LocationInfo info) {
		if (info == null) {
			Logger.failWith("info is null, skipped");
			return;
		}
		// The result carries the normalized id and the name of the picked location (myCityName).
		locationId = LocationUtil.normalizeId(locationId);
		Intent data = new Intent();
		data.putExtra("extraLocationId", locationId);
		data.putExtra("extraName", myCityName);
		// Finishing the activity with RESULT_OK and these two extras hands the chosen location
		// back to the activity that started the search.
		getActivity().setResult(Activity.RESULT_OK, data);
		getActivity().finish();
	}

	/**
	 * A single instance is reused: its query is overwritten before every post, so whichever post
	 * finally runs searches for the latest text.
	 */
	private class SearchRunnable implements Runnable {
		public String query;

		@Override
		public void run() {
			search(query);
		}
	}

	private EventListener locationListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			onLocationResolveFinish();
		}
	};

	private final class ItemClickListener implements OnItemViewClickedListener {
		@Override
		public void onItemClicked(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Object row0) {
			Row row = (Row) row0;
			handleClick(itemViewHolder, item, rowViewHolder, row);
		}

		public void handleClick(Presenter.ViewHolder itemViewHolder, Object item, RowPresenter.ViewHolder rowViewHolder, Row row) {
			// Rows keyed "error" retry the failed download and clear the list; "info" rows
			// (loading or nothing found) do nothing. Any other row is a location.
			ResultItem item0 = (ResultItem)item;
			if (CoreUtil.equalsNullSafe(item0.key, "error")) {
				errorAction.retry(true, true);
				resultsAdapter.clear();
				return;
			}
			else if (CoreUtil.equalsNullSafe(item0.key, "info")) {
				return;
			}
			JSONObject location = null;
			try {
				location = new JSONObject(item0.json);
			} catch (JSONException e) {
				Logger.logException(e);
			}
			// The id comes from geoname_id and the name from the "name" field of the stored JSON,
			// not from the row title, which uses "value".
			String locationId = JsonUtil.getString(location, "geoname_id");
			locationId = LocationUtil.normalizeId(locationId);
			String name = JsonUtil.getString(location, "name");
			resolveLocation(locationId, name);
		}
	}

	/**
	 * A row header that also keeps a key and the raw JSON of one search result. The keys "info"
	 * and "error" mark message rows, and other keys are location ids.
	 */
	private static class ResultItem extends HeaderItem {
		public String json;
		public String key;
		public String title;

		public ResultItem(String key, String title, String json) {
			super(title);
			this.title = title;
			this.key = key;
			this.json = json;
		}

		@Override
		public String toString()
		{
			return title;
		}
	}
}
