/*
 * Exercises location jobs against the local server: a name search followed by an info download, a
 * station-list download, home, selected and recent locations kept across a simulated restart, and
 * a server error reply. Each test starts the library and server through ModelTestSupport and uses
 * its own LocationManager. Tasks run on the main looper until they finish, and the Room database
 * is read on separate threads.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.room.Room;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.App;
import rs.lib.json.JsonDownloadTask;
import rs.lib.json.JsonUtil;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.database.LocationDatabase;
import yo.lib.model.location.database.LocationDatabaseHolder;
import yo.lib.model.location.database.LocationEntity;
import yo.lib.model.location.database.LocationEntityCache;
import yo.lib.model.server.LocationServer;
import yo.lib.model.server.YoServer;

@RunWith(RobolectricTestRunner.class)
public class LocationJobsTest {
    private LocationManager manager;

    @Before
    public void setUp() throws Exception {
        ModelTestSupport.start();
        manager = new LocationManager();
    }

    @Test
    public void searchesPlaceByNameAndGetsItsInfo() throws Exception {
        // The search URL is composed for the text tok in English.
        String url = LocationServer.geti().composeLocationSearchUrl(YoServer.geti().locationServerUrl, "tok", "en", 20, "search");
        JsonDownloadTask search = new JsonDownloadTask(url);
        ModelTestSupport.run(search);
        JSONObject found = search.getJsonArray().getJSONObject(0);
        assertEquals("Tokyo, Japan", found.getString("value"));

        // The geoname_id of that hit is the id the info download asks for.
        LocationInfo info = ModelTestSupport.downloadInfo(manager, found.getString("geoname_id"));
        assertEquals("gn:1850147", info.getId());
        assertEquals("Tokyo", info.getName());
        assertEquals(35.6895, info.getEarthPosition().getLatitude(), 1e-4);
        assertEquals(139.69171, info.getEarthPosition().getLongitude(), 1e-4);
        assertEquals(9f, info.getTimeZone(), 0);
        assertEquals("RJTT", info.getServerInfo().getIcao());

        // Coordinates are formatted with LocationManager.formatEarthCoordinate and sent to the
        // server script's station_list request.
        String stationsUrl = YoServer.geti().getServerScriptUrl() + "?request=station_list&lat=" + LocationManager.formatEarthCoordinate(35.6895) + "&lon=" + LocationManager.formatEarthCoordinate(139.69171);
        JsonDownloadTask stations = new JsonDownloadTask(stationsUrl);
        ModelTestSupport.run(stations);
        JSONArray list = JsonUtil.getJSONArray(stations.getJson(), "station");
        // The test treats the first station in the reply as the nearest one.
        StationInfo nearest = StationInfo.fromJson(list.getJSONObject(0));
        assertEquals("RJTT", nearest.getId());
        assertEquals("Tokyo Haneda", nearest.getName());
    }

    @Test
    public void homeSelectedAndRecentLocationsAreKeptAcrossRestart() throws Exception {
        // Set up before any download, so the cache can save the infos downloaded below.
        LocationDatabaseHolder.init();
        LocationEntityCache.init();
        try {
            LocationEntityCache.geti().observeLocationInfoCollection();
        } catch (IllegalStateException alreadyObserving) {
            // the host's load task of an earlier test in this JVM observes already
        }
        String paris = ModelTestSupport.downloadInfo(manager, "2988507").getId();
        String berlin = ModelTestSupport.downloadInfo(manager, "2950159").getId();
        String prague = ModelTestSupport.downloadInfo(manager, "3067696").getId();
        // Paris becomes the fixed home without being selected, so it does not appear among the
        // recents.
        manager.setFixedHomeId(paris);
        manager.selectLocation(berlin);
        // Berlin is selected first and Prague last, so Prague is the selected location and heads
        // the recents.
        manager.selectLocation(prague);
        JSONObject favorites = new JSONObject();
        manager.writeFavoriteLocationsJson(favorites);
        JSONObject recents = new JSONObject();
        manager.writeRecentLocationsJson(recents);

        // the cache saves in the background; then a new database object over the same file, as
        // after a restart
        AtomicReference<LocationEntity> saved = new AtomicReference<>();
        // Room refuses queries on the main thread, so each try reads the row on a new thread and
        // joins it; the loop waits until the background save has written Prague.
        ModelTestSupport.waitUntil(() -> {
            Thread t = new Thread(() -> saved.set(LocationDatabaseHolder.geti().getDatabase().locationDao().getEntity(prague)));
            t.start();
            t.join();
            return saved.get() != null;
        });
        // A second database object over the same location.db file; allowMainThreadQueries lets the
        // test read it directly.
        LocationDatabase db = Room.databaseBuilder(App.getInstance().getContext(), LocationDatabase.class, "location.db").allowMainThreadQueries().build();
        Map<String, LocationInfo> rows = new HashMap<>();
        for (LocationEntity e : db.locationDao().getAll()) rows.put(e.locationId, e.locationInfo);
        assertEquals("Paris", rows.get(paris).getName());
        assertEquals(52.52437, rows.get(berlin).getEarthPosition().getLatitude(), 1e-4);
        assertEquals(1f, rows.get(prague).getTimeZone(), 0);

        LocationManager restarted = new LocationManager();
        // Going through toString means only what was written to JSON carries over to the restarted
        // manager.
        restarted.readFavoriteLocationsJson(new JSONObject(favorites.toString()));
        restarted.readRecentLocationsJson(new JSONObject(recents.toString()));
        assertEquals(paris, restarted.getFixedHomeId());
        // With a fixed home set, resolveHomeId gives that same id.
        assertEquals(paris, restarted.resolveHomeId());
        assertEquals(prague, restarted.getSelectedId());
        assertEquals(Arrays.asList(prague, berlin), restarted.getRecentLocations());

        // a newer info of a place replaces the kept one, as a city's does when its digest changes;
        // a change to the newer one is saved too (in this test, as the cache lives for the JVM)
        LocationInfo newer = new LocationInfo(LocationInfoCollection.geti().get(prague).getServerInfo());
        newer.setCurrentProviderId("metno");
        LocationInfoCollection.geti().put(newer);
        ModelTestSupport.waitUntil(() -> "metno".equals(savedCurrentProviderId(prague)));
        newer.setCurrentProviderId("foreca");
        // The change is made on the object now in the collection and then applied, and the saved
        // row must follow it.
        newer.apply();
        ModelTestSupport.waitUntil(() -> "foreca".equals(savedCurrentProviderId(prague)));
    }

    /**
     * Reads the row on its own thread, as Room needs off the main thread, and gives null while no
     * row for the id exists yet.
     */
    private static String savedCurrentProviderId(String id) throws InterruptedException {
        AtomicReference<LocationEntity> saved = new AtomicReference<>();
        Thread t = new Thread(() -> saved.set(LocationDatabaseHolder.geti().getDatabase().locationDao().getEntity(id)));
        t.start();
        t.join();
        return saved.get() != null ? saved.get().locationInfo.getCurrentProviderId() : null;
    }

    @Test
    public void serverErrorReplyReachesTheCallerAsError() throws Exception {
        // 999999999 is an id the local server does not know; the task must end with an error and
        // no info rather than throw.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("999999999"), manager);
        ModelTestSupport.run(task);
        assertFalse(task.isSuccess());
        assertNotNull(task.getError());
        assertNull(task.getInfo());

        // The same request made as a raw JSON download: the reply is still JSON and carries the
        // server's error, whose message begins with id=locationNotFound.
        JsonDownloadTask raw = new JsonDownloadTask(YoServer.geti().getServerScriptUrl() + "?request=world&id=999999999");
        ModelTestSupport.run(raw);
        assertNotNull(raw.getError());
        assertTrue(YoServer.findServerSideError(raw.getJson()).getMessage().startsWith("id=locationNotFound"));
    }
}
