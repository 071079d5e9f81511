/*
 * Builds a cell from the buttons layout with an unselected DayCell background, then lets an
 * optional ForecastWidgetListener fill the views before returning them.
 */
package yo.widget.forecast.cell;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.ForecastWidgetListener;

public class ButtonsCell extends DayCell {

    private ForecastWidgetListener listener;

    @Override
    public RemoteViews createRemoteViews() {

        RemoteViews rv = new RemoteViews(
            context.getPackageName(),
            R.layout.forecast_buttons_cell_layout);

        applyBackground(rv, false);

        if (listener != null) {
            listener.fillViews(rv);
        }

        return rv;
    }

    public void setListener(ForecastWidgetListener listener) {
        this.listener = listener;
    }
}
