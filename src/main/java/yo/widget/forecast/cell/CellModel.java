package yo.widget.forecast.cell;

import yo.widget.WidgetConfig;
import yo.widget.WidgetInfo;

/**
 * Per-widget styling values; field names do not match their sources, for example tempHigh and
 * feelsLike both hold the text color.
 */
public class CellModel {
	public int weatherType;
	public float temperature;
	public int tempHigh;
	public int tempLow;
	public int feelsLike;
	public String iconName;
	public boolean isDay;
	public boolean valid;
	public boolean isRainy;
	public boolean hasWind;
	public boolean hasAlert;
	public int unitsType;

	public static CellModel fromLocationAndWeather(WidgetConfig config, WidgetInfo widgetInfo) {
		CellModel result = new CellModel();
		result.weatherType = config.theme;
		// The background alpha is stored in the temperature field.
		result.temperature = config.getBackgroundAlpha();
		result.tempHigh = config.textColor;
		result.tempLow = config.backgroundColor;
		result.feelsLike = config.textColor;
		result.iconName = config.getIconSet();
		result.isDay = config.roundedCorners;
		result.unitsType = widgetInfo.widgetId;
		result.hasWind = widgetInfo.isShowControls();
		result.hasAlert = config.boldFont;
		result.valid = true;
		// Themes 1 and 3 set isRainy.
		result.isRainy = result.weatherType == 1 || result.weatherType == 3;
		return result;
	}
}
