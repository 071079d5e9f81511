/*
 * Builds the GetMap image URL for one radar map tile, choosing the server by the region last given
 * to setRegion. tileExtent turns a tile column, row and zoom into Web Mercator metre bounds, and
 * buildUrl formats them as a bounding box along with the tile size and time. setRegion must run
 * before buildUrl for any region other than UNITED_STATES, because only setRegion creates the date
 * formatter that the non-US branch uses. RadarRegion maps each region to a short code that
 * fromCode looks up.
 */
package yo.radar.tile.coord;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import yo.radar.util.AppConfig;

public class MapUrls {

    /**
     * Half-width of the Web Mercator square in metres (min, max), used for both axes because the
     * projection is square.
     */
    private static final double[] extent = new double[] { -20037508.34789244, 20037508.34789244};
    /**
     * Default region; buildUrl uses the nowcoast branch until setRegion picks another region.
     */
    private static RadarRegion region = RadarRegion.UNITED_STATES;
    /**
     * Stays null until setRegion is called with a region other than UNITED_STATES.
     */
    private static SimpleDateFormat dateFormat;

    /**
     * Web Mercator extent of a tile: minX, maxX, minY, maxY.
     */
    protected static float[] tileExtent(int x, int y, int zoom) {

        // Tile side in metres is the full width split into 2^zoom tiles. For example, zoom 1, x 0,
        // y 0 gives a side of 20037508.34, so minX is -20037508.34, maxX is 0, minY is 0 and maxY
        // is 20037508.34.
        float tileSize = (float) (extent[1] * 2 / Math.pow(2, zoom));
        float[] tileExtent = new float[4];
        tileExtent[0] = (float) (extent[0] + x * tileSize);
        tileExtent[1] = (float) (extent[0] + ((x + 1) * tileSize));
        // Tile rows count down from the north edge, so the y bounds are subtracted from the max
        // extent.
        tileExtent[2] = (float) (extent[1] - ((y + 1) * tileSize));
        tileExtent[3] = (float) (extent[1] - (y * tileSize));
        return tileExtent;
    }

    public static String buildUrl(int column, int row, int zoom, long timeStart, long timeEnd) {
        String url;
        // calculate the extent of the tile by its zoom level and grid position
        float[] b = tileExtent(column, row, zoom);
        // The bbox order is minX,minY,maxX,maxY, taken from array slots 0, 2, 1 and 3.
        String bbox = Float.toString(b[0]) + ',' + Float.toString(b[2]) + ',' + Float.toString(b[1]) + ',' + Float.toString(b[3]);

        // Every region except UNITED_STATES, including OTHER, EU, JAPAN and AUSTRALIA, falls
        // through to the Canadian WMS request.
        switch(region) {
            case CANADA:
            default:
                // dateFormat is set by setRegion for every region other than UNITED_STATES.
                String dateStr = dateFormat.format(new Date(timeStart));
                url = "http://geo.weather.gc.ca/geomet/?" +
                        "service=WMS" +
                        "&LAYERS=GDPS.ETA_RT" +
                        "&FORMAT=image%2Fpng" +
                        "&SRS=EPSG%3A900913" +
                        "&TRANSPARENT=TRUE" +
                        "&SERVICE=WMS" +
                        "&VERSION=1.1.1" +
                        "&REQUEST=GetMap" +
                        "&STYLES=" +
                        "&BBOX=" + bbox +
                        "&WIDTH=" + Integer.toString(AppConfig.TILE_SIZE) +
                        "&HEIGHT=" + Integer.toString(AppConfig.TILE_SIZE) +
                        "&TIME=" +
                            dateStr.replace(":", "%3A")
                ;
                break;
            case UNITED_STATES:
                // The ArcGIS export takes its time as a start,end pair in epoch milliseconds,
                // separated by an encoded comma.
                url = "http://nowcoast.noaa.gov/arcgis/rest/services/nowcoast/radar_meteo_imagery_nexrad_time/MapServer/export?" +
                        "dpi=" + Integer.toString(AppConfig.DPI) +
                        "&transparent=true" +
                        "&format=png32" +
                        "&bbox=" + bbox +
                        "&bboxSR=102100" +
                        "&imageSR=102100" +
                        "&size=" +
                            Integer.toString(AppConfig.TILE_SIZE) +
                            "%2C" +
                            Integer.toString(AppConfig.TILE_SIZE) +
                        "&layers=show%3A3" +
                        "&f=image" +
                        "&time=" +
                            timeStart +
                            "%2C" +
                            timeEnd
                ;
                break;
        }
        return url;
    }

    public static void setRegion(RadarRegion region) {
        MapUrls.region = region;
        // For UNITED_STATES the previous formatter, if any, is left in place, since the nowcoast
        // URL does not use it.
        if (region != RadarRegion.UNITED_STATES) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'", new Locale("en"));
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        }
    }

    public enum RadarRegion {
        CANADA ("canada"),
        UNITED_STATES ("usa"),
        OTHER ("other"),
        EU ("eu"),
        JAPAN ("jp"),
        AUSTRALIA ("au");

        private String code;


        RadarRegion(String code) {
            this.code = code;
        }

        /**
         * Matches codes case-insensitively, so "USA" finds UNITED_STATES; it returns null for an
         * unknown or null code.
         */
        public static RadarRegion fromCode(String code) {
            for (RadarRegion region : RadarRegion.values()) {
                if (region.code.equalsIgnoreCase(code)) {
                    return region;
                }
            }
            return null;
        }


        public String getCode() {
            return code;
        }
    }
}
