/*
 * Event about weather state, such as a provider change, whose location and request ids come from
 * an attached task's request when one is set and otherwise from values set directly.
 */
package yo.lib.model.weather;

import rs.lib.event.Event;

public class WeatherManagerEvent extends Event {

	private String myLocationId;

	private String myRequestId;

	private WeatherLoadTask myTask;

	public static String PROVIDER_CHANGE = "providerChange";

	public static String WEATHER_RECEIVED = "weatherReceived";

	public WeatherManagerEvent(String type) {
		super(type);
	}

	public void setLocationId(String value) {
		myLocationId = value;
	}

	/**
	 * An attached task takes precedence over any id set with setLocationId.
	 */
	public String getLocationId() {
		if (myTask != null)
			return myTask.getRequest().getLocationId();

		return myLocationId;
	}

	public void setRequestId(String value) {
		myRequestId = value;
	}

	public String getRequestId() {
		if (myTask != null)
			return myTask.getRequest().getRequestId();

		return myRequestId;
	}

	public void setTask(WeatherLoadTask value) {
		myTask = value;
	}

}
