package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import yo.app.R;
import yo.host.HostTestSupport;
import yo.host.build.HostConfig;
import yo.radar.tile.coord.MapUrls;
import yo.radar.tile.repository.TileCacheImpl;

/**
 * The radar screen as the main screen's menu opens it (the intent of MainFragment.openRadar), on the
 * maps stand-in and the local radar and weather servers: London, European radar.
 */
public class RadarActivityTest extends HostTestSupport {
    private static final LatLng LONDON = new LatLng(51.50853, -0.12574);
    private RadarActivity activity;
    private GoogleMap map;

    @After
    public void lock() {
        HostConfig.edition = HostConfig.Edition.FREE;
    }

    private void open() throws Exception {
        writeOptions(new JSONObject());
        load();
        Intent intent = new Intent(host, RadarActivity.class)
                .putExtra("extra_lat", LONDON.latitude)
                .putExtra("extra_long", LONDON.longitude)
                .putExtra("extra_loc_cat", MapUrls.RadarRegion.EU.getCode())
                .putExtra("extra_api", 1)
                .putExtra("extra_base_url", host.getSettings().getRemoteString("foreca_radar_base_url"))
                .putExtra("extra_network_id", "")
                .putExtra("extra_content_provider_id", "")
                .putExtra("extra_resolved_location_id", "gn:2643743");
        activity = Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
        SupportMapFragment mapFragment = (SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map);
        mapFragment.getMapAsync(m -> map = m);
        // the bottom section comes in once the tiles' times and the location's weather are loaded
        waitUntil(() -> map != null && activity.findViewById(R.id.bottom_section).getVisibility() == View.VISIBLE);
    }

    private TileOverlay shownOverlay() {
        for (TileOverlay overlay : map.getTileOverlays()) if (overlay.isVisible()) return overlay;
        return null;
    }

    @Test
    public void opensAtTheLocationWithItsMarkerAndTheLegend() throws Exception {
        open();
        assertEquals(LONDON, map.getCameraPosition().target);
        assertEquals(1, map.getMarkers().size());
        assertEquals(LONDON, map.getMarkers().get(0).getPosition());
        View legend = activity.findViewById(R.id.control_bar_legend);
        assertEquals(View.VISIBLE, legend.getVisibility());
        assertEquals("Rain", ((TextView) legend.findViewById(R.id.left_legend_title)).getText().toString());
        assertEquals("Snow", ((TextView) legend.findViewById(R.id.right_legend_title)).getText().toString());
    }

    @Test
    public void theWeatherCellsBarShowsTheForecast() throws Exception {
        open();
        ViewGroup cells = activity.findViewById(R.id.icons);
        assertTrue(cells.getChildCount() > 0);
        for (int i = 0; i < cells.getChildCount(); i++) {
            assertNotNull("cell " + i, ((ImageView) cells.getChildAt(i)).getDrawable());
        }
    }

    @Test
    public void aLockedRadarOffersTheUpgradeInsteadOfPlayback() throws Exception {
        open();
        TextView buy = activity.findViewById(R.id.buy_button);
        assertEquals(View.VISIBLE, buy.getVisibility());
        assertEquals("Get Full Version", buy.getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.top_button).getVisibility());
    }

    @Test
    public void anUnlockedRadarPlaysFromItsPlayButton() throws Exception {
        HostConfig.edition = HostConfig.Edition.UNLIMITED;
        open();
        assertEquals(View.GONE, activity.findViewById(R.id.buy_button).getVisibility());
        View play = activity.findViewById(R.id.top_button);
        assertEquals(View.VISIBLE, play.getVisibility());
        final TileOverlay before = shownOverlay();
        assertNotNull(before);
        // as a user would, play once the shown time's tiles are downloaded: every drawn tile is a ready one of the cache
        waitUntil(() -> {
            final Set<byte[]> ready = Collections.newSetFromMap(new IdentityHashMap<>());
            TileCacheImpl.getInstance().removeMatching(data -> {
                if (data.state == 2) ready.add(data.bytes);
                return false;
            });
            for (Tile t : before.getDrawnTiles().values()) if (!ready.contains(t.data)) return false;
            return !before.getDrawnTiles().isEmpty();
        });
        play.performClick();
        long end = System.currentTimeMillis() + 20000;
        while (shownOverlay() == before && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
            Thread.sleep(20);
        }
        assertNotSame(before, shownOverlay());
    }
}
