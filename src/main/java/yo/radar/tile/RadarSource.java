/*
 * Lists the radar feeds the app can show, each with a numeric provider id, a numeric type, feature
 * flags and a map layer name. TimeMomentPicker switches on these constants to decide how frames
 * are chosen, and TileKey and TileRequest carry one to tell tiles of different feeds apart.
 */
package yo.radar.tile;

public enum RadarSource {

    NWS_RADAR(0, 0, false, false, false, "radar_nws"),

    /**
     * All Foreca constants share provider 1 and the layer name "radar_foreca", so only their type
     * number separates one Foreca feed from another.
     */
    FORECA_PRECIP_FORECAST(1, 1, true, true, true, "radar_foreca"),
    FORECA_PRECIP_FORECAST_15MIN(1, 22, true, true, true, "radar_foreca"),
    FORECA_EU_RADAR(1, 5, true, true, true, "radar_foreca"),
    FORECA_NA_RADAR(1, 10, true, true, true, "radar_foreca"),
    FORECA_JAPAN_RADAR(1, 20, true, true, true, "radar_foreca"),
    FORECA_AUSTRALIA_RADAR(1, 21, true, true, true, "radar_foreca");


    private boolean precipitation;
    private boolean hasForecast;
    private boolean animated;
    private int provider;
    private int type;
    private String layerName;

    /**
     * The argument order is provider, type, precipitation, hasForecast, animated, layerName; the
     * boolean flags are positional, so swapping two of them in a constant silently changes its
     * behaviour.
     */
    RadarSource(int provider, int type, boolean precipitation, boolean hasForecast, boolean animated, String layerName) {
        this.provider = provider;
        this.type = type;
        this.precipitation = precipitation;
        this.hasForecast = hasForecast;
        this.animated = animated;
        this.layerName = layerName;
    }

    public String getLayerName() {
        return layerName;
    }

    public boolean isAnimated() {
        return animated;
    }

    public int getProvider() {
        return provider;
    }

    public int getType() {
        return type;
    }

    public boolean isPrecipitation() {
        return precipitation;
    }
}
