/*
 * Exercises TileOverlayController directly, on a bare FragmentActivity holding a
 * SupportMapFragment whose camera is over Berlin at zoom 6, with the local server started. open
 * configures the radar server URLs, builds the controller for the EU region and api 1 with a
 * listener that records every shown index, and shows the overlays. The helpers compute the visible
 * tile keys for a time moment and wait until each one is cached in a given state and drawn by the
 * single visible overlay with the same byte array. The tests cover loading and caching, switching
 * the time, playback over every index and refused downloads after a server restart.
 */
package yo.radar.tile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v4.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import localserver.LocalServer;
import rs.lib.RsTestSupport;
import yo.host.HostTestSupport;
import yo.radar.tile.coord.MapUrls;
import yo.radar.tile.coord.TileMath;
import yo.radar.tile.coord.TileRange;
import yo.radar.tile.repository.TileCacheImpl;
import yo.radar.tile.repository.TileData;

/**
 * The radar's tile overlays (what RadarFragment.setupMap builds) on the maps stand-in, against the local
 * radar server: the European radar layer over Berlin at zoom 6.
 */
@RunWith(RobolectricTestRunner.class)
public class TileOverlayControllerTest {
    /**
     * Used for the camera and for every tile key and drawn-tile lookup, so all of them refer to
     * the same zoom level.
     */
    private static final int ZOOM = 6;
    private FragmentActivity activity;
    private GoogleMap map;
    private TileOverlayController controller;
    /**
     * Filled by onTileUpdate in call order, duplicates included; playback only checks that every
     * index appears at least once.
     */
    private final List<Integer> shownIndexes = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        RsTestSupport.initApp();
        HostTestSupport.startLocalServer();
        // The cache is cleared first, so tiles left by an earlier test cannot satisfy the waits.
        TileCacheImpl.getInstance().clearAll();
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        final SupportMapFragment fragment = new SupportMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        fragment.getMapAsync(m -> map = m);
        // The camera moves only after the map exists and the fragment's view has a nonzero width.
        RsTestSupport.waitFor(() -> map != null && fragment.getView().getWidth() > 0);
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition.Builder().target(new LatLng(52.52, 13.40)).zoom(ZOOM).build()));
    }

    private void open() {
        // The URLs are set on the shared config before the controller is created.
        RadarServerConfig.getInstance().setUrls("http://radar.appserver.example/", "user", "legend");
        controller = new TileOverlayController(activity, map, new TileOverlayListener() {
            @Override
            public void onTileUpdate(TimeMoment moment, int count, int index) {
                shownIndexes.add(index);
            }

            @Override
            public void onChanged() {
            }
        }, MapUrls.RadarRegion.EU, 1);
        controller.showOverlays();
    }

    private List<TileKey> visibleKeys(TimeMoment moment) {
        TileRange range = TileMath.toTileRange(map.getProjection().getVisibleRegion(), ZOOM);
        List<TileKey> keys = new ArrayList<>();
        // x runs from range.getMax().x up to range.getMin().x, so the range's max holds the lower
        // x, while y runs from min to max; for example, a max.x of 33 and a min.x of 35 give x =
        // 33, 34, 35. Each key pairs a tile with the moment and the EU radar source.
        for (int x = range.getMax().x; x <= range.getMin().x; x++) {
            for (int y = range.getMin().y; y <= range.getMax().y; y++) {
                keys.add(new TileKey(x, y, ZOOM, moment, RadarSource.FORECA_EU_RADAR));
            }
        }
        return keys;
    }

    private TileOverlay shownOverlay() {
        TileOverlay shown = null;
        for (TileOverlay overlay : map.getTileOverlays()) {
            if (overlay.isVisible()) {
                // Fails the test if more than one overlay is visible at once; returns null when
                // none is.
                assertTrue("one overlay shown", shown == null);
                shown = overlay;
            }
        }
        return shown;
    }

    /** Waits until every visible tile of the moment is in the cache in the state and drawn by the shown overlay. */
    private void waitForDrawnTiles(final TimeMoment moment, final int state) throws InterruptedException {
        // Each poll recomputes the keys from the current projection. A key fails the check if its
        // cache entry is missing or in another state, if it is not drawn, or if it is drawn with a
        // byte array other than the cached one, compared by reference.
        RsTestSupport.waitFor(() -> {
            TileOverlay shown = shownOverlay();
            for (TileKey key : visibleKeys(moment)) {
                TileData data = TileCacheImpl.getInstance().get(key);
                Tile tile = shown == null ? null : shown.getDrawnTile(key.getX(), key.getY(), ZOOM);
                if (data == null || data.state != state || tile == null || tile.data != data.bytes) return false;
            }
            return true;
        });
    }

    private TimeMoment nowMoment() {
        // The first moment flagged isNow, or null before the timeline has loaded.
        for (TimeMoment m : controller.getTimeMoments()) if (m.isNow) return m;
        return null;
    }

    @Test
    public void tilesOfTheVisibleRegionAndTimeAreLoadedCachedAndLaidOverTheMap() throws Exception {
        open();
        // More than one moment is awaited, so the timeline has loaded and a now moment can be
        // found.
        RsTestSupport.waitFor(() -> controller.getTimeMoments().size() > 1);
        TimeMoment now = nowMoment();
        assertNotNull(now);
        waitForDrawnTiles(now, 2);
        List<TileKey> keys = visibleKeys(now);
        // At least two keys, so more than one tile is covered.
        assertTrue(keys.size() >= 2);
        byte[] png = TileCacheImpl.getInstance().get(keys.get(0)).bytes;
        // The first four bytes are compared with the start of the PNG signature: 0x89 followed by
        // P, N and G.
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, java.util.Arrays.copyOf(png, 4));
    }

    @Test
    public void movingTheTimelineShowsTheTilesOfTheChosenTime() throws Exception {
        open();
        RsTestSupport.waitFor(() -> controller.getTimeMoments().size() > 1);
        TimeMoment now = nowMoment();
        waitForDrawnTiles(now, 2);
        TimeMoment first = controller.getTimeMoments().get(0);
        // Index 0 is the earliest listed moment, and showing it must get its own tiles drawn.
        controller.showOverlayForTimeMoment(first);
        waitForDrawnTiles(first, 2);
        boolean differs = false;
        // Tiles are compared pairwise by position, since both key lists are built from the same
        // range in the same order; a single differing pair is enough.
        for (int i = 0; i < visibleKeys(now).size(); i++) {
            byte[] a = TileCacheImpl.getInstance().get(visibleKeys(now).get(i)).bytes;
            byte[] b = TileCacheImpl.getInstance().get(visibleKeys(first).get(i)).bytes;
            differs |= !java.util.Arrays.equals(a, b);
        }
        assertTrue("the tiles of another time differ", differs);
    }

    @Test
    public void playbackStepsThroughTheTimes() throws Exception {
        open();
        RsTestSupport.waitFor(() -> controller.getTimeMoments().size() > 1);
        // as on the screen, where the play button comes once the shown time is loaded
        waitForDrawnTiles(nowMoment(), 2);
        // count is read just before playback starts, and the loop waits until every index from 0
        // to count−1 has been reported.
        int count = controller.getTimeMoments().size();
        controller.play();
        assertTrue(controller.isPlaying());
        long end = System.currentTimeMillis() + 20000;
        // Each pass advances the main looper by 350 ms and sleeps 20 ms; after 20 s the loop stops
        // and the assertion below lists the indexes seen.
        while (!shownIndexes.containsAll(indexes(count)) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            Thread.sleep(20);
        }
        assertTrue("all times shown: " + shownIndexes, shownIndexes.containsAll(indexes(count)));
        // stop must clear isPlaying right away, with no looper run in between.
        controller.stop();
        assertFalse(controller.isPlaying());
    }

    /**
     * Builds the list 0 to count−1; for example, a count of 3 gives [0, 1, 2].
     */
    private static List<Integer> indexes(int count) {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < count; i++) list.add(i);
        return list;
    }

    @Test
    public void aRefusedTileDownloadShowsTheErrorTile() throws Exception {
        open();
        RsTestSupport.waitFor(() -> controller.getTimeMoments().size() > 1);
        waitForDrawnTiles(nowMoment(), 2);
        // a restarted server no longer knows the radar's token: its tile requests are refused (401)
        String url = LocalServer.getUrl();
        LocalServer.stop();
        // The port is the text after the last colon of the server URL, so the server restarts on
        // the same port the tile requests go to.
        LocalServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        TimeMoment first = controller.getTimeMoments().get(0);
        controller.showOverlayForTimeMoment(first);
        // The first moment's tiles are now awaited in state 3 rather than 2, still drawn by the
        // shown overlay.
        waitForDrawnTiles(first, 3);
    }
}
