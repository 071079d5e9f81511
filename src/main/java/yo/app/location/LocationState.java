/*
 * Owns the main Location, created through the host's location manager, and a MomentModel built on
 * it with live astronomical tracking; dispose releases the moment model before the location it is
 * built on.
 */
package yo.app.location;

import rs.lib.Logger;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.model.location.weather.LocationWeather;

public class LocationState {
	private Location location;
	private MomentModel momentModel;

	public LocationState(String id) {
		location = new Location(Host.getInstance().getModel().getLocationManager(), id);
		location.weather.current.presentationSafeExpirationAge = true;

		momentModel = new MomentModel(location, "main moment model");
		momentModel.astro.setLiveTracking(true);
	}
	
	public void dispose() {
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}
	
	public Location getLocation() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}
	
	public void setAutoUpdate (boolean value) {
		// Leak checking forces auto-update off for both current weather and forecast.
		if (Logger.leakCheckEnabled) value = false;
		
		LocationWeather wr = location.weather;
		wr.current.setAutoUpdate(value);
		wr.forecast.setAutoUpdate(value);
	}
}
