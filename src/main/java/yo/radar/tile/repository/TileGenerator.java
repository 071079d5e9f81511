/*
 * Builds a tile from a lower-zoom tile and finds that tile's key.
 */
package yo.radar.tile.repository;

import yo.radar.tile.TileKey;

public interface TileGenerator {

    TileData generate(TileKey parentCoords, TileData data);

    TileKey getParentCoordinates(TileKey child, int zoom);
}
