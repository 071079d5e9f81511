/*
 * String constants for the weather categories (precipitation kind, mist, cloud cover, intensity),
 * a few numeric defaults, and a ranking of precipitation kinds for picking the stronger of two.
 */
package yo.lib.model.weather.cwf;

public class Cwf {
    public final static String PRECIP_NO = "no";
    public final static String PRECIP_SNOW = "snow";
    public final static String PRECIP_RAIN = "rain";
    public final static String PRECIP_HAIL = "hail";

    public final static String MIST_FOG = "fog";
    public final static String MIST_HAZE = "haze";
    public final static String MIST_DUST = "dust";
    public final static String MIST_SMOKE = "smoke";

    public final static String CLOUDS_CLEAR = "clear";
    public final static String CLOUDS_FAIR = "fair";
    public final static String CLOUDS_PARTLY_CLOUDY = "partlyCloudy";
    public final static String CLOUDS_MOSTLY_CLOUDY = "mostlyCloudy";
    public final static String CLOUDS_OVERCAST = "overcast";


    public final static String NO_TRANSLATE = "no_translate";

    public static final int VISIBILITY_UNLIMITED_DISTANCE = 50000;
    public static final String VISIBILITY_UNLIMITED = "unlimited";
    public static final String INTENSITY_REGULAR = "regular";
    public static final String INTENSITY_LIGHT = "light";
    public static final String INTENSITY_UNKNOWN = "unknown";
    public static final int DEFAULT_OVERCAST_VISIBILITY_M = 8000;
    public static final int DEFAULT_MOSTLY_CLOUDY_VISIBILITY_M = 4500;
    public static final String SOURCE_PWS = "pws";
    public static final String INTENSITY_HEAVY = "heavy";

    /**
     * Ranks precipitation as no = 1, snow = 2, rain = 3, so a larger number wins when two kinds
     * are compared. Any other string, including the hail constant, falls to the default and ranks
     * 1, the same as no precipitation. A null argument throws NullPointerException, because Java's
     * switch on a String dereferences it.
     */
    public static int getPrecipPriority(String precip) {
        int prio;
        switch (precip) {
            case Cwf.PRECIP_NO:
                prio = 1;
                break;
            case Cwf.PRECIP_SNOW:
                prio = 2;
                break;
            case Cwf.PRECIP_RAIN:
                prio = 3;
                break;
            default:
                prio = 1;
                break;
        }
        return prio;
    }
}
