/*
 * Builds the PendingIntent for a forecast cell from its day, action kind, location and time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

public interface PendingIntentFactory {
    PendingIntent createPendingIntent(int day, boolean isTodayButtonAction, LocationInfo info, long time);
}
