/*
 * Plain options holder with no behaviour. cellVisible starts true and backgroundAlpha starts at 1.
 * backgroundColor and textColor are Integer, so they can be null.
 */
package yo.forecast.timebar;

/**
 * What ForecastTimeBarView draws and how.
 */
public class TimeBarSettings {
    public String iconSet;
    public int cellLayoutId;
    public int cellCount;
    public boolean cellVisible = true;
    public Integer backgroundColor;
    public float backgroundAlpha = 1;
    public boolean drawCellBackground;
    public boolean roundedBottomCorners;
    public Integer textColor;
    public int currentTimeColor;
    public boolean sampleMode;
}
