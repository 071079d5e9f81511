/*
 * Called with the widget's RemoteViews so the host can fill in its own part of them.
 */
package yo.widget.forecast;

import android.widget.RemoteViews;

/**
 * Fills the buttons cell of the forecast widget (refresh and configuration).
 */
public interface ForecastWidgetListener {
    void fillViews(RemoteViews views);
}
