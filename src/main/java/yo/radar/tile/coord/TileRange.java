/*
 * Pairs two corner tiles; toTileRange passes the north-east tile as min and the south-west tile as
 * max.
 */
package yo.radar.tile.coord;

public class TileRange {
    private TileCoord min;
    private TileCoord max;

    public TileRange(TileCoord min, TileCoord max) {
        this.min = min;
        this.max = max;
    }

    public TileCoord getMin() {
        return min;
    }
    public TileCoord getMax() {
        return max;
    }
}
