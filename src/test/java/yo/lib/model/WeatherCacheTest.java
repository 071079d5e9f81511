/*
 * Covers the weather cache. A downloaded current weather and forecast are cached in memory and
 * stored in Room, and weather from another station replaces the cached one. With no network a
 * fresh cache still serves, while an expired one gives noConnection but keeps its data. Two
 * further tests read provider JSON with parts missing or unknown and check what the models hold
 * after a trip through the database's text form.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import localserver.LocalServer;
import rs.lib.time.TimeUtils;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.EntityTypeConverter;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheTest {

    @After
    public void tearDown() {
        // Sets the override back to 0 after every test, because the first test moves the clock two
        // hours on.
        TimeUtils.setOverrideGmt(0);
    }

    @Test
    public void downloadsWeatherCachesItAndReadsItBackOffline() throws Exception {
        ModelTestSupport.start();
        LocationManager manager = new LocationManager();
        LocationInfo info = ModelTestSupport.downloadInfo(manager, "3369157");
        WeatherRequest current = manager.createWeatherRequest(info.getId(), WeatherRequest.CURRENT);
        WeatherRequest forecast = manager.createWeatherRequest(info.getId(), WeatherRequest.FORECAST);
        WeatherLoadTask currentTask = new WeatherLoadTask(current);
        // The current task is kept so its success can be checked; the forecast one is only run.
        ModelTestSupport.run(currentTask);
        ModelTestSupport.run(new WeatherLoadTask(forecast));
        assertTrue(currentTask.isSuccess());

        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(current, false);
        CurrentWeatherModel model = (CurrentWeatherModel) entity.getWeatherModel();
        LocalServer.Place place = ModelTestSupport.place("3369157");
        // The expected temperature is computed by LocalServer.temperature for the place and the
        // model's update time.
        assertEquals(LocalServer.temperature(place, model.getUpdateTime()), model.weather.temperature.getValue(), 0.01);
        ForecastWeatherModel forecastModel = (ForecastWeatherModel) WeatherManager.geti().getCache().getEntity(forecast, false).getWeatherModel();
        // The local server's forecast gives 48 points.
        assertEquals(48, forecastModel.points.size());
        assertFalse(entity.isExpired());

        // the saved row, read back from the database off the main thread
        AtomicReference<WeatherCacheEntity> stored = new AtomicReference<>();
        // The row is written in the background and Room refuses main-thread queries, so each try
        // reads on a new thread until the row is there.
        ModelTestSupport.waitUntil(() -> {
            Thread t = new Thread(() -> stored.set(WeatherDatabaseHolder.geti().getEntity(info.getId(), WeatherRequest.CURRENT, "")));
            t.start();
            t.join();
            return stored.get() != null;
        });
        assertEquals(model.weather.temperature.getValue(), ((CurrentWeatherModel) stored.get().getWeatherModel()).weather.temperature.getValue(), 0);

        // weather of another station than the cached one is stored, though it is no newer
        WeatherRequest station = manager.createWeatherRequest(info.getId(), WeatherRequest.CURRENT);
        // Another station, with ignoreLocalCache set so the cached, still fresh weather does not
        // answer the request.
        station.setStationId("FAOR");
        station.ignoreLocalCache = true;
        ModelTestSupport.run(new WeatherLoadTask(station));
        // The entity fetched earlier is updated in place, so it now names FAOR.
        assertEquals("FAOR", entity.getStationId());
        assertEquals("FAOR", ((CurrentWeatherModel) entity.getWeatherModel()).weather.stationId);

        // offline: fresh weather needs no download, the cached weather stays
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network puts the app offline under Robolectric.
        shadowOf(cm).setActiveNetworkInfo(null);
        WeatherLoadTask offline = new WeatherLoadTask(current);
        ModelTestSupport.run(offline);
        assertTrue(offline.isSuccess());

        // two hours on: current weather (1 h) has expired, the forecast (8 h) has not; a reload fails
        // for want of a connection and the cached weather is still there
        TimeUtils.setOverrideGmt(System.currentTimeMillis() + 2 * 3600 * 1000L);
        assertTrue(entity.isExpired());
        assertFalse(WeatherManager.geti().getCache().getEntity(forecast, false).isExpired());
        // A new task over the same request, now that its entry has expired.
        WeatherLoadTask expired = new WeatherLoadTask(current);
        ModelTestSupport.run(expired);
        assertEquals("noConnection", expired.getError().getId());
        assertNotNull(WeatherManager.geti().getCache().getEntity(current, false).getWeatherModel());
    }

    @Test
    public void forecastWhoseIntervalsAreAllUnknownIsReadWithoutPoints() throws Exception {
        ForecastWeatherModel model = new ForecastWeatherModel();
        // One interval, 12:00 to 13:00, flagged unknown, and nothing else.
        model.readJson(new JSONObject("{\"provider\":{\"id\":\"yrno\"},\"updateTime\":{\"value\":\"2024-06-21T12:00:00Z\"},"
                + "\"intervals\":{\"interval\":[{\"start\":\"2024-06-21T12:00:00Z\",\"unknown\":\"true\","
                + "\"finish\":\"2024-06-21T13:00:00Z\"}],\"finish\":\"2024-06-21T13:00:00Z\"}}"));
        assertEquals(0, model.points.size());
    }

    @Test
    public void weatherStoredWithoutGustsUvIndexOrWaterReadsBackWithout() throws Exception {
        CurrentWeatherModel model = new CurrentWeatherModel();
        // Only update time, temperature and wind speed are given.
        model.readJson(new JSONObject("{\"updateTime\":{\"value\":\"2024-06-21T12:00:00Z\"},\"temperature\":{\"value\":\"10\"},"
                + "\"wind\":{\"speed\":{\"value\":\"3\"}}}"));
        // the text the database keeps, read back
        CurrentWeatherModel stored = (CurrentWeatherModel) EntityTypeConverter.weatherModelFromString(EntityTypeConverter.stringFromWeatherModel(model));
        assertEquals(10, stored.weather.temperature.getValue(), 0);
        // Gusts, UV index and swimming temperature were never given and must still read as not
        // provided after the round trip.
        assertFalse(stored.weather.wind.gustsSpeed.isProvided());
        assertFalse(stored.weather.ultraVioletIndex.isProvided());
        assertFalse(stored.weather.water.swimmingTemperature.isProvided());
    }
}
