package yo.radar.tile.repository;

import yo.radar.tile.TileKey;

/**
 * Tile image bytes and their load state.
 */
public class TileData {
    /**
     * Pixel width and height of a tile; ZoomTileGenerator scales its output to this size.
     */
    public static int TILE_SIZE = 256;

    public TileKey tile;

    // Holds tile image bytes.
    public byte[] bytes;

    public long timestamp;

    // 1 = loading, 2 = ready, 3 = error
    public int state = 0;

    /**
     * Bytes passed here are taken as a ready tile (state 2).
     */
    public TileData(TileKey tile, byte[] bytes) {
        this(tile, 2, bytes);
    }

    public TileData(TileKey tile, int state, byte[] bytes) {
        this.tile = tile;
        this.bytes = bytes;
        this.state = state;
    }

    @Override
    public String toString() {
        return String.format("param=%s,state=%d,size=%d", tile, state, bytes.length);
    }
}
