/*
 * Describes a batch of tiles by time moment, zoom level and radar source.
 */
package yo.radar.tile;

import java.util.Locale;

/**
 * Defines requested tiles by time & zoom level.
 */
public class TileRequest {

    private TimeMoment time;
    private int zoom;
    private final RadarSource provider;

    public TileRequest(TimeMoment moment, int zoom, RadarSource provider) {
        this.time = moment;
        this.zoom = zoom;
        this.provider = provider;
    }

    /**
     * Prints only the moment and zoom; the radar source does not appear in the output.
     */
    @Override
    public String toString() {
        return String.format(Locale.US, "%s, zoom=%d", time, zoom);
    }

    public TimeMoment getTime() {
        return time;
    }

    public int getZoom() {
        return zoom;
    }

    public RadarSource getProvider() {
        return provider;
    }
}
