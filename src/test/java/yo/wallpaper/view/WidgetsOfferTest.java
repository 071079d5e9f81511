/*
 * Checks the widgets offer screen. After a home is set, the activity is built and resumed with
 * Robolectric and its text and OK button are checked. Clicking OK must start the launcher's home
 * screen and finish the offer.
 */
package yo.wallpaper.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import yo.app.R;
import yo.wallpaper.WallpaperTestSupport;

public class WidgetsOfferTest extends WallpaperTestSupport {
    /**
     * The widgets offer shows its text and OK button; OK leads to the home screen, where widgets
     * are added, and closes the offer.
     */
    @Test
    public void widgetsOfferOpensAndOkGoesHome() throws Exception {
        // The offer is opened with the app loaded and a home set, as in the wallpaper tests,
        // although no engine is started.
        setHome("2640729", new JSONObject());
        ActivityController<WidgetsOfferActivity> controller = Robolectric.buildActivity(WidgetsOfferActivity.class).setup();
        idleMain();
        WidgetsOfferActivity activity = controller.get();
        assertFalse(((TextView) activity.findViewById(R.id.add_widgets)).getText().toString().isEmpty());
        View ok = activity.findViewById(R.id.widgets_offer_ok_button);
        assertEquals(View.VISIBLE, ok.getVisibility());
        ok.performClick();
        // The started intent must carry the MAIN action with the HOME category, which reaches
        // whichever launcher is the default.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        assertTrue(activity.isFinishing());
    }
}
