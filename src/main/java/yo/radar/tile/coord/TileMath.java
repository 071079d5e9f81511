/*
 * Converts between latitude/longitude and slippy-map tile numbers under the spherical Mercator
 * projection, with tile y growing southward. latLonToTile and the tileXToLon/tileYToLat pair are
 * inverses used by the rest. toTileRange projects the corners of a visible map region to tiles,
 * and findTile scans that range, using boundsOf through tileIfContains, to find the tile holding a
 * point.
 */
package yo.radar.tile.coord;

import android.support.annotation.Nullable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

// Mercator projection

public class TileMath {

    /**
     * Gets tile range for a visible region.
     * Note that according to Mercator projection, min corner has max tile y coordinate and
     * max corner (top-right) has min y coordinate.
     * @param vr visible region
     * @param zoom map zoom
     * @return tile ID range
     */
    public static TileRange toTileRange(VisibleRegion vr, int zoom) {
        // Only the bounding box of the visible region is used, not its four possibly rotated
        // corners.
        LatLngBounds bounds = vr.latLngBounds;
        LatLng latLngNE = bounds.northeast;
        LatLng latLngSW = bounds.southwest;

        TileCoord tileNE = TileMath.latLonToTile(latLngNE.latitude, latLngNE.longitude, zoom);
        TileCoord tileSW = TileMath.latLonToTile(latLngSW.latitude, latLngSW.longitude, zoom);

        // The NE tile becomes min (smallest y, largest x) and the SW tile becomes max (largest y,
        // smallest x).
        return new TileRange(tileNE, tileSW);
    }

    public static class TileBounds {
        public double west;
        public double south;
        public double east;
        public double north;
    }

    public static TileBounds boundsOf(int x, int y, int zoom) {
        TileBounds bounds = new TileBounds();

        // Tile y grows southward, so the tile's top edge (y) is its north boundary
        bounds.north = tileYToLat(y, zoom);
        bounds.south = tileYToLat(y + 1, zoom);
        bounds.west = tileXToLon(x, zoom);
        bounds.east = tileXToLon(x + 1, zoom);

        return bounds;
    }

    static double tileXToLon(int tilex, int zoom) {
        // Linear in longitude; for example, zoom 1 and tilex 1 give 1/2*360-180 = 0 degrees.
        return tilex / Math.pow(2.0, zoom) * 360.0 - 180;
    }

    static double tileYToLat(int tiley, int zoom) {
        // Inverse Mercator for a tile's top edge; tiley 0 gives about 85.0511 degrees, the
        // projection's northern limit.
        double n = Math.PI - (2.0 * Math.PI * tiley) / Math.pow(2.0, zoom);
        return Math.toDegrees(Math.atan(Math.sinh(n)));
    }

    public static TileCoord latLonToTile(double lat, double lon, int zoom) {
        // Number of tiles along each axis at this zoom.
        int n = 1 << zoom;
        // For example, lon 0 at zoom 1 gives floor(0.5*2) = 1.
        int x = (int) Math.floor((lon + 180) / 360 * n);
        int y = (int) Math.floor((1 - (Math.log(Math.tan(Math.toRadians(lat)) + 1 / Math.cos(Math.toRadians(lat))) / Math.PI)) / 2 * n);
        // Points beyond the grid, such as lon 180 or latitudes past about ±85.05, fall outside
        // 0..n-1 and are clamped to the edge tiles.
        if (x < 0) {
            x = 0;
        }
        if (x >= n) {
            x = n - 1;
        }
        if (y < 0) {
            y = 0;
        }
        if (y >= n) {
            y = n - 1;
        }
        return new TileCoord(x, y, zoom);
    }

    @Nullable
    public static TileCoord tileIfContains(LatLng point, int x, int y, int zoom) {
        TileBounds tb = boundsOf(x, y, zoom);
        // LatLngBounds takes its south-west corner first, then its north-east corner.
        LatLngBounds bounds = new LatLngBounds(
            new LatLng(tb.south, tb.west),
            new LatLng(tb.north, tb.east)
        );
        if (bounds.contains(point)) {
            return new TileCoord(x, y, zoom);
        }
        return null;
    }

    @Nullable
    public static TileCoord findTile(LatLng point, VisibleRegion vr, int zoom) {
        TileRange range = TileMath.toTileRange(vr, zoom);
        TileCoord min = range.getMin();
        TileCoord max = range.getMax();
        TileCoord t;
        // x runs west to east (max is the SW tile) and y runs north to south (min is the NE tile);
        // the first tile containing the point wins.
        for (int x = max.x; x <= min.x; x++) {
            for (int y = min.y; y <= max.y; y++) {
                t = TileMath.tileIfContains(point, x, y, zoom);
                if (t != null) {
                    return t;
                }
            }
        }
        return null;
    }

    /**
     * The cast truncates toward zero, so 2.7 becomes 2 and -2.7 becomes -2.
     */
    public static int floatToInt(float f) {
        return (int) f;
    }
}
