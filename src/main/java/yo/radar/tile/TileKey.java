/*
 * Identifies a map tile by its x/y/zoom coordinates, time moment and radar source, for use as a
 * lookup key. RadarTileProvider builds one for each tile request before asking the repository for
 * it.
 */
package yo.radar.tile;

import java.util.Locale;

import yo.radar.tile.coord.TileCoord;

/**
 * Defines unique identifier for a tile.
 */
public class TileKey {

    private TimeMoment moment;
    private TileCoord coords;
    private RadarSource provider;

    public TileKey(int x, int y, int zoom, TimeMoment moment, RadarSource provider) {
        this(new TileCoord(x, y, zoom), moment, provider);
    }

    public TileKey(TileCoord coords, TimeMoment moment, RadarSource provider) {
        this.moment = moment;
        this.coords = coords;
        this.provider = provider;
    }

    public TimeMoment getMoment() {
        return moment;
    }

    public int getX() {
        return coords.getX();
    }

    public int getY() {
        return coords.getY();
    }

    public TileCoord getCoords() {
        return coords;
    }

    /**
     * Uses only the coordinates. Keys that are equal always share coordinates, so this stays
     * consistent with equals.
     */
    @Override
    public int hashCode() {
        return coords.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj)
            return true;

        else if(obj instanceof TileKey) {
            TileKey key = (TileKey) obj;
            return coords.equals(key.getCoords()) && moment.equals(key.getMoment());
        }
        else
            return false;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "%s, period=%s", coords, getMoment().getTimeString());
    }

    public int getZoom() {
        return coords.getZoom();
    }

    public RadarSource getProvider() {
        return provider;
    }
}
