/*
 * Fetches location info for a device location while in the foreground and retries failed loads
 * through an AutoRepeater. startDownload registers a connectivity receiver and a
 * download-scheduler listener, then starts a LocationInfoDownloadTask. When the task finishes, it
 * either reports the info to the geo location monitor and unregisters everything, or schedules a
 * retry whose runnable starts a fresh task. The task field and the repeater's retry state together
 * decide whether a download counts as pending.
 */
package yo.host.geo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import rs.lib.AutoRepeater;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;

public class ForegroundLocationInfoDownloader extends LocationInfoDownloader {
	/**
	 * Fired by keepAlive when a scheduled retry comes due. Retries are marked as not user
	 * initiated.
	 */
	private final Runnable reloadRunnable = new Runnable() {
		@Override
		public void run () {
			requestLocationInfo(false);
		}
	};

	private EventListener loadFinishListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// The field is cleared before the result is handled, so isPending no longer counts
			// this task. A cancelled task ends here, with no retry and no report.
			LocationInfoDownloadTask task = downloadTask;
			downloadTask = null;
			task.onFinishSignal.removeListener(this);

			if (GeoLocationMonitor.TRACE) {
				Logger.log("onLocationInfoLoadFinish(), success=" + task.isSuccess() + ", error=" + task.getError() + ", cancelled=" + task.isCancelled());
				if (task.isCancelled()) {
					Logger.log("cancelled stack...\n" + CoreUtil.currentStackTrace());
				}
			}

			if (task.isCancelled()) return;

			if (task.getError() != null) {
				onLocationInfoError(task);
			}
			else {
				onLocationInfoLoaded(task);
			}
		}
	};

	private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
		public void onReceive (Context context, Intent intent) {
			if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
				onConnectivityChanged(context);
			}
		}
	};
	private final EventListener networkListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// allowBackground defaults to true, so going to the background leaves downloads
			// running. In that case only resuming has an effect.
			if (Host.getInstance().getDownloadScheduler().isInBackground()) {
				pauseDownloads();
			}
			else {
				resumeDownloads();
			}
		}
	};

	public boolean allowBackground = true;

	protected Location location;

	private LocationInfoDownloadTask downloadTask = null;

	private AutoRepeater keepAlive;

	protected Context context;

	/**
	 * Starts false, so the first connectivity broadcast that reports a connected network counts as
	 * a change.
	 */
	private boolean connected = false;

	public ForegroundLocationInfoDownloader (Context context) {
		this.context = context;
		keepAlive = new AutoRepeater(reloadRunnable);
		keepAlive.tag = "ForegroundLocationInfoDownloader";
	}

	public void dispose () {
		if (isPending()) {
			cancel();
		}
		keepAlive.stop();
		keepAlive = null;
	}

	@Override
	public void startDownload (Location location, boolean userInitiated) {
		keepAlive.setRunning(true);
		keepAlive.reset();

		if (isPending()) {
			throw new IllegalStateException("ForegroundLocationInfoDownloader is pending");
		}
		this.location = location;

		// Both listeners stay registered until unregisterAll runs on success or cancel. The
		// pending check above keeps a second start from registering them twice.
		IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
		context.registerReceiver(connectivityReceiver, filter);
		Host.getInstance().getDownloadScheduler().finishSignal.addListener(networkListener);

		requestLocationInfo(userInitiated);
	}

	@Override
	public Location getRequestLocation () {
		return location;
	}

	private void unregisterAll () {
		keepAlive.reset();
		context.unregisterReceiver(connectivityReceiver);
		Host.getInstance().getDownloadScheduler().finishSignal.removeListener(networkListener);
		// Because location is cleared here, getResultLocation returns null after a successful
		// load.
		location = null;
	}

	@Override
	public void cancel () {
		Logger.log("ForegroundLocationInfoDownloader.cancel()");
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		unregisterAll();
	}

	private void requestLocationInfo (boolean userInitiated) {
		// Any running task is cancelled and replaced, so the field refers to at most one task.
		if (downloadTask != null) {
			downloadTask.cancel();
		}

		downloadTask = createDownloadTask(this.location, userInitiated);
		downloadTask.onFinishSignal.addListener(loadFinishListener);

		if (GeoLocationMonitor.TRACE) Logger.log("Start LocationInfo load for lat=" + location.getLatitude() + ", lon=" + location.getLongitude());
		downloadTask.start();

	}

	@Override
	public boolean isPending () {
		// Pending also covers the gap between a failed load and its scheduled retry, when no task
		// exists.
		return downloadTask != null || keepAlive.hasRetried();
	}

	@Override
	public Location getResultLocation () {
		return location;
	}

	private LocationInfoDownloadTask createDownloadTask (Location location, boolean userInitiated) {
		double lat = location.getLatitude();
		double lon = location.getLongitude();

		// In debug mode the fixed debug coordinates replace the real ones. The request then
		// carries those coordinates, narrowed to float, and they are what gets reported on
		// success.
		if (GeoLocationMonitor.DEBUG_LOCATION) {
			lat = GeoLocationMonitor.debugLatitude;
			lon = GeoLocationMonitor.debugLongitude;
		}

		LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
		ServerLocationInfoRequest r = new ServerLocationInfoRequest(null);
		r.setCoordinates((float)lat, (float)lon);
		LocationInfoDownloadTask bestOne = new LocationInfoDownloadTask(r, locationManager);
		bestOne.manual = userInitiated;
		bestOne.setName("LocationInfoDownloadTask from ForegroundLocationInfoDownloader");
		return bestOne;
	}

	/**
	 * Invoked by successful load of location info
	 */
	private void onLocationInfoLoaded (LocationInfoDownloadTask task) {
		keepAlive.reset();
		Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor()
				.locationInfoKnown(
						task.getRequest().getLatitude(),
						task.getRequest().getLongitude(),
						task.getInfo());
		unregisterAll();
	}

	/**
	 * Invoked by error of location info load
	 */
	private void onLocationInfoError (LocationInfoDownloadTask task) {
		keepAlive.scheduleRetry();
	}

	private void onConnectivityChanged (Context context) {
		ConnectivityManager connectivityManager =
				(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

		NetworkInfo activeNetInfo = connectivityManager.getActiveNetworkInfo();
		boolean networkConnected = activeNetInfo != null && activeNetInfo.isConnected();
		// Repeated broadcasts with an unchanged state are ignored. A new request starts only when
		// the network comes up and no task is running, such as while a retry is waiting.
		if (connected == networkConnected) return;

		connected = networkConnected;
		if (GeoLocationMonitor.TRACE) Logger.log("onConnectivityAction(), networkConnected=" + networkConnected);
		if (networkConnected && downloadTask == null) {
			requestLocationInfo(true);
		}
	}

	private void pauseDownloads () {
		// When allowBackground is set this does nothing. Otherwise the running task is cancelled,
		// its finish listener ignores the cancelled result, and the repeater is halted.
		if (allowBackground) return;

		if (downloadTask != null) downloadTask.cancel();
		keepAlive.setRunning(false);
	}

	private void resumeDownloads () {
		keepAlive.setRunning(true);
		// A waiting retry is run at once instead of after its delay. If no retry is waiting, the
		// current state is left as it is.
		if (keepAlive.hasRetried()) {
			keepAlive.reset();
			requestLocationInfo(true);
		}
	}
}
