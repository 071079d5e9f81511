/*
 * Contract for a location-info download: started for a Location, polled while pending,
 * cancellable, exposing request and result locations.
 */
package yo.host.geo;

import android.location.Location;

public abstract class LocationInfoDownloader {
	public abstract Location getRequestLocation();
	public abstract void startDownload(Location location, boolean retryEnabled);
	public abstract void cancel();
	public abstract boolean isPending();
	public abstract Location getResultLocation();
}
