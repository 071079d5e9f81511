/*
 * Grants the fine location permission and enables the GPS provider on the shadow location manager,
 * then opens the properties screen for Home. Geolocation starts off; clicking use_current turns it
 * on, titles the screen "Current Location" and shows a toast starting with that text. Back then
 * finishes with RESULT_OK and the location-changed flag set in the result.
 */
package yo.host.ui.location.properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import yo.app.R;
import yo.host.ui.ScreensTestSupport;
import yo.lib.model.location.Location;

/**
 * The Home properties: "Use current location" switches Home to the detected place (with the
 * location permission granted and the device's location on); Back reports the Home change.
 */
public class HomePropertiesTest extends ScreensTestSupport {

    @Test
    public void useCurrentLocationForHome() throws Exception {
        loadWithHome();
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Geolocation starts off, so the click below is what turns it on.
        assertFalse(locations.isGeoLocationEnabled());
        Intent intent = new Intent(host, LocationPropertiesActivity.class)
                .putExtra("extra_location_id", Location.ID_HOME).putExtra("extra_is_home", true);
        LocationPropertiesActivity activity = open(LocationPropertiesActivity.class, intent).get();
        // The home section shows because the intent marks this location as Home.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.home_properties).getVisibility());

        activity.findViewById(R.id.use_current).performClick();

        assertTrue(locations.isGeoLocationEnabled());
        assertEquals("Current Location", activity.getTitle().toString());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Current Location: "));
        // Back is what sets the result, so the code and the flag are read after it.
        activity.onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("exta_location_changed", false));
    }
}
