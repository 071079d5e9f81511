/*
 * Routes geo location info downloads through the host job manager, which runs the work as a
 * scheduled job instead of this object running it. Pending state and cancellation are read from
 * and sent to that job manager. The requested location is only kept here, and it is returned as
 * both the request location and the result location.
 */
package yo.host.geo;

import android.location.Location;
import android.os.Build;
import android.support.annotation.RequiresApi;

import yo.host.Host;

@RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
public class BackgroundLocationInfoDownloader extends LocationInfoDownloader {
	protected Location location;

	// The pending job is cancelled, as no monitor is left to take its result.
	public void dispose () {
		cancel();
	}

	@Override
	public void startDownload (Location location, boolean userInitiated) {
		// Only one geo job can run at a time. A second start throws while the job manager reports
		// a pending job.
		if (isPending()) {
			throw new IllegalStateException("BackgroundLocationInfoDownloader is pending");
		}
		this.location = location;
		Host.getInstance().getJobManager().downloadGeoLocationInfo(this.location.getLatitude(), this.location.getLongitude());
	}

	@Override
	public Location getRequestLocation () {
		return location;
	}

	@Override
	public void cancel () {
		Host.getInstance().getJobManager().cancelGeoLocationDownload();
	}
	
	@Override
	public boolean isPending () {
		return Host.getInstance().getJobManager().isGeoLocationJobPending();
	}
	
	@Override
	public Location getResultLocation () {
		return location;
	}
}
