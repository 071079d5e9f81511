package yo.forecast.timebar;

/**
 * Colours of the forecast time bar.
 */
public class TimeBarStyle {
    /**
     * Day background, rgb without alpha (the clear-sky colour of WeatherColors).
     */
    public static int defaultColor = 0x3c73aa;
}
