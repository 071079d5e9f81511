/*
 * Holds the minimum and maximum width and height of a widget. They are either given directly, in
 * min-width, min-height, max-width, max-height order, or read from an AppWidgetManager options
 * bundle. copy and clone both return an independent copy.
 */
package yo.widget;

import android.appwidget.AppWidgetManager;
import android.os.Bundle;

public class WidgetSize {
	public int minWidth;
	public int minHeight;
	public int maxHeight;
	public int maxWidth;
	
	public Object clone() {
		return this.copy();
	}
	
	public WidgetSize(int minWidth, int minHeight, int maxWidth, int maxHeight) {
		this.minWidth = minWidth;
		this.minHeight = minHeight;
		this.maxHeight = maxHeight;
		this.maxWidth = maxWidth;
	}
	
	public WidgetSize(Bundle options) {
		// Any key missing from the bundle gives 0, which hasMinWidth reads as no known minimum
		// width.
		maxWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH, 0);
		minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 0);
		maxHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT, 0);
		minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 0);
	}

	private WidgetSize () {
		// for copy construction
	}

	public String toString () {
		return String.format("WidgetOptions:maxW=%d,maxH=%d,minW=%d,minH=%d", maxWidth, maxHeight, minWidth, minHeight);
	}

	public WidgetSize copy () {
		WidgetSize copy = new WidgetSize();
		copy.minWidth = minWidth;
		copy.minHeight = minHeight;
		copy.maxHeight = maxHeight;
		copy.maxWidth = maxWidth;
		return copy;
	}

	public boolean hasMinWidth() {
		return minWidth != 0;
	}
}
