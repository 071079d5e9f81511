/*
 * Builds the weather state for one widget: a Location labelled "widget" set to the widget's
 * location id, with expiration and connection-detection settings applied to its current and
 * forecast weather, plus a MomentModel over that location and a WeatherIconPicker. dispose
 * releases the moment model first, then the location, and leaves both getters returning null.
 */
package yo.widget;

import rs.lib.DeviceInfo;
import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;
import yo.lib.yogl.ui.weather.WeatherIconPicker;

/**
 * Holds widget instance info and creates instances of some objects
 * that widget needs for itself
 *
 */
public class WidgetModel {
	
	protected WeatherIconPicker iconPicker;

	private WidgetInfo widgetInfo;
	private Location location;
	private MomentModel momentModel;
	
	public WidgetModel(WidgetInfo info) {
		widgetInfo = info;
		location = new Location(Host.getInstance().getModel().getLocationManager(), "widget");
		// A widget must have a location id before its model can be built; otherwise construction
		// throws.
		if (widgetInfo.locationId == null) throw new IllegalStateException("locationId is null");
		location.setId(widgetInfo.locationId);
		location.weather.current.presentationSafeExpirationAge = true;
		// The same device capability is applied to both the current and the forecast auto
		// updaters.
		boolean isConnectionDetectionSupported = DeviceInfo.isConnectionDetectionSupported();
		location.weather.current.getAutoUpdater().setConnectionDetectionSupported(isConnectionDetectionSupported);
		location.weather.forecast.getAutoUpdater().setConnectionDetectionSupported(isConnectionDetectionSupported);
		momentModel = new MomentModel(location, "widget model, id=" + info.widgetId);
		iconPicker = new WeatherIconPicker();
	}
	
	public void dispose() {
		momentModel.dispose();
		momentModel = null;
		location.dispose();
		location = null;
	}

	/**
	 * Holds current weather
	 */
	public Location getLocation() {
		return location;
	}

	public MomentModel getMomentModel() {
		return momentModel;
	}

	public WidgetInfo getWidgetInfo() {
		return widgetInfo;
	}

	public WeatherIconPicker getIconPicker() {
		return iconPicker;
	}
	
	

}
