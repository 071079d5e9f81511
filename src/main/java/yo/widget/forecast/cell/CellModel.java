/*
 * Holds one widget's styling snapshot, built in a single pass by fromWidgetConfig from the
 * widget's config and info objects; ForecastCellsBuilder reads it as the template for every
 * time-bar cell.
 */
package yo.widget.forecast.cell;

import yo.widget.WidgetConfig;
import yo.widget.WidgetInfo;

/**
 * Per-widget styling values, copied from the WidgetConfig and WidgetInfo; textColor and textColor2
 * both hold the text color.
 */
public class CellModel {
	public int theme;
	public float backgroundAlpha;
	public int textColor;
	public int backgroundColor;
	public int textColor2;
	public String iconSet;
	public boolean roundedCorners;
	public boolean valid;
	public boolean isDarkTheme;
	public boolean showControls;
	public boolean boldFont;
	public int widgetId;

	/**
	 * Marks the result valid; a CellModel made directly with new keeps valid false and every other
	 * field at its Java default until filled.
	 */
	public static CellModel fromWidgetConfig(WidgetConfig config, WidgetInfo widgetInfo) {
		CellModel result = new CellModel();
		result.theme = config.theme;
		result.backgroundAlpha = config.getBackgroundAlpha();
		result.textColor = config.textColor;
		result.backgroundColor = config.backgroundColor;
		result.textColor2 = config.textColor;
		result.iconSet = config.getIconSet();
		result.roundedCorners = config.roundedCorners;
		result.widgetId = widgetInfo.widgetId;
		result.showControls = widgetInfo.isShowControls();
		result.boldFont = config.boldFont;
		result.valid = true;
		// Themes 1 and 3 set isDarkTheme.
		result.isDarkTheme = result.theme == WidgetConfig.THEME_DARK || result.theme == WidgetConfig.THEME_DARK_AND_COLOR;
		return result;
	}
}
