/*
 * Lets the forecast widget ask its host for a day cell's PendingIntent, given the day index,
 * whether the cell is selected, the location and the time.
 */
package yo.widget.forecast;

import android.app.PendingIntent;

import yo.lib.model.location.LocationInfo;

/**
 * Builds the click intent of one day cell; isTodayButtonAction is true for the selected cell, whose
 * tap opens an activity, and time 0 means the live time.
 */
public interface ActivityPendingIntentFactory {
    PendingIntent createPendingIntent(int day, boolean isTodayButtonAction, LocationInfo info, long time);
}
