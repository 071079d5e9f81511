/*
 * Shows the weather stations near one location, lets the user pick one, and returns the choice to
 * the caller as an activity result. initContent reads the location id, coordinates, night flag and
 * server script URL from the launching intent. It then seeds the list with a "Default" row and,
 * when both coordinates are present, downloads the nearby stations as JSON. stationsLoadListener
 * turns the reply into rows and checks the current station; as each row is drawn, the adapter
 * starts that row's current-weather download, tracked in weatherTasks, and the reply fills in the
 * row's temperature, icon and age. Tapping a row puts its provider, station id and raw JSON into
 * the result, and onPreDestroy cancels pending weather downloads.
 */
package yo.host.ui.location.properties;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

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
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.app.R;
import yo.host.Host;
import yo.lib.android.BaseYoActivity;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUtil;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.ui.weather.WeatherIcon;
import yo.lib.yogl.ui.weather.WeatherIconPicker;
import yo.widget.WidgetIconHelper;

public class StationListActivity extends BaseYoActivity {
    private String locationId;
    private LocationInfo locationInfo;
    private JsonDownloadTask loadTask;
    private ListView stationList;
    private LinearLayout progressContainer;
    private StationAdapter adapter;
    private View errorView;
    private Button retryButton;
    private boolean isNight;
    private String serverScriptUrl;
    /**
     * NaN means the intent carried no coordinate; if either coordinate is NaN, no station download
     * starts.
     */
    private double latitude = Double.NaN;
    private double longitude = Double.NaN;
    /**
     * Pending weather downloads keyed "providerId_stationId". An entry lives only while its
     * download runs, and its presence blocks a second request for the same key.
     */
    private Map<String, WeatherDownloadTask> weatherTasks = new HashMap<String, WeatherDownloadTask>();

    public StationListActivity() {
        // The base activity gets the loader callback from the Host singleton at construction time.
        super(Host.getInstance().loaderCallback);
    }

    /**
     * On error it keeps the task and this listener attached, consumes the event and shows the
     * error view; the retry button then restarts the same task through the event's retry handler.
     * On success it detaches, clears loadTask and appends one row per distinct station id.
     */
    private EventListener stationsLoadListener = new EventListener() {

        @Override
        public void onEvent(Event e) {
            final TaskEvent event = (TaskEvent)e;
            // Held in a local because loadTask is set to null below while the task's result is
            // still needed.
            JsonDownloadTask task = loadTask;
            progressContainer.setVisibility(View.GONE);
            Exception error = task.getError();
            if (error != null) {
                Logger.log("onLoadFinish(), error..." + '\n' + error.getMessage());
                event.consume();
                errorView.setVisibility(View.VISIBLE);
                retryButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        errorView.setVisibility(View.GONE);
                        progressContainer.setVisibility(View.VISIBLE);
                        event.retryHandler.retry(true, true);
                    }
                });
                return;
            }

            loadTask.onFinishSignal.remove(this);
            loadTask = null;
            if (task.isCancelled()) {
                return;
            }

            JSONObject json = task.getJson();

            int stationIndex = -1;
            StationInfo stationInfo  = locationInfo.getStationInfo();
            String selectedStationId = stationInfo != null ? stationInfo.getId() : null;
            JSONArray stationArray = null;

            // Ids already added; a station repeated in the reply produces only one row.
            HashSet<String> set = new HashSet<String>();

            try {
                stationArray = JsonUtil.getJSONArray(json, "station");
                if (stationArray != null) {
                    int l = stationArray.length();
                    for (int i = 0; i < l; i++) {
                        JSONObject stationJson = (JSONObject)stationArray.get(i);
                        String id = stationJson.getString("id");
                        if (set.contains(id)) {
                            continue;
                        }
                        set.add(id);
                        String title = stationJson.getString("name");

                        String type = stationJson.getString("type");
                        String stationId;
                        // A "pws" station keeps its plain title and gets a "pws:" prefix, so id
                        // "A1" becomes stationId "pws:A1". Any other type keeps the bare id and
                        // gets a localized "Airport" prefix on its title.
                        if (CoreUtil.equalsNullSafe(type, "pws")) {
                            stationId = "pws:" + id;
                        }
                        else {
                            title = RsLocale.localize("Airport") + " " + title;
                            stationId = id;
                        }

                        if (selectedStationId != null && CoreUtil.equalsNullSafe(selectedStationId, stationId)) {
                            // The count is read before the add, so it is the position the new row
                            // takes; with the default row at 0, the first station lands at
                            // position 1.
                            stationIndex = adapter.getCount();
                        }
                        StationItem item = new StationItem(stationId, title);
                        item.rawId = id;
                        item.stationJson = stationJson;
                        adapter.add(item);
                    }
                }
            }
            catch (JSONException ex) {
                Logger.logException(ex);
            }
            showList();


            final int index = stationIndex;
            // Posted so the check is applied after the ListView has taken in the adapter's new
            // rows.
            stationList.post(new Runnable() {

                @Override
                public void run() {
                    if (index != -1) {
                        stationList.setItemChecked(index, true);
                    }
                }
            });
        }
    };

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // Delegates to the platform only on Honeycomb or later. Below that it returns null, which
        // makes LayoutInflater create the view itself.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return super.onCreateView(parent, name, context, attrs);
        }
        return null;
    }

    @Override
    protected void initContent(Bundle savedInstanceState) {
        setContentView(R.layout.station_list);

        // Only the location id and the server script URL are required; the coordinates and the
        // night flag have defaults.
        isNight = getIntent().getBooleanExtra("extraIsNight", false);
        latitude = getIntent().getDoubleExtra("extraLatitudeId", Double.NaN);
        longitude = getIntent().getDoubleExtra("extraLongitudeId", Double.NaN);
        locationId = getIntent().getStringExtra("extraLocationId");
        if (locationId == null) {
            throw new RuntimeException("locationId missing");
        }
        // Looked up once here; the title and the station listener read its name and current
        // station.
        locationInfo = LocationInfoCollection.geti().get(locationId);

        serverScriptUrl = getIntent().getStringExtra("extraServerScriptUrl");
        if (serverScriptUrl == null) {
            throw new RuntimeException("myServerScriptUrl is null");
        }

        String title = locationInfo.getName() + " / " + RsLocale.localize("Weather station");
        setTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        adapter = new StationAdapter(this, R.layout.station_item_layout, new ArrayList<StationItem>());

        stationList = (ListView)findViewById(R.id.station_list);

        stationList.setAdapter(adapter);
        stationList.setOnItemClickListener(myItemClickListener);

        progressContainer = (LinearLayout)findViewById(R.id.progress_container);

        errorView = findViewById(R.id.errorView);
        errorView.setVisibility(View.GONE);
        TextView label = (TextView)errorView.findViewById(R.id.label);
        label.setText(RsLocale.localize("Error"));
        retryButton = (Button)findViewById(R.id.retryButton);
        retryButton.setText(RsLocale.localize("Retry"));

        // The default row is marked by an empty stationId, and its rawId holds the localized "We
        // recommend" subtitle rather than an id. It always sits at position 0, which
        // onWeatherLoaded uses as its fallback row.
        StationItem defaultStationItem = new StationItem("", RsLocale.localize("Default"));
        defaultStationItem.rawId = RsLocale.localize("We recommend");
        adapter.add(defaultStationItem);

        // Without both coordinates the list holds only the default row.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            loadStations();
        }
    }

    @Override
    protected void onPreDestroy() {
        // Each listener is removed before its task is cancelled, so a finish event caused by the
        // cancel does not reach an activity being destroyed.
        for (String key : weatherTasks.keySet()) {
            WeatherDownloadTask task = weatherTasks.get(key);
            task.onFinishSignal.remove(weatherLoadListener);
            task.cancel();
        }
        weatherTasks.clear();
    }

    private void loadStations() {
        // A download still running is logged and cancelled before the new one replaces it.
        if (loadTask != null) {
            Logger.logSevere("myLoadTask is not null");
            loadTask.cancel();
        }
        // The URL is the script URL plus request=station_list and the formatted lat and lon. The
        // list stays hidden and the spinner visible until stationsLoadListener runs.
        String url = serverScriptUrl + "?request=station_list&lat=" + LocationManager.formatEarthCoordinate(latitude) + "&lon=" + LocationManager.formatEarthCoordinate(longitude);
        hideList();
        progressContainer.setVisibility(View.VISIBLE);
        loadTask = new JsonDownloadTask(url);
        loadTask.manual = true;
        loadTask.onFinishSignal.add(stationsLoadListener);
        loadTask.start();
    }

    /**
     * Row model. loaded means a weather reply arrived, successful or not, and hides the spinner.
     * requested means a download was started, which stops getView from starting another. rawId is
     * the subtitle, and stationJson is passed back on selection.
     */
    private static class StationItem {
        public int iconResId;
        public boolean loaded;
        public String temperatureText;
        public String stationId;
        public String title;
        public String rawId;
        public String ageText;
        public JSONObject stationJson;
        public boolean requested;

        public StationItem(String stationId, String title) {
            super();
            this.stationId = stationId;
            this.title = title;
        }
    }

    private AdapterView.OnItemClickListener myItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // Any row, the default one included, ends the activity with a result.
            StationItem item = adapter.getItem(position);
            returnSelection(item);
        }
    };

    /**
     * One shared instance parses each weather reply in turn.
     */
    private MomentWeather momentWeather = new MomentWeather();
    private WeatherIconPicker iconPicker = new WeatherIconPicker();

    /**
     * Runs from getView for a row that has no temperature and no request yet. For the default row,
     * provider and station stay null, the key is "null_null" and the request carries only the
     * location id. Any other row uses provider "metar" and its own stationId, giving a key such as
     * "metar_pws:A1"; a key already pending returns at once.
     */
    private void loadWeather(StationItem item) {
        Logger.logFormatted("StationListActivity", "loadWeather: item=%s", item.title);

        String providerId = null;
        String stationId = null;

        boolean isAirport = CoreUtil.equalsNullSafe(item.stationId, "");
        if (!isAirport){
            stationId = item.stationId;
            providerId = "metar";
            stationId.indexOf("pws:");
        }

        String key = providerId + "_" + stationId;
        if (weatherTasks.containsKey(key)) {
            return;
        }

        WeatherRequest request = new WeatherRequest(locationId, "current");

        if (!TextUtils.isEmpty(providerId)) {
            request.setProviderId(providerId);
        }

        if (!TextUtils.isEmpty(stationId)) {
            request.setStationId(stationId);
        }

        WeatherDownloadTask task = new WeatherDownloadTask(request);

        task.onFinishSignal.add(weatherLoadListener);
        weatherTasks.put(key, task);
        // Set before start, so redraws while the download runs do not come back here for the same
        // row.
        item.requested = true;
        task.start();
    }

    /**
     * Matches the finished task to weatherTasks by rebuilding its key from the request. A key no
     * longer present, for example after onPreDestroy cleared the map, is ignored. The "weather"
     * object may be null, and onWeatherLoaded then treats the load as failed.
     */
    private EventListener weatherLoadListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            TaskEvent event = (TaskEvent)e;
            WeatherDownloadTask task = (WeatherDownloadTask)event.getTask();
            WeatherRequest request = task.getRequest();

            String key = request.getProviderId() + "_" + request.getStationId();
            if (!weatherTasks.containsKey(key)) {
                return;
            }
            weatherTasks.remove(key);

            JSONObject json = JsonUtil.getJSONObject(task.getJson(), "weather");
            onWeatherLoaded(request.getProviderId(), request.getStationId(), json);
        }
    };

    /**
     * With no provider the reply belongs to the default row 0. Otherwise it goes to the first row
     * from 1 whose stationId equals the station id, falling back to row 0 when none matches.
     */
    private void onWeatherLoaded(String providerId, String stationId, JSONObject json) {
        Logger.logFormatted("StationListActivity", "onWeatherLoaded: provider=%s, station=%s, success=%b", providerId, stationId, json != null);
        StationItem item = adapter.getItem(0);
        if (!TextUtils.isEmpty(providerId)) {
            int n = adapter.getCount();
            for (int i = 1; i < n; i++) {
                StationItem candidate = adapter.getItem(i);
                if (candidate.stationId.equals(stationId)) {
                    item = adapter.getItem(i);
                    break;
                }
            }
        }

        // The row starts out loaded with no temperature and the unsupported icon, so a failed
        // reply stops the spinner but shows neither temperature nor icon.
        item.loaded = true;
        // An icon resource is a base id plus an offset; on success the picker's offset for the day
        // or night state replaces the unsupported offset.
        int iconResId = WidgetIconHelper.getIconResource(null);
        item.temperatureText = null;
        item.iconResId = iconResId + WeatherIcon.UNSUPPORTED;

        if (json != null) {
            momentWeather.readJson(json);
            item.temperatureText = WeatherUtil.formatTemperature(momentWeather, false);
            iconResId += iconPicker.pickForDayTime(momentWeather, isNight);
            item.iconResId = iconResId;
            long updateTime = momentWeather.updateTime.value;
            // A zero update time is reported to analytics and leaves the age unset.
            if (updateTime == 0) {
                Logger.analyticsAssert2("StationsListActivity, updateTime is null");
            }
            else {
                // The difference is in milliseconds and is divided by 1000 into seconds, so 90000
                // ms is formatted as 90 seconds ago.
                item.ageText = TimeUtils.formatAgoShort((TimeUtils.getNowGmt() - updateTime)/1000);
            }
        }

        // After the redraw the row has temperature text, so getView will not request its weather
        // again.
        adapter.notifyDataSetChanged();
    }

    /**
     * Inflates rows on demand and reuses convertView. getView also starts the weather downloads,
     * so only rows that are actually drawn fetch weather.
     */
    private class StationAdapter extends ArrayAdapter<StationItem> {

        private int layoutResId;
        private LayoutInflater inflater;

        public StationAdapter(Context context, int resource, List<StationItem> objects) {
            super(context, resource, objects);
            this.layoutResId = resource;
            inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (convertView == null) {
                convertView = inflater.inflate(layoutResId, parent, false);
            }

            StationItem item = getItem(position);

            TextView label = (TextView)convertView.findViewById(R.id.title);

            label.setText(item.title);

            TextView stationIdTextView = (TextView)convertView.findViewById(R.id.summary);
            // The subtitle appears only when rawId is set, with the age appended in parentheses
            // once it is known.
            boolean hasRawId = item.rawId != null;
            stationIdTextView.setVisibility(hasRawId ? View.VISIBLE : View.GONE);
            if (hasRawId) {
                String rawId = item.rawId;
                if (item.ageText != null) {
                    rawId += " (" + item.ageText + ")";
                }
                stationIdTextView.setText(rawId);
            }

            ImageView weatherImageView = (ImageView)convertView.findViewById(R.id.weather_icon);
            TextView temperatureView = (TextView)convertView.findViewById(R.id.temperature);
            ProgressBar progressView = (ProgressBar)convertView.findViewById(R.id.progress);
            // The spinner shows until the reply arrives. The temperature and the icon appear
            // together, and only when the temperature text is not empty.
            progressView.setVisibility(item.loaded ? View.GONE : View.VISIBLE);
            boolean isWeatherVisible = !TextUtils.isEmpty(item.temperatureText);
            temperatureView.setVisibility(isWeatherVisible ? View.VISIBLE : View.GONE);
            weatherImageView.setVisibility(isWeatherVisible ? View.VISIBLE : View.GONE);
            if (isWeatherVisible) {
                temperatureView.setText(item.temperatureText);
                weatherImageView.setImageResource(item.iconResId);
            }
            else if (!item.requested) {
                loadWeather(item);
            }

            convertView.setTag(item);

            return convertView;
        }
    }

    /**
     * For the default row both extras are null, which hands the caller no specific station. Other
     * rows send provider "metar" and the row's stationId, together with the station JSON as a
     * string.
     */
    private void returnSelection(StationItem item) {
        Intent intent = new Intent();
        intent.setClass(this, StationListActivity.class);
        String providerId = null;
        String stationId = null;
        boolean isAirport = CoreUtil.equalsNullSafe(item.stationId, "");
        if (!isAirport){
            stationId = item.stationId;
            providerId = "metar";
            stationId.indexOf("pws:");
        }
        intent.putExtra("extraProviderId", providerId);
        intent.putExtra("extraStationId", stationId);

        intent.putExtra("extraStationJson", JsonUtil.toStringOrNull(item.stationJson));
        setResult(RESULT_OK, intent);
        finish();
    }

    private void hideList() {
        stationList.setVisibility(View.GONE);
    }

    private void showList() {
        stationList.setVisibility(View.VISIBLE);
    }
}
