/*
 * Listens on WeatherManager's finish signal once start is called and drops failed, cancelled or
 * download-less loads. Loads with request id "current" go first through the clock correction and
 * then through the location digest checks. Every load left after filtering is then passed to
 * updateHomeWeather, which acts only for the home location. Digest mismatches or missing location
 * data start location info downloads through Host, and bad server data is reported to Crashlytics
 * and skipped.
 */
package yo.host;

import android.content.pm.PackageManager;
import android.support.annotation.UiThread;

import com.crashlytics.android.Crashlytics;

import org.json.JSONObject;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.FeatureFlags;
import yo.host.build.settings.GeneralSettings;
import yo.host.build.settings.Options;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfo;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

/**
 * Reacts to finished weather loads: corrects the clock offset and location digests from "current"
 * weather, and passes home weather on to the Wear controller.
 */
public class WeatherDownloadHandler {

	public void start() {
		WeatherManager.geti().onWeatherTaskFinish.addListener(weatherListener);
	}

	private EventListener weatherListener = new EventListener() {

		@Override
		public void onEvent(rs.lib.event.Event event) {
			TaskEvent taskEvent = (TaskEvent) event;
			WeatherLoadTask task = (WeatherLoadTask) taskEvent.getTask();
			WeatherRequest request = task.getRequest();
			// Only loads that finished without error or cancellation and actually downloaded data
			// are handled.
			if (task.getError() != null || task.isCancelled()) return;
			WeatherDownloadTask downloadTask = task.getDownloadTask();
			if (downloadTask == null) return;
			if ("current".equals(request.getRequestId())) {
				handleWeatherLoaded(downloadTask);
			}
			updateHomeWeather(downloadTask);
		}
		
	};
	
	private void handleWeatherLoaded(WeatherDownloadTask task) {
		updateLocalGmtCorrection(task);
		checkLocationDigests(task);		
	}


	@UiThread
	private void updateLocalGmtCorrection(WeatherDownloadTask task) {
		JSONObject j = task.getJson();
 
		// Must run on the app's main thread; the check comes before the null check, so a wrong
		// thread throws even for an empty response.
		if (Thread.currentThread() != App.getInstance().threadController.getThread()) {
			throw new RuntimeException("Not main thread");
		}

        if (j == null) return;

		long cityTime = System.currentTimeMillis();
		String serverTime = JsonUtil.getAttribute(j, "serverTime");
		long serverGmt = TimeUtils.parseTime(serverTime);
        // An unparseable serverTime is reported with the full JSON and leaves the current
        // correction unchanged.
        if (TimeUtils.isNaN(serverGmt)) {
          Crashlytics.setString("json", JsonUtil.toJsonString(j));
          Crashlytics.logException(new IllegalStateException("serverTime is NaN"));
          return;
        }
		Logger.log("Host, updateLocalGmtCorrection(), serverGmt=" + serverGmt + ", localGmt=" + cityTime);
		// Whole-minute difference between the server and device clocks, positive when the server
		// is ahead.
		int gmtCorrectionMinutes = (int) ((long)Math.floor(serverGmt/(60 * 1000f)) - (long)Math.floor(cityTime/(60 * 1000f)));
		// rounded to the nearest half hour
		gmtCorrectionMinutes = Math.round(gmtCorrectionMinutes / 30f) * 30;
		// Example: a 44-minute difference gives 44/30=1.47, rounded to 1, so 30 minutes; 14
		// minutes rounds to 0; -46 gives -1.53, rounded to -2, so -60.
		int currentCorrectionMinutes = TimeUtils.getGmtCorrectionMinutes();
		// Nothing is logged or saved when the rounded value equals the correction already in use.
		if (currentCorrectionMinutes == gmtCorrectionMinutes) return;

		Logger.logSevere("Significant GMT difference between this computer and YoWindow server.\ndelta: " + gmtCorrectionMinutes + " min, gmt correction: " + gmtCorrectionMinutes + " min\nserverGmt=" + serverGmt + "\nlocalGmt=" + cityTime);
		
		TimeUtils.setGmtCorrectionMinutes(gmtCorrectionMinutes);
		// Persists the value read back from TimeUtils, then applies the options.
		GeneralSettings.setGmtCorrectionMinutes(TimeUtils.getGmtCorrectionMinutes());
		Options.getOnMainThread().apply();
	}
	
	private void checkLocationDigests(WeatherDownloadTask task) {
		JSONObject j = task.getJson();
		WeatherRequest request = task.getRequest();
		String resolvedId = request.getLocationId();
		// The request's location id is used directly as the resolved id; a null one is reported
		// and the checks are skipped.
		if (resolvedId == null) {
			Crashlytics.setString("request.locationId", request.getLocationId());
			Crashlytics.logException(new IllegalStateException("resolvedId is null, skipped"));
			return;
		}
		LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
		// A location missing from the collection is reported and its info downloaded instead of
		// checking digests.
		if (info == null) {
			Crashlytics.setString("id", request.getLocationId());
			Crashlytics.setString("resolvedId", resolvedId);
			Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
			Host.getInstance().downloadLocationInfo(resolvedId, "checkDigestChange");
			return;
		}
		ServerLocationInfo serverInfo = info.getServerInfo();
		if (serverInfo == null) {
			throw new IllegalStateException("serverInfo is null");
		}
		JSONObject locationJson = JsonUtil.getJson(j, "location/digest");
		checkLocationDigest(resolvedId, JsonUtil.getAttribute(locationJson, "value"));
		
		// Only district locations also carry a parent city digest to compare.
		if (!serverInfo.isDistrict()) return;
		
		String cityId = serverInfo.getCityId();
		if (cityId == null) throw new IllegalStateException("cityId missing");
		JSONObject cityJson = JsonUtil.getJson(j, "location/cityDigest");
		String digest = JsonUtil.getAttribute(cityJson, "value");
		// A district response with no city digest is reported along with the app version, and the
		// city's info is downloaded.
		if (digest == null) {
			String appVersion = "?";
			try {
				appVersion = Host.getInstance().getPackageManager().getPackageInfo(Host.getInstance().getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.logException(e);
			}
			Crashlytics.setString("cityId", cityId);
			Crashlytics.setString("resolvedId", resolvedId);
			Crashlytics.setString("version", appVersion);
			Crashlytics.logException(new IllegalStateException("Host.handleCurrentWeatherLoaded() city digest missing, downloading city info"));
            Host.getInstance().downloadLocationInfo(cityId, "checkDigestChange");
		}
		else {
			checkLocationDigest(cityId, digest);
		}
		
		
	}

	private void checkLocationDigest(String cityId, String digest) {
		// A null or empty digest from the response is ignored, leaving the stored info as it is.
		if (digest == null || "".equals(digest)) {
			return;
			
		}
		// Expects the collection to hold an entry with server info for this id.
		ServerLocationInfo serverInfo1 = LocationInfoCollection.geti().get(cityId).getServerInfo();
		String digest1 = serverInfo1.getDigest();
		if (CoreUtil.equalsNullSafe(digest1, digest)) return;
		Logger.log("Location digest mismatch digest=" + digest + ", serverInfo.digest=" + serverInfo1.getDigest());
		
		// When the flag is on, the job manager download is queued, and the direct download below
		// still runs as well.
		if (FeatureFlags.jobManagerEnabled) {
	        Host.getInstance().getJobManager().downloadLocationInfo(cityId, "newDigestReceivedWithWeather");
		}
		ServerLocationInfoRequest request = new ServerLocationInfoRequest(cityId);
		// Requested as a forced update and tagged with the same client item as the job manager
		// call.
		request.setForceUpdate(true);
		request.clientItem = "newDigestReceivedWithWeather";
		LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, Host.getInstance().getModel().getLocationManager());
		task.setName("Host.handleCurrentWeatherLoaded()");
		task.start();
	}
	
	private void updateHomeWeather(WeatherDownloadTask task) {
		String homeId = Host.getInstance().getModel().getLocationManager().resolveHomeId();
		WeatherRequest request = task.getRequest();
		// Compared null-safely, so a null home id matches only a request whose location id is also
		// null.
		if (!CoreUtil.equalsNullSafe(homeId, request.getLocationId())) {
			return;
		}
		// Runs for any request id, not only "current".
		Host.getInstance().getWearController().putWeather(homeId, request.getRequestId());
	}
}
