/*
 * Keeps one location's current-weather snapshot in a MomentWeather, refreshing it from the weather
 * cache and flagging it expired once it is too old. The constructor subscribes to WeatherManager's
 * new-task, cache-change and provider-change signals, and dispose() removes them. An update first
 * moves to the App thread, where mainUpdate asks the LocationManager for a cache entity. A copy of
 * that entity then moves to the location's thread controller, where it is applied to weather, the
 * expiration timer is rearmed and onChange fires. reload() starts or reuses a WeatherLoadTask, and
 * onNewTask re-dispatches new tasks that match this location, the "current" part and its provider.
 */
package yo.lib.model.location.weather;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import org.json.JSONObject;

import rs.lib.App;
import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.NewTaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;

public final class CurrentWeather {
	private static final String LOG_TAG = "CurrentWeather";
	/**
	 * Three hours in seconds; the normal age after which the snapshot counts as expired.
	 */
	private static final long DEFAULT_EXPIRATION_AGE_SEC = 3 * 3600;
	/**
	 * Longer expiration age, used when presentationSafeExpirationAge is set.
	 */
	private static final long PRESENTATION_SAFE_EXPIRATION_AGE_SEC = 8 * 3600;
			
	/**
	 * 4800 s is 80 minutes; updateExpired uses it for a PWS station even when
	 * presentationSafeExpirationAge is set.
	 */
	private static final long PWS_EXPIRATION_AGE_SEC = 4800;

	public MomentWeather weather;
	public boolean presentationSafeExpirationAge = false; // set to true to use the longer expiration age
	public Signal onChange;
	public Signal onNewTask;
	
	private Location myLocation;
	private WeatherUpdater myAutoUpdater;
	private JSONObject myDebugJson;
	private boolean myIsAutoUpdate;
	private boolean myIsExpired;
	/**
	 * A one-shot timer that updateExpired rearms with the remaining lifetime; its tick calls
	 * setExpired(true).
	 */
	private DelayTimer myExpirationTimer;
	/**
	 * Provider id taken from the last applied model, which can differ from myProviderId.
	 */
	private String myLastResponseProviderId;
	private WeatherLink myWeatherLink;
	/**
	 * Provider id put into every request that createRequest builds; setProviderId changes it and
	 * triggers an update.
	 */
	private String myProviderId;

	private ThreadController myThreadController;

	/**
	 * The thread controller comes from the location, so model updates run on the location's
	 * thread. The timer's 1000 ms delay is only a placeholder, because updateExpired sets the real
	 * delay before each start.
	 */
	public CurrentWeather (Location wm) {
		this.myIsAutoUpdate = false;
		this.myIsExpired = false;
		
		this.myLocation = wm;
		this.myThreadController = wm.getThreadController();

		this.weather = new MomentWeather();
		this.myExpirationTimer = new DelayTimer(1000L, 1);
		this.myExpirationTimer.onTick.add(this.tickExpired);
		this.myWeatherLink = new WeatherLink();

		this.myAutoUpdater = new WeatherUpdater(wm);
		this.myAutoUpdater.name = "current/" + this.myLocation.name;

		// These listeners stay registered until dispose(); they are held in fields so the same
		// instances can be removed.
		WeatherManager.geti().onNewTask.add(this.onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.add(this.onWeatherChange);
		WeatherManager.geti().onProviderChange.add(this.onGlobalProviderChange);

		this.onChange = new Signal();
		this.onNewTask = new Signal();
	}
	
	/**
	 * Listeners are removed at once, but the updater, location and controller are nulled in a
	 * runnable on the App thread. Runnables queued there earlier then see myLocation as null and
	 * return early.
	 */
	public void dispose () {
		this.myExpirationTimer.stop();
		
		WeatherManager.geti().onNewTask.remove(this.onLoadTaskLaunch);
		WeatherManager.geti().getCache().onWeatherChange.remove(this.onWeatherChange);
		WeatherManager.geti().onProviderChange.remove(this.onGlobalProviderChange);
		
		App.getInstance().threadController.runOnThread(new Runnable() {
			@Override
			public void run () {
				CurrentWeather.this.myAutoUpdater.dispose();
				CurrentWeather.this.myAutoUpdater = null;
				CurrentWeather.this.myLocation = null;
				CurrentWeather.this.myThreadController = null;
			}
		});
	}

	/**
	 * Gives the auto-updater a request rebuilt for the location's current id and provider, then
	 * refreshes from the cache.
	 */
	public void onLocationChange () {
		WeatherRequest request = this.createRequest();
		this.myAutoUpdater.setRequest(request);
		this.update();
	}
	
	/**
	 * Creates the request for current weather.
	 */
	public WeatherRequest createRequest () {
		String locationId = this.myLocation.getId();
		WeatherRequest r = this.myLocation.getManager().createWeatherRequest(locationId, "current", this.myProviderId);
		r.clientItem = this.myLocation.clientItem;
		return r;
	}

	/**
	 * Looks for current weather task in WeatherManager, if any found return it, otherwise creates, starts and returns new task.
	 */
	@Nullable
	@UiThread
	public WeatherLoadTask reload (boolean ignoreLocalCache) {
		if (YoServer.geti() == null) return null;
		
		WeatherRequest r = this.createRequest();
		// A single flag controls both the local-cache and the server-cache bypass.
		r.ignoreLocalCache = ignoreLocalCache;
		r.ignoreServerCache = ignoreLocalCache;
	
		WeatherManager wm = WeatherManager.geti();
		// An existing task for the same location, part and provider is returned as it is, even if
		// its cache flags differ from ignoreLocalCache.
		WeatherLoadTask t = wm.findWeatherTask(r.getLocationId(), "current", r.getProviderId());
		if (t != null) return t;
		
		t = new WeatherLoadTask(r);
		t.setName(t.getName() + ", from MetarCurrentWeather.post()");
		t.start();
		
		return t;
	}
	
	/**
	 * Example: with the default limit and an age of 2 h, afterSec is 3600, so the timer fires
	 * after 3,601,000 ms. At an age of 4 h afterMs is negative and the snapshot is expired at
	 * once. An update time of zero, or a timestamp in the future, leaves it not expired with the
	 * timer stopped.
	 */
	private void updateExpired () {
		this.setExpired(false);
		this.myExpirationTimer.stop();
		
		long updateTimestampMs = this.getWeather().updateTime.value;
		if (updateTimestampMs == 0) return;
		// The division gives float seconds, and the cast to long truncates any fraction.
		long ageSec = (long) ((TimeUtils.getNowGmt() - updateTimestampMs) / 1000f);
		if (ageSec < 0) return;
		long expirationAgeSec = this.presentationSafeExpirationAge ? PRESENTATION_SAFE_EXPIRATION_AGE_SEC : DEFAULT_EXPIRATION_AGE_SEC;
		
		StationInfo si = this.myLocation.getInfo().getStationInfo();
		if (si != null) {
			if (si.isPws()) expirationAgeSec = PWS_EXPIRATION_AGE_SEC;
		}

		long afterSec = expirationAgeSec - ageSec;
		long afterMs = afterSec * 1000;
		
		if (afterMs < 0) {
			this.setExpired(true);
			return;
		}
		
		// one extra second past the expiration age
		this.myExpirationTimer.setDelay(afterMs + 1000);
		this.myExpirationTimer.setRepeatLimit(1);
		this.myExpirationTimer.start();
	}
	
	public void setExpired (boolean v) {
		// Only a real change dispatches onChange, so repeating the same value is silent.
		if (this.myIsExpired == v) return;
		
		this.myIsExpired = v;
		
		this.onChange.dispatch(new ObjectEvent("change", new Object()));
	}
	
	public boolean isExpired () {
		return this.myIsExpired;
	}

	/**
	 * Forwards a new NewTaskEvent only when the task's location id equals the resolved id, its
	 * part is "current" and its provider equals the location's "current" provider, not
	 * myProviderId. After dispose it ignores every event.
	 */
	@SuppressWarnings("unused")
	public EventListener onLoadTaskLaunch = new EventListener() {
		@Override
		public void onEvent (Event e) {
			if (CurrentWeather.this.myLocation == null) return;
			
			NewTaskEvent event = (NewTaskEvent)e;
			WeatherLoadTask task = (WeatherLoadTask)event.getTask();
			WeatherRequest r = task.getRequest();
			
			String locationId = r.getLocationId();
			
			if (!CoreUtil.equalsNullSafe(locationId, CurrentWeather.this.getResolvedId()))
				return;
			
			String part = r.getRequestId();
			if (!CoreUtil.equalsNullSafe(part, "current")) return;
			
			String providerId = r.getProviderId();
			String currentProviderId = CurrentWeather.this.myLocation.getProviderId("current");
			if (!CoreUtil.equalsNullSafe(providerId, currentProviderId)) return;
			
			event = new NewTaskEvent(task);
			CurrentWeather.this.onNewTask.dispatch(event);	
		}
	};

	/**
	 * The id and part checks run inside the runnable on the location thread, so they compare
	 * against the resolved id at that moment. A match calls update() to re-read the cache.
	 */
	@SuppressWarnings("unused")
	private EventListener onWeatherChange = new EventListener() {

		@Override
		public void onEvent (Event e) {
			final WeatherCache.WeatherChangeEvent ev = (WeatherCache.WeatherChangeEvent)e;
			final String locationId = ev.locationId;
			final String part = ev.requestId;
			
			if (myLocation == null) throw new RuntimeException("myLocation is null");
			if (myLocation.isDisposed()) return;

			CurrentWeather.this.myThreadController.runOnThread(new Runnable() {
				@Override
				public void run () {
					if (!CoreUtil.equalsNullSafe(locationId, CurrentWeather.this.getResolvedId()))
						return;
					
					if (!CoreUtil.equalsNullSafe(part, "current")) return;

					CurrentWeather.this.update();
				}
			});
		}
	};

	/**
	 * On the location thread it skips locations with no id. Otherwise it rebuilds the updater's
	 * request, refreshes from the cache and fires onChange. It then queues reload(false) on the
	 * App thread, which starts or reuses a load task for the new provider.
	 */
	private EventListener onGlobalProviderChange = new EventListener () {
		@Override
		public void onEvent (Event e) {
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run () {
					if (myLocation.getId() == null) return;
					
					WeatherRequest r = createRequest();
					myAutoUpdater.setRequest(r);
					update();
					
					ObjectEvent e = new ObjectEvent("change", new Object());
					onChange.dispatch(e);
					
					App.getInstance().threadController.runOnThread(new Runnable() {
						@Override
						public void run () {
							reload(false);
						}
					});
				}
			});
		}
	};
	
	@SuppressWarnings("unused")
	private EventListener tickExpired = new EventListener() {
		
		@Override
		public void onEvent (Event e) {
			CurrentWeather.this.setExpired(true);
		}
	};
	
	/**
	 * The log line reads myLocation.clientItem, so it needs myLocation set; the work itself is
	 * deferred to the App thread.
	 */
	private void update () {
		Logger.log("CurrentWeather.update(), citem=" + this.myLocation.clientItem);
		App.getInstance().threadController.runOnThread(new Runnable() {
			@Override
			public void run() {
				if (CurrentWeather.this.myLocation == null) {
					// dispose() may have run before this was executed
					return;
				}
				mainUpdate();
			}
		});
	}

	@MainThread
	private void mainUpdate() {
		LocationManager lm = this.myLocation.getManager();
		
		Logger.log("CurrentWeather.update(), myLocation.isGeoLocation()=" + this.myLocation.isGeoLocation());
		// Geo locations take the best transient entity for "current"; other locations look up the
		// cache entity for a freshly built request.
		if (this.myLocation.isGeoLocation()) {
			lm.findBestTransientWeatherEntity(true, "current", new OnBestWeatherEntityReady());
		} else {
			WeatherRequest r = this.createRequest();
			lm.requestCacheWeatherEntity(true, r, new OnBestWeatherEntityReady());
		}
	}
	
	/**
	 * The entity passed in may be null; updateOnCacheEntityReady handles that case.
	 */
	private class OnBestWeatherEntityReady implements WeatherCacheEntity.Callback {
		@Override
		public void run (final WeatherCacheEntity entity) {
			if (CurrentWeather.this.myLocation == null) return;
			Logger.log("CurrentWeather.mainUpdate.callback(), locationResolvedId=" + CurrentWeather.this.myLocation.getResolvedId() + ", citem=" + CurrentWeather.this.myLocation.clientItem + ", entity.expired=" + (entity != null ? entity.isExpired() : "null"));

			if (CurrentWeather.this.myLocation == null) return;

			CurrentWeather.this.updateOnCacheEntityReady(entity);
		}
	}
	
	private void updateOnCacheEntityReady (@Nullable WeatherCacheEntity entity) {
		// While debug JSON is set, it replaces whatever the cache returned with a synthetic entity
		// whose model is read from that JSON.
		if (this.myDebugJson != null) {
			entity = new WeatherCacheEntity("debug", "debug", "debug");
			
			CurrentWeatherModel m = new CurrentWeatherModel();
			m.readJson(this.myDebugJson);
			
			entity.setWeatherModel(m);
		}

		// The runnable on the location thread works on this clone rather than on the entity it was
		// handed.
		final WeatherCacheEntity glEntity = entity != null ? (WeatherCacheEntity)entity.clone() : null;
		
		Logger.log("CurrentWeather.updateOnCacheEntityReady(), entity=" + entity + ", citem=" + this.myLocation.clientItem);
		
		this.myThreadController.runOnThread(new Runnable() {
			@Override
			public void run () {
				if (myLocation == null || myLocation.isDisposed()) return;
				
				glUpdateOnCacheEntityReady(glEntity);
			}
		});
	}
	
	private void glUpdateOnCacheEntityReady (@Nullable WeatherCacheEntity glEntity) {
		Logger.log("CurrentWeather.glUpdateOnCacheEntityReady(), glEntity=" + glEntity + ", entity.expired=" + (glEntity != null ? glEntity.isExpired() : "null") + ", citem=" + this.myLocation.clientItem);
		CurrentWeatherModel m = glEntity != null ? (CurrentWeatherModel)glEntity.getWeatherModel() : null;
		// With no model the weather is cleared and the method returns without rechecking expiry or
		// dispatching onChange.
		if (m == null) {
			this.weather.clear();
			return;
		}

		this.myLastResponseProviderId = m.weather.providerId;

		this.weather.setContent(m.weather);
		
		// The error is set after the content and before apply(), so apply() sees both.
		LoadError error = glEntity.getError();
		Logger.log("error=" + error);
		if (error != null) {
			this.weather.setError(error.getErrorCode(), error.getMessage());
		}
		
		this.weather.apply();
		this.myWeatherLink = m.weather.link;
		
		// Expiry is recomputed from the new update time before listeners are told, so onChange
		// handlers read a current isExpired().
		this.updateExpired();
		
		this.onChange.dispatch(new ObjectEvent("change", new Object()));
	}

	/**
	 * Only a real change reaches the updater, and it does so on the App thread.
	 */
	public void setAutoUpdate (final boolean v) {
		if (this.myIsAutoUpdate == v) return;
		
		this.myIsAutoUpdate = v;
		
		App.getInstance().threadController.runOnThread(new Runnable() {
			@Override
			public void run () {
				// the updater is gone once dispose() has run
				if (CurrentWeather.this.myAutoUpdater != null) {
					CurrentWeather.this.myAutoUpdater.run(v);
				}
			}
		});
	}
	
	public MomentWeather getWeather () {
		return this.weather;
	}
	
	public boolean have () {
		return weather.have; 
	}
	
	public String resolveProviderId () {
		return this.myLocation.resolveProviderId("current");
	}
	
	public WeatherLink getWeatherLink () {
		return myWeatherLink;
	}
	
	public long getUpdateTime () {
		return this.weather.updateTime.value;
	}
	
	private String getResolvedId () {
		return this.myLocation.getResolvedId();
	}
	
	public String getLastResponseProviderId () {
		return this.myLastResponseProviderId;
	}
	
	public WeatherUpdater getAutoUpdater () {
		return this.myAutoUpdater;
	}
	
	/**
	 * Reloads only when the id really changes. The new id goes into the next createRequest,
	 * including the one mainUpdate makes for non-geo locations.
	 */
	public void setProviderId (String v) {
		if (CoreUtil.equalsNullSafe(this.myProviderId, v)) return;
		this.myProviderId = v;
		
		this.update();
	}
	
	/**
	 * Setting null makes the next update use the cache data again.
	 */
	public void setDebugJson (JSONObject v) {
		this.myDebugJson = v;
		this.update();
	}
	
	/**
	 * Gives the last response provider, the expired flag and the weather's own text, on separate
	 * lines.
	 */
	@Override
	public String toString () {
		return "provider=" + this.myLastResponseProviderId
				+ "\n" 
				+ "expired=" + this.isExpired()
				+ "\n"
				+ this.weather.toString();
	}
}
