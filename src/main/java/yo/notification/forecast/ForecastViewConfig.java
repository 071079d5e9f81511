/*
 * A data holder with public mutable fields and no logic. Until they are set, the ints are 0, the
 * booleans false and iconSet null, so whoever reads it must fill every field it relies on.
 */
package yo.notification.forecast;

/**
 * Look of the notification forecast: layouts of the container and cells, how many day cells, cell
 * widths in pixels, colors and the weather icon set.
 */
public class ForecastViewConfig {
    public int layoutId;
    public int liveDayCellLayoutId;
    public int dayCellLayoutId;
    public int timeCellLayoutId;
    public boolean showTitle;
    public boolean showTimeCells;
    public boolean highlightEnabled;
    public int highlightColor;
    public int textColor;
    public int secondaryTextColor;
    public int accentColor;
    public int backgroundColor;
    public int cellWidth;
    public int liveCellWidth;
    /**
     * Day cells, today included.
     */
    public int cellCount;
    public String iconSet;
}
