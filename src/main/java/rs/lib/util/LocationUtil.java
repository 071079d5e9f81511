/*
 * Asks the system LocationManager whether either the GPS provider or the network provider is
 * enabled.
 */
package rs.lib.util;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtil {
	/**
	 * Whether the device's location is switched on (GPS or network).
	 */
	public static boolean isLocationEnabled(Context context) {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		// A device without the location service reports location as off instead of failing.
		if (lm == null) return false;
		return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
	}
}
