/*
 * Represents one selectable location, whose id may be the "#home" alias, and keeps its resolved
 * id, LocationInfo, weather and transient state in step. setId resolves the alias, moves the
 * listeners onto the new info and weather, and dispatches a switched delta. Later info,
 * geolocation, home-manager and weather events add to the same pending LocationDelta through
 * requestDelta(), and apply() sends it on onChange. Info and manager events are re-posted to the
 * thread controller captured at construction, and dispose() detaches the listeners and nulls the
 * manager and controller, which isDisposed() checks.
 */
package yo.lib.model.location;

import io.fabric.sdk.android.Fabric;

import com.crashlytics.android.Crashlytics;

import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.weather.LocationWeather;
import yo.lib.model.location.weather.LocationWeatherDelta;

public final class Location {
	static public String ID_HOME = "#home";
	/**
	 * 30 * 60 * 1000 = 1800000 ms, the window after the geolocation timestamp during which a
	 * geolocated home counts as transient.
	 */
	static public long TRANSIENT_TIMEOUT_MS = 30 * 60 * 1000;
	public String name;
	public String clientItem;
	/**
	 * Corresponding weather for this location.
	 */
	public LocationWeather weather;
	/**
	 * Type is {@link LocationDelta}
	 */
	public Signal onChange;
	private LocationManager myManager;
	private ThreadController myThreadController;
	private String myId;//NOTE: may be location's alias
	private String myResolvedId;//NOTE: actual location's id
	/**
	 * The cached info for myResolvedId whose onChange this location observes, and the one whose
	 * listener must be removed before it is replaced.
	 */
	private LocationInfo myResolvedInfo;
	private SunMoonStateComputer mySunMoonStateComputer;
	private boolean myIsDisposed;
	/**
	 * The pending change set, null when nothing waits to be dispatched.
	 */
	private LocationDelta myDelta;
	private boolean myIsTransient = false;
	private DelayTimer myTransientTimeout;
	/**
	 * Records whether onLocationManagerChange is registered, so add and remove stay paired across
	 * setId and dispose.
	 */
	private boolean myIsListeningHomeChange = false;
	
	private final EventListener onTransientTimeout = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			// Recomputes the transient state once the window has run out, then dispatches the
			// transientLocation flag that updateTransient set.
			updateTransient();
			apply();
		}
	};
	
	private EventListener onResolvedInfoChange = new EventListener () {
		@Override
		public void onEvent(Event e) {
			final LocationInfoDelta delta = (LocationInfoDelta)((ObjectEvent)e).payload;
			if (myThreadController == null) return;
			// The info may change on another thread, so the work hops to this location's
			// controller. The disposed check inside drops events queued before dispose.
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					onLocationInfoChange(delta);
				}
			});
		}
	};
	
	private EventListener onGeoLocationInfoChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			// A geolocation change can alter what "#home" resolves to, so the id is re-resolved
			// and the info listener is moved before the change is forwarded with the home flag.
			myResolvedId = resolveId(myId);
			LocationInfo info = LocationInfoCollection.geti().get(myResolvedId);
			if (myResolvedInfo != null) {
				myResolvedInfo.onChange.removeListener(onResolvedInfoChange);
			}
			myResolvedInfo = info;
			if (myResolvedInfo == null) return;
			myResolvedInfo.onChange.addListener(onResolvedInfoChange);
			final LocationInfoDelta delta = (LocationInfoDelta)((ObjectEvent)event).payload;
			if (myThreadController == null) return;
			myThreadController.runOnThread(new Runnable() {
				@Override
				public void run() {
					if (myIsDisposed) return;
					requestDelta().home = true;
					onLocationInfoChange(delta);
				}
			});
		}
	};
	
	private EventListener onWeatherChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			LocationWeatherDelta weatherDelta = (LocationWeatherDelta)((ObjectEvent)event).payload;
			LocationDelta d = requestDelta();
			// If a weather delta is already pending, it is replaced by an all-changed delta rather
			// than merged, so no partial change is lost.
			if (d.weather != null) {
				 weatherDelta = new LocationWeatherDelta();
				 weatherDelta.all = true;
			}
			d.weather = weatherDelta;
			apply();
		}
		
	};
	
	private EventListener onLocationManagerChange = new EventListener () {

		@Override
		public void onEvent(Event e) {
			LocationManagerDelta delta = (LocationManagerDelta)((ObjectEvent)e).payload;
			// Only full or home changes in the manager can alter what "#home" resolves to, so
			// other changes are ignored.
			if (delta.all || delta.home) {
				if (myThreadController == null) {
					Logger.logCallStack();
					return;
				}
				myThreadController.queueEvent(new Runnable() {
					
					@Override
					public void run() {
						// dispose() nulls the controller, so a runnable that was queued before
						// dispose exits here.
						if (myThreadController == null) return;//if disposed
						String newId = resolveId(myId);
						// The home id still resolves to the same location, so no listener or
						// weather work is needed.
						if (CoreUtil.equalsNullSafe(myResolvedId, newId)) return;
						if (myResolvedId != null) {
							LocationInfo oldInfo = LocationInfoCollection.geti().get(myResolvedId);
							if (oldInfo != null) oldInfo.onChange.removeListener(onResolvedInfoChange);
						}
						LocationInfo info = LocationInfoCollection.geti().get(newId);
						myResolvedId = newId;
						if (info == null) throw new RuntimeException("info is null, id=" + myId + ", resolvedId=" + newId);
						info.onChange.addListener(onResolvedInfoChange);
						myResolvedInfo = info;
						// The weather is switched and applied for the new info before the home and
						// all flags are dispatched.
						weather.onLocationSwitch();
						weather.apply();
						myDelta = requestDelta();
						myDelta.home = true;
						myDelta.all = true;
						apply();
					}
				});
			}
			
		}
		
	};
	
	
	public Location(LocationManager manager, String name) {
		myManager = manager;
		this.name = name;
		clientItem = name;
		manager.getGeoLocationInfo().onChange.addListener(onGeoLocationInfoChange);
		// The location must be created on a thread that has a controller; that controller is used
		// for every later thread hop.
		myThreadController = ThreadManager.current();
		if (myThreadController == null) throw new RuntimeException("threadController is null");
		weather = new LocationWeather(this);
		onChange = new Signal();
		myTransientTimeout = new DelayTimer(TRANSIENT_TIMEOUT_MS, 1);
		myTransientTimeout.onTick.addListener(onTransientTimeout);
	}
	
	public void dispose() {
		// The flag is set first, so runnables already queued on the controller see it and do
		// nothing.
		myIsDisposed = true;
		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.removeListener(onResolvedInfoChange);
			weather.onChange.removeListener(onWeatherChange);
		}
		weather.onChange.removeListener(onWeatherChange);
		weather.dispose();
		weather = null;
		myTransientTimeout.stop();
		myTransientTimeout.onTick.removeListener(onTransientTimeout);
		myTransientTimeout = null;
		myManager.getGeoLocationInfo().onChange.removeListener(onGeoLocationInfoChange);
		// The manager listener is removed only if updateHomeChangeListener registered it.
		if (myIsListeningHomeChange) {
			myManager.onChange.removeListener(onLocationManagerChange);
		}
		myManager = null;
		myThreadController = null;
	}
	
	/**
	 * The requested id is resolved first, for example "#home" through the manager. An id whose
	 * info is incomplete is logged and skipped without changing any state.
	 */
	public void setId(String locationId) {
		if (locationId == null) throw new IllegalArgumentException("locationId is null");
		if(CoreUtil.equalsNullSafe(myId, locationId)) return;
		String resolvedId = resolveId(locationId);
		LocationInfo localInfo = LocationInfoCollection.geti().get(resolvedId);
		
		// When Fabric is initialized, a missing info records the requested id as a Crashlytics key
		// and then throws.
		if(localInfo == null && Fabric.isInitialized()) {
			Crashlytics.setString("id", locationId);
			throw new IllegalStateException("info missing");
		}
		
		if(!localInfo.isComplete())
		{
			Logger.logSevere("Location.setId(), info is incomplete, id=" + resolvedId + ", skipped");
			return;
		}

		// The old listeners are detached before the fields change, so events from the previous
		// info or weather no longer reach this location.
		if (myResolvedInfo != null) {
			myResolvedInfo.onChange.removeListener(onResolvedInfoChange);
			weather.onChange.removeListener(onWeatherChange);
		}
		myId = locationId; 
		myResolvedId = resolvedId;
		if (myResolvedId == null ) throw new RuntimeException("resolvedId is null");
		myResolvedInfo = localInfo;
		updateHomeChangeListener();
		updateTransient();
		// The weather is switched and applied before its listener is re-added, so the switch is
		// not echoed through onWeatherChange. Its changes are carried by the all and switched
		// flags instead.
		weather.onLocationSwitch();
		weather.apply();
		weather.onChange.addListener(onWeatherChange);
		myResolvedInfo.onChange.addListener(onResolvedInfoChange);
		myDelta = requestDelta();
		myDelta.all = true;
		myDelta.switched = true;
		apply();
	}
	
	public LocationInfo resolveCityInfo() {
		return LocationInfoCollection.geti().get(resolveCityId(myResolvedId));
	}
	/**
	 * Only a geolocated home can be transient, and a timestamp of 0 leaves it non-transient. For
	 * example, a timestamp 10 minutes old gives 1800000 - 600000 = 1200000 ms left, so the
	 * location is transient and the timer is set to 20 minutes. A delta flag is raised only when
	 * the state flips.
	 */
	private void updateTransient() {
		boolean isTransient = false;
		long transientExpiredMs = -1;
		boolean isGeoLocation = isGeoLocation();
		if(isGeoLocation) {
			long geoLocationTime =  getGeoLocationInfo().getLocationIdTimestamp();
			long now = TimeUtils.getNowGmt();
			if (geoLocationTime != 0) {
				transientExpiredMs = TRANSIENT_TIMEOUT_MS - (now - geoLocationTime);
				isTransient = transientExpiredMs > 0 ? true : false;
			}
		}
		if (myIsTransient == isTransient) return;
		myIsTransient = isTransient;
		if (isTransient) {
			if (transientExpiredMs <= 0) throw new RuntimeException("transientExpiredMs=" + transientExpiredMs);
			myTransientTimeout.setDelay(transientExpiredMs);
			// Cancelling before start restarts the countdown with the new delay instead of keeping
			// an earlier one.
			myTransientTimeout.cancel();
			myTransientTimeout.start();
		}
		requestDelta().transientLocation = true;
	}
	
	public String getId() {
		return myId;
	}
	
	public String getResolvedId() {
		return myResolvedId;
	}
	
	/**
	 * The weather listener is detached while the weather processes the info change. This folds the
	 * weather's pending delta into this location's delta and dispatches the two together in one
	 * event.
	 */
	private void onLocationInfoChange(LocationInfoDelta delta) {
		updateTransient();
		requestDelta().info = delta != null;
		weather.onChange.removeListener(onWeatherChange);
		weather.onLocationInfoChange(delta);
		requestDelta().info = true;
		requestDelta().weather = weather.getDelta();
		weather.apply();
		weather.onChange.addListener(onWeatherChange);
		if (getInfo() == null) throw new RuntimeException("LocationInfo is null");
		apply();
	}
	
	public LocationDelta requestDelta() {
		if (myDelta == null) myDelta = new LocationDelta();
		return myDelta;
	}
	
	/**
	 * The delta is cleared before dispatch, so a listener that requests a delta starts a new
	 * batch.
	 */
	public void apply() {
		if (myDelta == null) return;
		ObjectEvent e = new ObjectEvent("change", myDelta);
		myDelta = null;
		onChange.dispatch(e);
	}
	
	/**
	 * The manager is observed only while the id is "#home", since only then can manager changes
	 * alter the resolved id.
	 */
	private void updateHomeChangeListener() {
		boolean isHome = ID_HOME.equals(myId);
		if(isHome && myManager == null) {
			Logger.failWith("myManager is null");
			return;
		}
		if (myIsListeningHomeChange != isHome) {
			myIsListeningHomeChange = isHome;
			if (isHome) {
				myManager.onChange.addListener(onLocationManagerChange);
			} else {
				myManager.onChange.removeListener(onLocationManagerChange);
			}
		}
	}
	
	public LocationInfo getInfo() {
		return LocationInfoCollection.geti().get(myResolvedId);
	}
	
	public ThreadController getThreadController() {
		return myThreadController;
	}
	
	public boolean isDisposed() {
		return myThreadController == null;
	}

	/**
	 * "#home" maps to the manager's home id, or to a built-in default id when there is none. Every
	 * id, alias or not, is then normalized.
	 */
	public String resolveId(String id) {
		if(id == null) return null;
		if (ID_HOME.equals(id)) {
			if (myManager != null) id = myManager.resolveHomeId();
			else Logger.logSevere("myManager missing, default id returned");
			if(id == null) id = "5128581"; // default location id
		}
		return LocationUtil.normalizeId(id);
	}
	
	public boolean isHome() {
		return CoreUtil.equalsNullSafe(ID_HOME, myId);
	}
	public boolean isGeoLocation() {
		// Geolocation applies only to the home alias, and this call needs a manager.
		return CoreUtil.equalsNullSafe(ID_HOME, myId) && myManager.isGeoLocationEnabled();
	}
	
	public GeoLocationInfo getGeoLocationInfo() {
		return myManager.getGeoLocationInfo();
	}

	public String getProviderId(String requestId) {
		String id = getId();
		return myManager.findProviderId(id, requestId);
	}

	public String resolveProviderId(String requestId) {
		String id = getId();
		return myManager.resolveProviderId(id, requestId);
	}
	
	/**
	 * A geolocated home prefers the geolocation's season. Otherwise the info's season is returned,
	 * which may be null.
	 */
	public String getSeasonId() {
		String seasonId = null;
		if(isGeoLocation()) {
			seasonId = getGeoLocationInfo().getSeasonId();
			if(seasonId != null) return seasonId;
		}
		seasonId = getInfo().getSeasonId();
		if(seasonId != null) return seasonId;
		return seasonId;
	}
	
	/**
	 * One computer is created lazily and reused, so each call sets its time again before reading
	 * the sun's elevation.
	 */
	public boolean isNightAtGmt(long gmt)	{
		SunMoonStateComputer sunMoonStateComputer = requestSunMoonStateComputer();
		sunMoonStateComputer.setTime(gmt);
		// night when the sun is below the horizon
		return sunMoonStateComputer.getSunPosition(myResolvedInfo.getEarthPosition()).elevation < 0.0;
	}
	
	public SunMoonStateComputer requestSunMoonStateComputer() {
		if (mySunMoonStateComputer == null) mySunMoonStateComputer = new SunMoonStateComputer();
		return mySunMoonStateComputer;
	}

	public LocationManager getManager()
	{
		return myManager;
	}

	public boolean isTransient() {
		return myIsTransient;
	}

	/**
	 * Returns the server's city id when the info has one, otherwise the id itself. An unknown id
	 * is reported to Crashlytics as a non-fatal error and returns null.
	 */
	static public String resolveCityId(String id) {
		LocationInfo info = LocationInfoCollection.geti().get(id);
		if (info == null) {
			Crashlytics.setString("locationId", id);
			Crashlytics.logException(new IllegalStateException("location not found for id"));
			return null;
		}
		String cityId = info.getServerInfo().getCityId();
		if (cityId != null) return cityId;
		return id;
	}

}
