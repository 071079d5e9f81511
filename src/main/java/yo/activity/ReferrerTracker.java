package yo.activity;

import android.content.Intent;
import android.os.Bundle;

import yo.host.Host;
import yo.host.build.settings.GeneralSettings;

/**
 * Analytics of how the main screen was opened (the referrer of a link) and whether a landscape was ever
 * chosen.
 */
public class ReferrerTracker {
    public ReferrerTracker(MainFragment fragment) {
    }

    public void trackLandscapeState() {
        Host.getInstance().analytics.setUserProperty("landscape_selected", Boolean.toString(GeneralSettings.isLandscapeSelected()));
    }

    public void handleReferrer(Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) return;
        Bundle b = new Bundle();
        b.putString("referrer", referrer);
        Host.getInstance().analytics.logEvent("referrer", b);
    }

    public void noOp() {
    }
}
