/*
 * Helpers for radar screen tests built on the host test base. radarIntent loads the app, downloads
 * the chosen place's info from the local server, makes that place the home and builds the
 * RadarActivity intent with its coordinates, region code, api and ids. start builds the activity
 * from that intent and waits for the map callback, and open also waits for the bottom section.
 * These calls fill home, activity and map in that order, and subclasses read those fields in their
 * assertions. shownOverlay and playUntil let tests see which tile overlay is visible while
 * playback advances.
 */
package yo.radar;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.TileOverlay;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.time.Duration;

import localserver.LocalServer;
import yo.app.R;
import yo.host.HostTestSupport;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.radar.tile.coord.MapUrls;

/**
 * Opens the radar screen as the main screen's menu does (the intent of MainFragment.openRadar) for the
 * home location (London unless a test names another place), on the maps stand-in and the local radar and weather servers.
 */
public abstract class RadarTestSupport extends HostTestSupport {
    protected LocalServer.Place home;
    protected RadarActivity activity;
    protected GoogleMap map;

    protected void open() throws Exception {
        open(radarIntent());
    }

    protected void open(Intent intent) {
        start(intent);
        // the bottom section comes in once the tiles' times and the location's weather are loaded
        waitUntil(() -> activity.findViewById(R.id.bottom_section).getVisibility() == View.VISIBLE);
    }

    /** Loads the app with London as its home location and gives the intent MainFragment.openRadar builds for it. */
    protected Intent radarIntent() throws Exception {
        writeOptions(new JSONObject());
        load();
        // The three-argument form reuses the host loaded just above.
        return radarIntent("2643743", MapUrls.RadarRegion.EU, 1);
    }

    /** The intent MainFragment.openRadar builds with the place (a geoname id of the local server) as home, in its radar region and api. */
    protected Intent radarIntent(String placeId, MapUrls.RadarRegion region, int api) throws Exception {
        // Precondition: the id must be one of the local server's places, since place returns null
        // otherwise and home.id would then fail.
        home = place(placeId);
        LocationManager manager = host.getModel().getLocationManager();
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(home.id), manager);
        task.start();
        waitUntil(task::isFinished);
        // The download has to finish first, because selectHomeLocation takes task.getInfo().
        manager.selectHomeLocation(task.getInfo());
        manager.apply();
        // The network and content provider ids are empty strings, and the resolved location id is
        // read only after apply.
        return new Intent(host, RadarActivity.class)
                .putExtra("extra_lat", home.lat)
                .putExtra("extra_long", home.lon)
                .putExtra("extra_loc_cat", region.getCode())
                .putExtra("extra_api", api)
                .putExtra("extra_base_url", host.getSettings().getRemoteString("foreca_radar_base_url"))
                .putExtra("extra_network_id", "")
                .putExtra("extra_content_provider_id", "")
                .putExtra("extra_resolved_location_id", manager.resolveHomeId());
    }

    protected void start(Intent intent) {
        activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        // The map arrives through a callback, so start waits until the callback has stored it.
        mapFragment.getMapAsync(m -> map = m);
        waitUntil(() -> map != null);
    }

    private static LocalServer.Place place(String id) {
        for (LocalServer.Place p : LocalServer.getPlaces()) if (p.id.equals(id)) return p;
        return null;
    }

    protected TileOverlay shownOverlay() {
        // Returns the first visible overlay, or null when none is visible; it does not check that
        // only one is visible.
        for (TileOverlay overlay : map.getTileOverlays()) if (overlay.isVisible()) return overlay;
        return null;
    }

    /** Runs the main looper in the 350 ms steps of playback while the condition does not hold (at most 20 s). */
    protected static void playUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        // Unlike the other waits, this loop does not fail on timeout: after 20 s it just returns
        // and leaves the verdict to the caller's assertion.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Each step advances the main looper by 350 ms, one playback step, then sleeps 20 ms
            // of real time so background work can progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            Thread.sleep(20);
        }
    }
}
