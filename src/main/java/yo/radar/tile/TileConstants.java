/*
 * Holds the tile refresh interval.
 */
package yo.radar.tile;

import java.util.concurrent.TimeUnit;

public interface TileConstants {

    /**
     * Ten minutes, which is 600000 ms.
     */
    long REFRESH_INTERVAL_MS = TimeUnit.MINUTES.toMillis(10);

}
