/*
 * Immutable-by-convention tile address (x, y, zoom) with value equality, so it can be used as a
 * map or set key.
 */
package yo.radar.tile.coord;

import java.util.Locale;

public class TileCoord {
    public int zoom;
    public int x;
    public int y;

    public TileCoord(int x, int y, int zoom) {
        this.x = x;
        this.y = y;
        this.zoom = zoom;
    }

    public int getX() {
        return x;
    }
    public int getY() {
        return y;
    }
    public int getZoom() {
        return zoom;
    }

    /**
     * Sums the three fields, so equal coordinates always hash alike, while different ones such as
     * (1,2,3) and (3,2,1) can share a hash (6).
     */
    public int hashCode() {
        return x + y + zoom;
    }

    /**
     * Equal only when x, y and zoom all match.
     */
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other instanceof TileCoord) {
            TileCoord otherCoord = (TileCoord) other;
            return x == otherCoord.getX() && y == otherCoord.getY() && zoom == otherCoord.getZoom();
        }
        return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "x=%d, y=%d, zoom=%d", getX(), getY(), zoom);
    }
}
