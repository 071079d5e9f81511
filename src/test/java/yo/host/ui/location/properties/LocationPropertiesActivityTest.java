/*
 * Downloads the place at index 1 of LocalServer's list and opens its properties as a deletable
 * location that is not Home. The test renames it through the rename dialog, picks a landscape by
 * feeding a result back in place of the organizer, opens the current-weather settings from the
 * weather list, then makes it Home. Each change is checked at once on the LocationInfo or the
 * location manager. Back finishes with RESULT_OK and the renamed, landscape-changed and
 * location-changed flags all set, so the result reports every change made during the visit.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import localserver.LocalServer;
import yo.app.R;
import yo.host.ui.ScreensTestSupport;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.host.ui.weather.CurrentWeatherLocationSettingsActivity;
import yo.lib.model.location.LocationInfo;

/**
 * The properties of a location, as MainFragment.openLocationProperties opens them (request 9):
 * rename it, choose its landscape, open its weather sources, make it Home; Back returns the changes.
 */
public class LocationPropertiesActivityTest extends ScreensTestSupport {

    @Test
    public void renameLandscapeWeatherAndMakeHome() throws Exception {
        loadWithHome();
        LocalServer.Place london = LocalServer.getPlaces().get(1);
        LocationInfo info = download(london);
        Intent intent = new Intent(host, LocationPropertiesActivity.class)
                .putExtra("extra_location_id", info.getId()).putExtra("extra_is_home", false).putExtra("canDelete", true);
        LocationPropertiesActivity activity = open(LocationPropertiesActivity.class, intent).get();

        // The rename menu item opens a dialog, fetched as the latest alert dialog.
        shadowOf(activity).clickMenuItem(R.id.action_rename);
        waitUntil(() -> true);
        AlertDialog rename = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) rename.findViewById(R.id.location_name)).setText("Big Smoke");
        // The positive button applies the new name to both the location info and the screen's
        // title.
        rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Big Smoke", info.getName());
        assertEquals("Big Smoke", activity.getTitle().toString());

        activity.findViewById(R.id.landscape_label).performClick();
        Intent organizer = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
        // The organizer is started in selection mode, so it returns a pick instead of changing the
        // current landscape.
        assertTrue(organizer.getBooleanExtra("extra_landscape_selection_mode", false));
        // The organizer is not run; its result is faked with the chosen id in the
        // selectedLandscapeId extra.
        shadowOf(activity).receiveResult(organizer, Activity.RESULT_OK, new Intent().putExtra("selectedLandscapeId", "com.yowindow.village"));
        assertEquals("com.yowindow.village", info.getLandscapeId());

        ListView weather = activity.findViewById(R.id.weatherList);
        // both weather rows, current and forecast, show inside the screen's scroll view
        layout(activity.findViewById(android.R.id.content));
        assertEquals(2, weather.getChildCount());
        // Row 0 is the current-weather row; its click opens the current-weather settings for this
        // location's id.
        weather.performItemClick(row(weather, 0), 0, 0);
        Intent current = shadowOf(activity).getNextStartedActivity();
        assertEquals(CurrentWeatherLocationSettingsActivity.class.getName(), current.getComponent().getClassName());
        assertEquals(info.getId(), current.getStringExtra("extra_location_id"));

        shadowOf(activity).clickMenuItem(R.id.action_make_home);
        // Making it Home changes the resolved home id and leaves geolocation off, and the Home
        // section then shows.
        assertEquals(info.getId(), locations.resolveHomeId());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_properties).getVisibility());
        assertFalse(locations.isGeoLocationEnabled());

        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(result.getBooleanExtra("extra_location_renamed", false));
        assertTrue(result.getBooleanExtra("extra_landscape_changed", false));
        assertTrue(result.getBooleanExtra("exta_location_changed", false));
    }
}
