/*
 * Checks that a first launch with no home set takes the home from the device location. The
 * location permissions are granted and a network fix at one of the local server's places is
 * simulated. After launch, that place is both the home and the place shown, and its weather is
 * loaded.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;

import localserver.LocalServer;

public class FirstLaunchTest extends MainTestSupport {
    @Test
    public void firstLaunchWithoutHomeFindsItFromTheDeviceLocation() throws Exception {
        writeOptions(new JSONObject());
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // Index 1 picks the second place the local server knows.
        LocalServer.Place place = LocalServer.getPlaces().get(1);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(place.lat);
        fix.setLongitude(place.lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);

        launch(null);

        // The home id is the server's geoname id with the "gn:" prefix.
        assertEquals("gn:" + place.id, host.getModel().getLocationManager().resolveHomeId());
        yo.lib.model.location.Location location = fragment.getMainController().getModel().getLocation();
        assertEquals("gn:" + place.id, location.getResolvedId());
        // its weather is shown (the temperature is no "?")
        waitUntil(() -> location.weather.current.weather.have);
    }
}
