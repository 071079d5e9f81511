/*
 * Holds the radar server's base, tile and legend URLs in one lazily created shared instance,
 * reached through getInstance. Every getter returns null until setUrls has been called, so setUrls
 * must run before any getter is used.
 */
package yo.radar.tile;

/**
 * Stores various RadarServer URLs.
 */
public class RadarServerConfig {

    private static RadarServerConfig instance;
    private String baseUrl;
    private String tileUrl;
    private String legendUrl;

    /**
     * Creates the single instance on the first call and returns that same object on every later
     * call.
     */
    public static RadarServerConfig getInstance() {
        if(instance == null)
            instance = new RadarServerConfig();
        return instance;
    }


    private RadarServerConfig() {

    }

    public void setUrls(String baseUrl, String tileUrl, String legendUrl) {
        this.baseUrl = baseUrl;
        this.tileUrl = tileUrl;
        this.legendUrl = legendUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getTileUrl() {
        return tileUrl;
    }

    public String getLegendUrl() {
        return legendUrl;
    }
}
