/*
 * Collects resolved location ids for the weather cache to keep: home, the selected location, each
 * recent location and each widget's location.
 */
package yo.host.build;

import java.util.Collection;
import java.util.HashSet;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.widget.WidgetInfo;

/**
 * The locations whose weather the cache keeps: home, the selected one, the recent ones and those
 * of the widgets.
 */
public class HostUsedLocationIdsProvider implements yo.lib.model.weather.cache.WeatherCache.UsedLocationIdsProvider {
    @Override
    public Collection<String> getUsedLocationIds() {
        HostConfig model = Host.getInstance().getModel();
        LocationManager manager = model.getLocationManager();
        // A set, so when home and the selected location resolve to the same id it appears once.
        HashSet<String> ids = new HashSet<>();
        ids.add(manager.resolveId(Location.ID_HOME));
        ids.add(manager.resolveId(manager.getSelectedId()));
        for (String id : manager.getRecentLocations()) {
            ids.add(manager.resolveId(id));
        }
        for (WidgetInfo info : model.getWidgetConfig().getWidgets()) {
            ids.add(manager.resolveId(info.locationId));
        }
        // Any id that resolved to null is dropped here, leaving only real ids.
        ids.remove(null);
        return ids;
    }
}
