/*
 * Shared setup for the model tests. start must run first in each test; it initialises the library,
 * the weather database, the local server setting and the location server, in that order. After
 * that, run and waitUntil drive tasks by idling Robolectric's main looper, and downloadInfo and
 * place give a location's info and the local server's data for an id.
 */
package yo.lib.model;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import localserver.AppServerSetting;
import localserver.LocalServer;
import rs.lib.RsTestSupport;
import rs.lib.task.BaseTask;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.server.LocationServer;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

/**
 * Starts the app's library and the local server on 127.0.0.1, as the host does on its load path,
 * and runs tasks to their end.
 */
final class ModelTestSupport {

    /**
     * Returns the URL that AppServerSetting.apply gives back; the location server reports the
     * client id test.
     */
    static String start() throws Exception {
        RsTestSupport.initApp();
        WeatherDatabaseHolder.init(RuntimeEnvironment.getApplication());
        String url = AppServerSetting.apply();
        LocationServer.init(RuntimeEnvironment.getApplication(), new LocationServer.ParamsProvider() {
            @Override
            public String getClientId() {
                return "test";
            }
        });
        return url;
    }

    /**
     * Starts the task and runs the main looper, where the download threads report back, until the
     * task has finished.
     */
    static void run(BaseTask task) throws InterruptedException {
        task.start();
        waitUntil(() -> task.isFinished());
    }

    static void waitUntil(Condition condition) throws InterruptedException {
        // Polls every 5 ms for up to 20 seconds, idling the main looper on each pass so callbacks
        // posted there run; past the deadline the assertion fails with timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            assertTrue("timeout", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /**
     * holds may throw InterruptedException so that conditions can start and join threads, as the
     * database reads do.
     */
    interface Condition {
        boolean holds() throws InterruptedException;
    }

    /**
     * Returns null when the download fails, since getInfo is null then.
     */
    static LocationInfo downloadInfo(LocationManager manager, String id) throws InterruptedException {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
        run(task);
        return task.getInfo();
    }

    static LocalServer.Place place(String id) {
        // A linear search of the server's places; null when none has the id.
        for (LocalServer.Place p : LocalServer.getPlaces()) if (p.id.equals(id)) return p;
        return null;
    }
}
