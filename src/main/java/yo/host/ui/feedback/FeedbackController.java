/*
 * Asks AppWidgetManager to have the launcher pin the small clock widget to the home screen. The
 * activity passed in is kept until dispose clears it. Any call made after that, or below API 26,
 * returns without doing anything.
 */
package yo.host.ui.feedback;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.os.Build;

import rs.lib.Logger;

import yo.widget.clock.ClockSmallWidgetProvider;

/**
 * Asks the launcher to pin the app's widget to the home screen (API 26+, where the launcher
 * supports it). The widget offered is the small clock widget, the type the settings preview shows.
 */
public class FeedbackController {
    private Activity activity;

    public FeedbackController(Activity activity) {
        this.activity = activity;
    }

    public void requestPinWidget() {
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        AppWidgetManager manager = AppWidgetManager.getInstance(activity);
        if (!manager.isRequestPinAppWidgetSupported()) {
            Logger.log("FeedbackController: pinning not supported");
            return;
        }
        // With a null callback and null extras the launcher shows its own confirmation, and the
        // app gets no notice of the outcome.
        manager.requestPinAppWidget(new ComponentName(activity, ClockSmallWidgetProvider.class), null, null);
    }

    public void dispose() {
        activity = null;
    }
}
