/*
 * Stores tile data by tile key; get returns null when nothing is stored.
 */
package yo.radar.tile.repository;

import android.support.annotation.Nullable;

import yo.radar.tile.TileKey;

public interface TileCache {

    void put(TileData tile);

    void remove(TileKey key);

    @Nullable TileData get(TileKey key);
}
