/*
 * Starts an asynchronous read of a weather cache row, then stores freshly downloaded JSON for the
 * same request before that read completes. It checks that the read's result and the cache's later
 * answer are the same entity the download produced.
 */
package yo.lib.model;

import static org.junit.Assert.assertSame;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;

@RunWith(RobolectricTestRunner.class)
public class WeatherCacheReadDuringDownloadTest {

    /** A download that ends while the cache row is still read off the main thread keeps its weather. */
    @Test
    public void weatherDownloadedWhileTheRowIsReadStaysCached() throws Exception {
        ModelTestSupport.start();
        LocationManager manager = new LocationManager();
        // A current-weather request for the location whose info was downloaded first.
        WeatherRequest current = manager.createWeatherRequest(ModelTestSupport.downloadInfo(manager, "3369157").getId(), WeatherRequest.CURRENT);
        WeatherCache cache = WeatherManager.geti().getCache();
        AtomicReference<WeatherCacheEntity> read = new AtomicReference<>();
        // The callback stores the entity the read returns, so the test can wait for it.
        cache.asyncRequestEntity(current, read::set);
        cache.putJson(current, new JSONObject("{\"weather\":{\"temperature\":{\"value\":\"10\"}},\"downloadTime\":\"2026-12-17T12:00:00Z\"}"));
        WeatherCacheEntity downloaded = cache.getEntity(current, false);
        // The read completes off the main thread, so the test waits for its callback before
        // comparing.
        ModelTestSupport.waitUntil(() -> read.get() != null);
        // The read that was started before the download must return the downloaded entity, not the
        // older row.
        assertSame(downloaded, read.get());
        assertSame(downloaded, cache.getEntity(current, false));
    }
}
