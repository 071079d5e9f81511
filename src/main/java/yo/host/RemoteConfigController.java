/*
 * Keeps Firebase Remote Config values fresh on an hourly cycle and offers typed reads of them.
 * start fetches at once when the persisted last-fetch time is missing or over an hour old, then
 * arms a DelayTimer whose ticks fetch and reschedule. Each fetch stores its start time both in
 * memory and in GeneralSettings, and scheduleNextUpdateTick derives the next delay from the stored
 * value. A successful fetch activates the values, signals configChanged and pushes the
 * internet-access lock and the transient weather radius to other components.
 */
package yo.host;

import android.os.Build;
import android.support.annotation.NonNull;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.net.InternetAccessLock;
import rs.lib.time.TimeUtils;
import rs.lib.util.DelayTimer;
import yo.host.build.settings.GeneralSettings;

public class RemoteConfigController {
	private static long updateInterval = 60*60*1000; // 1 hour
	/**
	 * (3600000 - 300000) / 1000 = 3300 seconds, five minutes under the schedule interval, so
	 * values cached by the previous hourly fetch count as expired at the next one.
	 */
	private static long cacheExpirationSeconds = Math.max(0, (updateInterval - 5 * 60 * 1000) / 1000);
	public static boolean debugMode = false;
	private DelayTimer updateTimer;
	private long lastFetchTime;
	
	
	private EventListener tickListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			Logger.log("RemoteConfigController.tick()");
			fetch();
			scheduleNextUpdateTick();
		}
		
	};
	public Signal configChanged = new Signal();

	private FirebaseRemoteConfig remoteConfig = FirebaseRemoteConfig.getInstance();


	
	public void start() {
		long now = TimeUtils.getNowGmt();
		long lastFetchTimestamp = GeneralSettings.getRemoteConfigLastFetchTimestamp();
		if ((lastFetchTimestamp == 0) || (now - lastFetchTimestamp > updateInterval) || debugMode)
			fetch();
		
		// Must exist before scheduleNextUpdateTick, which replaces this constructor delay with the
		// computed one.
		updateTimer = new DelayTimer(3600 * 1000);
		updateTimer.onTick.addListener(tickListener);
		scheduleNextUpdateTick();
	}
	
	private void scheduleNextUpdateTick() {
		long sinceEpoch = TimeUtils.getNowGmt();
		long lastFetchTimestamp = GeneralSettings.getRemoteConfigLastFetchTimestamp();
		// Example: a fetch 20 minutes ago gives 40 minutes; an overdue fetch gives a negative
		// value, which becomes one minute below.
		long delay = lastFetchTimestamp != 0 ? (lastFetchTimestamp + updateInterval) - sinceEpoch : updateInterval;		
		if (lastFetchTimestamp == 0)
			Logger.analyticsAssert2("RemoteConfigController.scheduleNextUpdateTick(), lastFetchTime is null");
		if (debugMode)
			delay = 30000;

		if (delay < 0) delay = 60000;
		updateTimer.setDelay(delay);
		updateTimer.cancel();
		updateTimer.start();
	}
	
	private void fetch() {
		fetchRemoteConfig(null);
	}
	
	private void fetchRemoteConfig(final Runnable callback) {
		long now = TimeUtils.getNowGmt();
		long myLastFetchTimestamp = lastFetchTime;
		// In debug logging builds, a second fetch within 50 minutes of the previous one in this
		// instance throws, unless debugMode is set.
		if (myLastFetchTimestamp != 0 && (now - myLastFetchTimestamp) < 50 * 60 * 1000 && Logger.debugEnabled && !debugMode)
			throw new RuntimeException("Remote config is fetched too much frequently, lastFetchAge=" + ((now - myLastFetchTimestamp)/(60*1000)) + " min, myLastFetchTimestamp=" + lastFetchTime +", myUpdateTimer.delay=" + updateTimer.getDelay());
		// Recorded before the request completes, so a failed fetch still counts as the last fetch
		// for scheduling.
		lastFetchTime = now;
		GeneralSettings.setRemoteConfigLastFetchTimestamp(now);
		
		long expiration = cacheExpirationSeconds;
		if (debugMode) {
			// An expiration of zero makes each debug fetch bypass the cache.
			expiration = 0;
		}
		Logger.log("cacheExpiration=" + expiration);
		remoteConfig.fetch(expiration).addOnCompleteListener(new OnCompleteListener<Void>() {
			@Override
			public void onComplete(@NonNull Task<Void> task) {
				if (task.isSuccessful()) {
					Logger.log("Remote config fetch succeeded");
					remoteConfig.activateFetched();
					configChanged.dispatch(null);
					InternetAccessLock.setAccessLocked(isInternetAccessLocked());
					Host.getInstance().getModel().getLocationManager().setTransientWeatherRadiusMeters(getRemoteLong("transient_weather_radius_meters"));
					// The callback runs on success and on failure alike.
					if (callback != null) callback.run();
				} else {
					Logger.logSevere("Remote config fetch failed");
					if (callback != null) callback.run();
				}
			}
		});
	}
	
	public boolean hasDiscount() {
		return getDiscountPercent() != 0;
	}
	
	public long getDiscountPercent() {
		// Subscribers read subscription_discount_percent and others read discount_percent; a zero
		// result means hasDiscount is false.
		return getRemoteLong((Host.getInstance().getModel().getLicenseManager().isSubscribed()) ? "subscription_discount_percent" : "discount_percent");
	}
	
	public String getDiscountSaleId() {
		if (!hasDiscount()) return null;
		Date date = new Date();
		// Combines the Date month index (0 for January) with the full year, so the id changes each
		// month; it is null when there is no discount.
		return "discountSale_" + date.getMonth() + "/" + (date.getYear() + 1900);
	}
	
	public boolean isAggressiveDownloadForbidden() {
		long forbiddenSinceApi = remoteConfig.getLong("aggressive_background_download_forbidden_since_android_api");
		// Forbidden only on devices whose API level is at or above the remote value; an unset value (0) forbids nothing.
		return forbiddenSinceApi != 0 && Build.VERSION.SDK_INT >= forbiddenSinceApi;
	}

	
	public boolean isInternetAccessLocked() {
		return remoteConfig.getBoolean("internet_access_lock");
	}

	public String getRemoteString(String key) {
		return remoteConfig.getString(key);
	}

	public long getRemoteLong(String key) {
		return remoteConfig.getLong(key);
	}

	public boolean getRemoteBoolean(String key) {
		return remoteConfig.getBoolean(key);
	}
}
