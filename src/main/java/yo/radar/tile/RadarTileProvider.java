/*
 * Serves radar map tiles to the Google Maps tile overlay for one fixed time moment and radar
 * source. Each getTile call builds a TileKey from the requested x, y and zoom, asks the
 * TileRepository for its image bytes, and wraps them in a square Tile. A failed or empty lookup
 * yields null. In debug builds a failure can also be rethrown on the thread of the Handler passed
 * to setHandler.
 */
package yo.radar.tile;

import android.os.Handler;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import yo.radar.tile.repository.TileData;
import yo.radar.tile.repository.TileRepository;
import yo.radar.util.Logger;

public class RadarTileProvider implements TileProvider {

    private final TileRepository source;
    private final RadarSource radarSource;
    private final TimeMoment moment;

    private byte[] imageBytes;
    private Handler handler;

    public RadarTileProvider(TileRepository source, TimeMoment moment, RadarSource radarSource) {
        this.source = source;
        this.moment = moment;
        this.radarSource = radarSource;
    }

    /**
     * Maps calls this for each visible tile, and it blocks until the repository returns. Any
     * Throwable from the repository is caught so a failing fetch never propagates into the Maps
     * tile machinery.
     */
    @Override
    public Tile getTile(final int x, final int y, final int zoom) {

        TileKey key = new TileKey(x, y, zoom, moment, radarSource);

        TileData tileData;

        try {

            tileData = source.getTile(key);

        } catch (Throwable error) {
            Logger.logError("NewRadarTileProvider", "getTile: --ERROR--: %s", error);
            error.printStackTrace();
            // When rs.lib debug logging is on, the error is also handed to reportCrash.
            if (rs.lib.Logger.debugEnabled) {
                reportCrash(error);
            }
            return null;
        }

        if (tileData == null) {
            Logger.logError("NewRadarTileProvider", "getTile: tile data empty for %s", key);
            return null;
        }

        // Return a Google Maps API Tile.
        return new Tile(TileData.TILE_SIZE, TileData.TILE_SIZE, tileData.bytes);
    }

    /**
     * Posts a Runnable that throws a RuntimeException wrapping the original error on the Handler's
     * thread, so the failure escapes the tile thread as a visible crash. With no Handler set,
     * nothing is posted and the error is only logged.
     */
    private void reportCrash(final Throwable error) {
        if(handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    throw new RuntimeException("CRASH from TileProvider.getTile", error);
                }
            });
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void setImageBytes(byte[] imageBytes) {
        this.imageBytes = imageBytes;
    }
}
