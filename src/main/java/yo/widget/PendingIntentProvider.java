/*
 * Contract for any object that can hand out a PendingIntent on request.
 */
package yo.widget;

import android.app.PendingIntent;

public interface PendingIntentProvider {
    PendingIntent getPendingIntent();
}
