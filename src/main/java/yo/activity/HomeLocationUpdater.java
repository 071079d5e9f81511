package yo.activity;

import rs.lib.Logger;

import yo.host.Host;

public class HomeLocationUpdater {
	private final MainFragment host;
	public HomeLocationUpdater(MainFragment mainFragment) {
		host = mainFragment;
	}

	/**
	 * The home location is requested for a "current" update only when verbose logging is on.
	 */
	public void refreshHome() {
		if(Logger.verboseEnabled) {
			putHomeWeather();
		}
	}

	private void putHomeWeather() {
		String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
		Host.getInstance().getWearController().putWeather(homeId, "current");
	}
}
