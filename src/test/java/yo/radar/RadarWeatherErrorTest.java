/*
 * Makes the weather server unreachable after the intent is built, then starts the radar and waits
 * until the shown overlay draws only ready tiles from the cache. The loading bar must then be
 * removed from the layout while the bottom section stays gone.
 */
package yo.radar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Intent;
import android.view.View;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileOverlay;

import org.junit.Test;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

import yo.app.R;
import yo.lib.model.server.YoServer;
import yo.radar.tile.repository.TileCacheImpl;

public class RadarWeatherErrorTest extends RadarTestSupport {
    @Test
    public void theLoadingBarGoesOnceTheTilesAreInWhenTheWeatherCannotBeLoaded() throws Exception {
        Intent intent = radarIntent();
        // the weather server can't be reached (the radar's tile server can)
        YoServer.geti().setServerUrl("http://127.0.0.1:9");
        start(intent);
        // the shown time's tiles are downloaded and drawn
        waitUntil(() -> {
            TileOverlay shown = shownOverlay();
            // With no shown overlay or no drawn tile yet, the wait goes on.
            if (shown == null || shown.getDrawnTiles().isEmpty()) return false;
            final Set<byte[]> ready = Collections.newSetFromMap(new IdentityHashMap<>());
            TileCacheImpl.getInstance().removeMatching(data -> {
                if (data.state == 2) ready.add(data.bytes);
                return false;
            });
            for (Tile t : shown.getDrawnTiles().values()) if (!ready.contains(t.data)) return false;
            return true;
        });
        // the loading bar goes; the weather cells bar does not come
        waitUntil(() -> activity.findViewById(R.id.progress_bar) == null);
        assertNull(activity.findViewById(R.id.progress_bar));
        assertEquals(View.GONE, activity.findViewById(R.id.bottom_section).getVisibility());
    }
}
