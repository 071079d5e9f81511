package yo.activity;

import yo.host.Host;

public class HomeLocationUpdater {
	private final MainFragment host;
	public HomeLocationUpdater(MainFragment mainFragment) {
		host = mainFragment;
	}

	/**
	 * Puts the home location's "current" weather to the wear controller.
	 */
	public void refreshHome() {
		putHomeWeather();
	}

	private void putHomeWeather() {
		String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
		Host.getInstance().getWearController().putWeather(homeId, "current");
	}
}
