// Stand-in for Facebook's AppEventsLogger (facebook-core, not served here). Replaces the app-event
// analytics service: events are dropped.
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;

public class AppEventsLogger {
    public static void activateApp(Application application) {
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
    }
}
