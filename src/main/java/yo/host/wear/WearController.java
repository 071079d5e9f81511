/*
 * Mirrors the home location and its cached weather to a paired wearable through the Wearable data
 * layer. start() listens for home changes, sends the home info and current weather, and watches
 * the home LocationInfo for edits. On a home change it rebinds that watch, resends the info, and
 * resends each weather request last sent for a different home, tracked in weatherHomeIds.
 * putWeather builds JSON from a cached weather entry and skips when none is usable; putHomeInfo
 * also adds the city for district homes. sendDataRequest marks each item urgent and only logs the
 * outcome.
 */
package yo.host.wear;

import android.content.Context;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationManagerDelta;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WearController {
    /**
     * The home info whose edits are watched; set in start() and replaced in onHomeChange.
     */
    private LocationInfo homeInfo;
    /**
     * Only deltas that flag a home change lead to a resend.
     */
    private EventListener homeChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            LocationManagerDelta delta = (LocationManagerDelta)((ObjectEvent)event).payload;
            if (delta.home) {
                String id = Host.getInstance().getModel().getLocationManager().resolveHomeId();
                onHomeChange(id);
            }
        }
    };
    /**
     * Any edit to the home info resends the whole info.
     */
    private EventListener homeInfoChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            Logger.log("WeatherController.onHomeInfoChange(), delta...\n" + (LocationInfoDelta)((ObjectEvent)event).payload);
            putHomeInfo(homeInfo.getId());
        }
    };
    private int retryCount = 0;
    /**
     * Maps each weather request id to the home id it was last sent for. Example: "current" sent
     * for home A and "forecast" never sent; after a change to home B both differ from B, so both
     * are sent.
     */
    private HashMap<String, String> weatherHomeIds = new HashMap<String, String>();

	/**
	 * The resolved home id must have a LocationInfo, or putHomeInfo throws; only "current" weather
	 * is sent at startup.
	 */
	public void start() {
        Logger.log("WatchController.onHostLoad()");
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        lm.onChange.addListener(this.homeChangeListener);
        String homeId = lm.resolveHomeId();
        putHomeInfo(homeId);
        putWeather(homeId, "current");
        this.homeInfo = LocationInfoCollection.geti().get(homeId);
        this.homeInfo.onChange.addListener(this.homeInfoChangeListener);
	}

    private void onHomeChange(String homeId) {
        Logger.log("onHomeChange(), homeId=" + homeId);
        // The old listener is removed before the lookup, so if the new id has no info, the method
        // returns with no home info watched.
        this.homeInfo.onChange.removeListener(this.homeInfoChangeListener);
        LocationInfo info = LocationInfoCollection.geti().get(homeId);
        if (info == null) return;
        this.homeInfo = info;
        this.homeInfo.onChange.addListener(this.homeInfoChangeListener);
        putHomeInfo(homeId);
        // Resend only the weather that was last sent for another home
        for (String id : WeatherRequest.WEATHER_REQUESTS) {
            if (!CoreUtil.equalsNullSafe(this.weatherHomeIds.get(id), homeId)) {
                putWeather(homeId, id);
            }
        }
    }

    /**
     * Accepts only "current" and "forecast"; any other id is recorded under a crash-report key and
     * then throws.
     */
    public void putWeather(@NonNull String homeId, @NonNull String requestId) {
        String jsonText = null;
        if (!("current".equals(requestId) || "forecast".equals(requestId))) {
            com.crashlytics.android.Crashlytics.setString("requestId", requestId);
            throw new IllegalArgumentException("Unexpected requestId");
        } else {
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            WeatherCache c = WeatherManager.geti().getCache();
            WeatherRequest req = lm.createWeatherRequest(homeId, requestId);
            Logger.log("putWeather(), homeId=" + homeId + ", providerId=" + req.getProviderId());
            WeatherCacheEntity e = c.getEntity(req, false);
            if (e != null) {
                WeatherModel weatherModel = e.getWeatherModel();
                if (weatherModel != null) {
                    // The payload holds homeId, downloadTime, the weather model under "weather",
                    // and the entry's expire age as httpHeaders.maxAge; it is serialised with an
                    // indent of 2.
                    JSONObject json = new JSONObject();
                    JsonUtil.putString(json, "homeId", homeId);
                    JsonUtil.putLong(json, "downloadTime", e.getDownloadTimeAsDate());
                    weatherModel.writeJson(JsonUtil.getJSONObject(json, "weather", true));
                    JsonUtil.putLong(JsonUtil.getJSONObject(json, "httpHeaders", true), "maxAge", (long) e.getExpireAgeSec());
                    try {
                        jsonText = json.toString(2);
                    } catch (JSONException e1) {
                        com.crashlytics.android.Crashlytics.logException(e1);
                    }
                }
            }
            // With no cached entry, no model, or a failed serialisation, nothing is sent and
            // weatherHomeIds is left as it was, so the next home change sends this request again.
            if (jsonText == null) {
                Logger.log("putWeather(), jsonText is null, skipped");
                return;
            }
            this.weatherHomeIds.put(requestId, homeId);
            Logger.log("putWeather(), jsonText.length=" + jsonText.length());
            // Each request id gets its own data path, so a forecast update does not overwrite the
            // current weather.
            PutDataMapRequest request = PutDataMapRequest.create("/home/weather/" + requestId);
            request.getDataMap().putString("json", jsonText);
            sendDataRequest(request);
        }
    }

    /**
     * An unknown home id is recorded under a crash-report key and throws. The info goes under
     * "json", and a district home also sends its city's info under "city".
     */
    public void putHomeInfo(@NonNull String homeId) {
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        LocationInfo info = LocationInfoCollection.geti().get(homeId);
        if (info == null) {
            com.crashlytics.android.Crashlytics.setString("homeId", homeId);
            throw new IllegalStateException("homeInfo is null");
        }
        PutDataMapRequest request = PutDataMapRequest.create("/home/locationInfo");
        DataMap dataMap = request.getDataMap();
        JSONObject json = new JSONObject();
        info.writeJson(json);
        String jsonText = JsonUtil.toStringOrNull(json);
        Logger.log("putHomeInfo(), jsonText.length=" + jsonText.length());
        dataMap.putString("json", jsonText);
        if (info.getServerInfo().isDistrict()) {
            LocationInfo cityInfo = LocationInfoCollection.geti().get(info.getServerInfo().getCityId());
            JSONObject cityJson = new JSONObject();
            cityInfo.writeJson(cityJson);
            String cityJsonText = JsonUtil.toStringOrNull(cityJson);
            Logger.log("putHomeInfo() for city, jsonText.length=" + cityJsonText.length());
            dataMap.putString("city", cityJsonText);
        }
        sendDataRequest(request);
    }

    /**
     * Urgent items are delivered without the data layer's batching delay; failures and
     * cancellations are only logged and not retried.
     */
    private void sendDataRequest(final PutDataMapRequest request) {
        Context context = Host.getInstance().getApplicationContext();
        PutDataRequest r = request.asPutDataRequest();
        r.setUrgent();
        Wearable.getDataClient(context).putDataItem(r).addOnCompleteListener(new OnCompleteListener<DataItem>() {
            @Override
            public void onComplete(@NonNull Task<DataItem> task) {
                if (task.isCanceled()) {
                    Logger.logSevere("Task cancelled, uri=" + request.getUri());
                } else if (!task.isSuccessful()) {
                    Logger.logSevere("Task failed, uri=" + request.getUri() + " e...\n" + task.getException());
                } else {
                    Logger.log("DataItem sent: " + task.getResult() + ", uri=" + request.getUri());
                }
            }
        });
    }

}
