/*
 * Owns the wallpaper's own Location, registered with the host's location manager under the key
 * "wallpaper", and a MomentModel built on that location whose astro part tracks live. Callers read
 * both through the getters until dispose releases them.
 */
package yo.wallpaper.model;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.moment.MomentModel;

public class WallpaperModel {
	private MomentModel momentModel;
	private Location location;

	public WallpaperModel() {
		this.location = new Location(Host.getInstance().getModel().getLocationManager(), "wallpaper");
		this.momentModel = new MomentModel(this.location, "Wallpaper moment model");
        this.momentModel.astro.setLiveTracking(true);
	}

	public void dispose() {
		// The moment model is disposed before the location it was built on; both fields are then
		// nulled, so the getters return null after dispose.
		this.momentModel.dispose();
		this.momentModel = null;
		this.location.dispose();
		this.location = null;
	}

	public Location getLocation() {
		return this.location;
	}

	public MomentModel getMomentModel() {
		return this.momentModel;
	}
}
