/*
 * Builds a widget that places a clock cell and an optional forecast cell into one layout over a
 * shared tinted background; clockView must be set before createRemoteViews, while forecastView may
 * be null.
 */
package yo.widget.clock.views;

import android.widget.RemoteViews;

import yo.app.R;
import yo.widget.forecast.cell.ForecastCellBase;
import yo.widget.remoteviews.RemoteViewsHelper;

/**
 * Extended clock widget.
 */

public class ExtendedClockWidget extends ForecastCellBase {
    public ForecastCellBase clockView;
    public ForecastCellBase forecastView;

    public ExtendedClockWidget() {
        layoutRes = R.layout.clock_small_extended_widget_layout;
    }

    @Override
    public RemoteViews createRemoteViews() {
        RemoteViews result = new RemoteViews(context.getPackageName(), layoutRes);
        // Both containers are emptied first, so they hold only the cells added below.
        result.removeAllViews(R.id.clock_container);
        result.removeAllViews(R.id.forecast_container);
        result.setImageViewResource(R.id.widget_background, backgroundRes);
        RemoteViewsHelper.setAlpha(result, R.id.widget_background, (int) (alpha * 255));
        // OR-ing in 0xff000000 makes the tint opaque, so transparency comes only from the alpha
        // set above.
        RemoteViewsHelper.setColorFilter(result, R.id.widget_background, backgroundColor | 0xff000000);

        result.addView(R.id.clock_container, clockView.createRemoteViews());
        if (forecastView != null) {
            result.addView(R.id.forecast_container, forecastView.createRemoteViews());
        }

        return result;
    }
}
