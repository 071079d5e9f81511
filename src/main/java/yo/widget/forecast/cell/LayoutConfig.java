/*
 * Plain result of one layout pass: layout resource ids, cell widths and counts, a background
 * colour, the selected-day colour and the fade flag. All fields are public, and the class holds no
 * logic of its own.
 */
package yo.widget.forecast.cell;

/**
 * Layout of one forecast widget build, worked out by ForecastViewController from the widget size:
 * cell layouts and widths, how many day cells fit and the time bar cells.
 */
public class LayoutConfig {
	public int containerLayoutRes;
	public int liveDayLayoutRes;
	public int dayLayoutRes;
	public boolean timeRowVisible;
	/**
	 * Number of time bar cells.
	 */
	public int cellCount;
	/**
	 * Layout of a time bar cell.
	 */
	public int layoutRes;
	public int cellWidth;
	public int liveCellWidth;
	/**
	 * Number of day cells, today included.
	 */
	public int visibleCount;
	public int backgroundColor;
	public boolean hasBackgroundColor;
	public int selectedDayColor;
	public boolean fadeEnabled;
}
