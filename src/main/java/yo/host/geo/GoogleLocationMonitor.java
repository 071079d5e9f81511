/*
 * Tracks the device position through the Google Play services fused location provider and decides
 * when to fetch location info for new coordinates. updateWatching connects the API client while
 * watchers or request tasks exist, and onConnected then starts tracking, which reads the last
 * known fix and subscribes locationListener to periodic updates. Each fix is compared with the
 * saved geo location, or with the coordinates of a pending download, and a move of more than 500
 * meters calls downloadLocationInfo, which picks the foreground or background downloader. When
 * info arrives, doLocationInfoKnown saves it into the shared geo location info and notifies every
 * request task.
 */
package yo.host.geo;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;
import rs.lib.util.FeatureFlags;

import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;

import static rs.lib.Logger.failWith;
import static rs.lib.Logger.log;
import static rs.lib.Logger.logSevere;

@TargetApi(11)
public class GoogleLocationMonitor extends GeoLocationMonitor implements GoogleApiClient.ConnectionCallbacks,
	GoogleApiClient.OnConnectionFailedListener  {
	/**
	 * Mirrors whether the API client should be connected; only changed by updateWatching when the
	 * need for watching flips.
	 */
	private boolean watching = false; 
	/**
	 * True between startTracking and stopTracking; both call failWith when entered in the wrong
	 * state.
	 */
	private boolean tracking = false;

	private GoogleApiClient apiClient;
	private com.google.android.gms.location.LocationRequest locationRequest;
	private ForegroundLocationInfoDownloader foregroundDownloader;
	private BackgroundLocationInfoDownloader backgroundDownloader;
	/**
	 * The downloader started most recently, either foregroundDownloader or backgroundDownloader,
	 * or null before the first download. While it is pending, its result location stands in for
	 * the last known coordinates.
	 */
	private LocationInfoDownloader infoDownloader;

	private LocationListener locationListener = new LocationListener() {

		@Override
		public void onLocationChanged(Location location) {
			if (TRACE && !DEBUG_MOCK_LOCATIONS) log("GeoLocationManager.onAndroidLocationChanged()");

			if (TRACE && !DEBUG_MOCK_LOCATIONS) log("location: " + ((location == null) ? "null" : (location.getLatitude() + ", " + location.getLongitude() + ", accuracy=" + location.getAccuracy())));
			if (location == null) {
				return;
			}
			// Stored before the distance check because downloadLocationInfo reads
			// myAndroidLocation, not a parameter.
			myAndroidLocation = location;


			GeoLocationInfo lastInfo = myLocationManager.getGeoLocationInfo();

			double lastCoordinateX = lastInfo.getLatitude();
			double lastCoordinateY = lastInfo.getLongitude();
			// Distance is measured from the coordinates a pending download is resolving, so a fix
			// near an in-flight request does not start another one.
			if (infoDownloader != null && infoDownloader.isPending()) {
				Location resultLocation = infoDownloader.getResultLocation();
				lastCoordinateX = resultLocation.getLatitude();
				lastCoordinateY = resultLocation.getLongitude();
				if (TRACE) log("change, myLocationInfoDownloader=" + infoDownloader + " pending\nlastCoordinate: " + lastCoordinateX + ", " + lastCoordinateY);
			}
			boolean need = isInfoLoadRequired(lastCoordinateX, lastCoordinateY, location);
			if (TRACE && !DEBUG_MOCK_LOCATIONS) log("change, need=" + need);
			if (need) {
				if (TRACE) log("change, before downloadLocationInfo()");
				downloadLocationInfo(true);
			}
			// Every task gets the raw coordinates, whether or not a download was started.
			for(int i = 0; i < myLocationRequestTasks.size(); i++) {
				myLocationRequestTasks.get(i).onLocationCoordinatesReceived(location);
			}
		}
	};
	/**
	 * Subscribed to the download scheduler's finishSignal only while tracking, so the stored fix
	 * can be checked again and downloadLocationInfo re-run with a downloader chosen from the
	 * scheduler's current background flag.
	 */
	private EventListener backgroundStateListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			log("GoogleGeoLocationMonitor.onBackgroundStateChange()");
			// Nothing is done before a first fix arrives, because downloadLocationInfo throws
			// when myAndroidLocation is null.
			if (myAndroidLocation != null) {
				GeoLocationInfo info = myLocationManager.getGeoLocationInfo();
				double lat = info.getLatitude();
				double lon = info.getLongitude();
				boolean need = isInfoLoadRequired(lat, lon, myAndroidLocation);
				if (need) downloadLocationInfo(true);
			}
		}
	};
	
	/**
	 * The client is built but not connected here; connection starts from updateWatching.
	 * backgroundDownloader is created only when FeatureFlags.backgroundDownload is set, so it can
	 * stay null.
	 */
	public GoogleLocationMonitor(LocationManager view, Context context) {
		super(view, context);

		apiClient = new GoogleApiClient.Builder(context)
			.addConnectionCallbacks(this)
			.addOnConnectionFailedListener(this)
			.addApi(LocationServices.API)
			.build();

		foregroundDownloader = new ForegroundLocationInfoDownloader(myContext);
		if (FeatureFlags.backgroundDownload) {
			backgroundDownloader = new BackgroundLocationInfoDownloader();
		}
	}

	@Override
	public void dispose() {
		foregroundDownloader.dispose();
		if(backgroundDownloader != null) {
			backgroundDownloader.dispose();
		}
		super.dispose();
	}

	@Override
	public void onConnected(Bundle bundle) {
		if(TRACE) log("GoogleGeoLocationMonitor.onConnected()");
		startTracking();
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		logSevere("GoogleGeoLocationMonitor.onConnectionFailed(), errorCode=" + connectionResult.getErrorCode());
		onConnectionFailure(connectionResult);
	}

	@Override
	public void onConnectionSuspended(int i) {
		// Tracking is stopped before reconnecting so that startTracking, called again from
		// onConnected, does not find tracking already set.
		logSevere("GoogleGeoLocationMonitor.onConnectionSuspended(), cause=" + i);
		stopTracking();

		// Try reconnect
		apiClient.connect();
	}

	/**
	 * Optional; when unset, connection failures are only logged.
	 */
	private ConnectionFailureListener connectionFailureListener;
	private void onConnectionFailure(ConnectionResult result) {
		if(connectionFailureListener != null) {
			connectionFailureListener.onConnectionFailure(result);
		} else {
			logSevere("Connection failed, result...\n" + result);
		}
	}

	public void setConnectionFailureListener(ConnectionFailureListener connectionFailureListener) {
		this.connectionFailureListener = connectionFailureListener;
	}

	@Override
	protected void updateWatching() {
		// Watching is needed while there is at least one watch request or at least one location
		// request task.
		boolean b = (myWatchingRequestCount == 0 && myLocationRequestTasks.size() == 0) ? false : true;

		if (TRACE) log("GoogleGeoLocationMonitor.updateWatching(), b=" + b);

		// With no change in watching but tracking active, the request parameters are rebuilt,
		// since a change in task count can switch between foreground and background settings.
		if (watching == b) {
			if (b && tracking) updateTracking();
			return;
		}

		watching = b;

		if (!b) {
			stopWatching();
		} else {
			connectClient();
		}
	}

	/**
	 * Tracking starts here only when the client already reports connected; otherwise onConnected
	 * starts it once the connection completes.
	 */
	private void connectClient() {
		apiClient.connect();
		if(apiClient.isConnected()) {
			startTracking();
		}
	}

	private void stopWatching() {
		if(TRACE) log("GeoLocationManager.stopWatching()");

		if(tracking) {
			stopTracking();
		}
		apiClient.disconnect();
	}

	@TargetApi(23)
	private void startTracking() {

		if(tracking) {
			failWith("GoogleGeoLocationMonitor.startTracking(), is already tracking");
		}

		// Set before any task callback below, so a stopTracking reached from those callbacks finds
		// tracking on.
		tracking = true;

		Host.getInstance().getDownloadScheduler().finishSignal.add(backgroundStateListener);

		// Ask for last known location
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// On API 23 and up without fine location permission, each task receives a permission
			// error and neither the last location nor updates are requested, while tracking stays
			// set.
			reportPermissionDenied();
			return;
		}
		Location location = LocationServices.FusedLocationApi.getLastLocation(apiClient);
		myAndroidLocation = location;
		if(TRACE) log("GoogleGeoLocationMonitor.startUpdating(), location: " + ((myAndroidLocation == null) ? "null" : (myAndroidLocation.getLatitude() + ", " + myAndroidLocation.getLongitude() + ", accuracy=" + myAndroidLocation.getAccuracy())));

		if (location != null) {
			GeoLocationInfo info = myLocationManager.getGeoLocationInfo();
			double latitude = info.getLatitude();
			double longitude = info.getLongitude();

			// Same pending-download substitution as in locationListener.
			if(infoDownloader != null && infoDownloader.isPending()) {
				if (TRACE) log("start, myLocationInfoDownloader=" + infoDownloader + " pending\nlastCoordinate: " + latitude + ", " + longitude);
				Location resultLocation = infoDownloader.getResultLocation();
				latitude = resultLocation.getLatitude();
				longitude = resultLocation.getLongitude();
			}

			boolean need = isInfoLoadRequired(latitude, longitude, location);
			if (TRACE) log("start, need=" + need);

			if (need) {
				if (TRACE) log("start, before downloadLocationInfo()");
				downloadLocationInfo(true);
			} else {
				// No download is needed, so each task is finished at once with the LocationInfo
				// stored under the current geo location id.
				for(int i = 0; i < myLocationRequestTasks.size(); i++) {
					LocationInfoCollection c = LocationInfoCollection.geti();
					LocationInfo locationInfo = c.get(info.getLocationId());
					myLocationRequestTasks.get(i).onLocationDetectionFinish(location, locationInfo, null);
				}
			}
		}

		if(!tracking) {
			// the tracking might be closed from callbacks called above
			return;
		}

		// stopTracking clears locationRequest, so a new request object is created on each start.
		if(locationRequest == null) {
			locationRequest = com.google.android.gms.location.LocationRequest.create();
		}

		setupLocationRequest(locationRequest);

		// Ask for periodic updates
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			reportPermissionDenied();
			return;
		}

		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
	}

	private void reportPermissionDenied() {
		LoadError e = new LoadError("error", "Permission denied");
		for(int i = 0; i < myLocationRequestTasks.size(); i++) {
			myLocationRequestTasks.get(i).onLocationDetectionFinish(null, null, e);
		}
	}

	private void stopTracking() {
		if(!tracking) {
			failWith("GoogleGeoLocationMonitor.stopTracking(), tracking is already stopped");
		}

		tracking = false;

		Host.getInstance().getDownloadScheduler().finishSignal.remove(backgroundStateListener);

		if(apiClient.isConnected()) {
			LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
		}
		locationRequest = null;
	}

	@TargetApi(23)
	private void updateTracking() {
		if(!tracking) {
			failWith("GoogleGeoLocationMonitor.updateTracking(), tracking is not enabled, skipped");
			return;
		}

		if(locationRequest == null) {
			// not yet active
			return;
		}

		if(!apiClient.isConnected()) {
			// API not yet connected
			return;
		}

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && myContext.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			// Permission denied
			return;
		}

		// The listener is unsubscribed and subscribed again so the fused provider receives the
		// parameters just set.
		LocationServices.FusedLocationApi.removeLocationUpdates(apiClient, locationListener);
		setupLocationRequest(locationRequest);
		LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, locationListener);
	}

	private void setupLocationRequest(com.google.android.gms.location.LocationRequest request) {

		if(request == null) {
			failWith("request is null");
			return;
		}

		// Precise immediate location request by default
		float minDistanceMeters = 0;
		long minTime = 0;
		long fastestInterval = 0;
		int priority = LocationRequest.PRIORITY_HIGH_ACCURACY;

		// With no pending tasks, updates come at most every 900000 ms, no faster than 120000 ms,
		// only after 500 m of movement, at balanced power accuracy; any pending task keeps high
		// accuracy with zero interval and distance.
		if(myLocationRequestTasks.size() == 0 && !DEBUG_MOCK_LOCATIONS) {
			// Background requests
			minDistanceMeters = 500;
			minTime = 15 * 60 * 1000;
			fastestInterval = 2 * 60 * 1000;
			priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
		}

		request.setPriority(priority);

		if(TRACE) log("GoogleGeoLocationMonitor.setupLocationRequest(), minTime=" + minTime + ", minDistanceMeters=" + minDistanceMeters + ", priority=" + priority);
		request.setInterval(minTime);
		request.setFastestInterval(fastestInterval);
		request.setSmallestDisplacement(minDistanceMeters);
	}

	/**
	 * Returns true when either previous coordinate is NaN, meaning unknown, or when the fix lies
	 * more than 500 m away; a distance of 500 gives false, 501 gives true.
	 */
	private boolean isInfoLoadRequired(double lastCoordinateX, double lastCoordinateY, Location location) {

		double x = location.getLatitude();
		double y = location.getLongitude();
		// DEBUG_LOCATION replaces the real fix with the debug coordinates for the distance check.
		if (DEBUG_LOCATION) {
			x = debugLatitude;
			y = debugLongitude;
		}
		
		if (!Double.isNaN(lastCoordinateX) && !Double.isNaN(lastCoordinateY)) {
			double dist = CoreUtil.distanceMeters(lastCoordinateX, lastCoordinateY, x, y);
			boolean b = (dist > 500) ? true : false;
			if(TRACE && !DEBUG_MOCK_LOCATIONS) log("GoogleGeoLocationMonitor.isInfoLoadRequired(), needDownload=" + b + "\ndistance between location and last lastGeoLocation is " + dist + " meters");
			return b;
			
		}
		
		return true;
	}

	private void downloadLocationInfo(boolean retryEnabled) {
		boolean background = Host.getInstance().getDownloadScheduler().isInBackground();
		if (TRACE) log("GoogleGeoLocationMonitor.igniteLocationInfoTask(), app.background=" + background);

		// Callers check for a fix first; the background state listener guards on myAndroidLocation
		// for this reason.
		if (myAndroidLocation == null) throw new IllegalStateException("igniteLocationInfoLoad(), myAndroidLocation is null, skipped");
		// Cleared so the previous info is not used while the new download runs.
		myLocationInfo = null;
		log("GoogleGeoLocationMonitor.downloadLocationInfo(), background=" + background + ", myBackgroundLocationInfoDownloader=" + backgroundDownloader);

		RemoteConfigController c = Host.getInstance().getSettings();
		// The foreground downloader's allowBackground follows the remote config flag on every
		// download.
		foregroundDownloader.allowBackground = c.isAggressiveDownloadForbidden();

		LocationInfoDownloader downloader = foregroundDownloader;
		// The background downloader is chosen only when the app is in background and aggressive
		// download is not forbidden.
		if(background && !c.isAggressiveDownloadForbidden()) {
			downloader = backgroundDownloader;
		}

		// A new download is skipped only when the same downloader is still pending for exactly the
		// same latitude and longitude.
		if (infoDownloader == downloader
			&& downloader.isPending()
			&& isSameLocation(downloader.getRequestLocation(), myAndroidLocation)) {
			log("New location-info download skipped, because info download is in progress for the same coordinates,"
				+ ((myAndroidLocation != null) ? ("myAndroidLocation lat=" + myAndroidLocation.getLatitude() + ", lon=" + myAndroidLocation.getLongitude()) : "myAndroidLocation is null"));
			return;
		}

		// Any other pending download is cancelled, even on the other downloader, so that only one
		// remains in flight.
		if(infoDownloader != null && infoDownloader.isPending()) {
			if (TRACE) log("GoogleGeoLocationMonitor, before myLocationInfoDownloader.cancel()");
			infoDownloader.cancel();
		}

		// Also covers the chosen downloader still pending for other coordinates when
		// infoDownloader pointed at the other one.
		if (downloader.isPending()) {
			if (TRACE) log("GoogleGeoLocationMonitor, before infoDownloader.cancel()");
			downloader.cancel();
		}
		infoDownloader = downloader;

		downloader.startDownload(myAndroidLocation, retryEnabled);
	}

	@Override
	protected void doLocationInfoKnown(double lastCoordinateX, double lastCoordinateY, LocationInfo info) {
		myLocationInfo = info;
		if (myLocationInfo != null) {
			String locationId = myLocationInfo.getId();
			if (TRACE) log("id=" + locationId + ", name=" + myLocationInfo.formatTitleWithSubtitle());
			LocationInfoCollection locationInfoCollection = LocationInfoCollection.geti();
			LocationInfo mylocationInfo_ = locationInfoCollection.get(locationId);
			if (mylocationInfo_ == null) throw new RuntimeException("LocationInfo is null for locationId=" + locationId);

			GeoLocationInfo geoLocationInfo = myLocationManager.getGeoLocationInfo();
			geoLocationInfo.setCoordinates(lastCoordinateX, lastCoordinateY);
			geoLocationInfo.setLocationId(locationId);
			geoLocationInfo.apply();
			onLastGeoLocationChange.dispatch((Event)null);
		}
		for(int i = 0; i < myLocationRequestTasks.size(); i++) {
			myLocationRequestTasks.get(i).onLocationDetectionFinish(myAndroidLocation, info, null);
		}
	}

	/**
	 * Two nulls count as the same, one null does not; otherwise latitude and longitude must be
	 * exactly equal doubles.
	 */
	private static boolean isSameLocation(Location a, Location b) {
		boolean result;
		if(a == null || b == null) {
			result = (a == null && b == null);
		} else {
			result = a.getLatitude() == b.getLatitude() && a.getLongitude() == b.getLongitude();
		}

		return result;
	}

	/**
	 * Receives connection failures registered through setConnectionFailureListener.
	 */
	public interface ConnectionFailureListener {
		void onConnectionFailure(ConnectionResult result);
	}
}
