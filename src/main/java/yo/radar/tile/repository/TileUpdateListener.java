/*
 * Told when a tile is ready and when one must be downloaded.
 */
package yo.radar.tile.repository;

import yo.radar.tile.TileKey;

public interface TileUpdateListener {

    void onTileReady(TileData tile);

    void onTileMissing(TileKey tile);

}
