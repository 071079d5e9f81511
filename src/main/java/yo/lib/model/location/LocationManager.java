/*
 * Keeps the app's location state: the selected id, a fixed home id, the geo-location and
 * IP-detected home sources, and an ordered recents list whose favorites sit at the front. Mutators
 * record what changed in one pending LocationManagerDelta from requestDelta(), and apply() later
 * hands it to onChange listeners through the thread controller, so several changes merge into one
 * dispatch. resolveId() turns the home alias into a concrete id by priority, and the weather
 * helpers use it to build requests, choose providers and search cached weather across visited
 * geo-locations. State is saved and restored as two JSON blocks, recents and favorites, through
 * matching read and write methods.
 */
package yo.lib.model.location;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.App;
import rs.lib.astro.EarthPosition;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.TaskEvent;
import rs.lib.app.ThreadController;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.server.LandscapeServer;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherCacheEntity.Callback;
import yo.lib.skyeraser.util.EraserLog;
import yo.lib.yogl.stage.landscape.LandscapeInfo;
import yo.lib.yogl.stage.landscape.LandscapeInfoCollection;
import yo.lib.yogl.stage.landscape.LocalLandscapeInfo;

/**
 * Shared fields are guarded by the instance monitor in the synchronized methods, while apply()
 * leaves the lock before scheduling listener dispatch.
 */
public class LocationManager {
	/**
	 * Cap on recents: purgeOldRecents trims non-favorite entries beyond it and
	 * readRecentLocationsJson reads at most this many entries.
	 */
	public final static int MAX_RECENTS_SIZE = 30;
	private static final String LOG_TAG = "LocationManager";
	/**
	 * May hold the home alias Location.ID_HOME rather than a concrete id, as after
	 * selectHomeLocation; resolveId() maps it.
	 */
	private String mySelectedId;
	/**
	 * Explicitly chosen home; second in resolveId's home priority, after the geo-location id when
	 * geo-location is enabled.
	 */
	private String myFixedHomeId;
	/**
	 * Pending changes not yet dispatched; created lazily by requestDelta and taken and cleared by
	 * apply.
	 */
	private LocationManagerDelta myDelta;
	private GeoLocationInfo myGeoLocationInfo;
	private IpLocationInfo myIpLocationInfo;
	/**
	 * Set while IP detection runs; cleared on a successful finish or on dispose.
	 */
	private LocationInfoDownloadTask myIpLocationDetectTask;

	/**
	 * Home only counts as changed when geo-location is enabled, since otherwise resolveId ignores
	 * the geo id; apply() still runs to flush any other pending changes.
	 */
	private EventListener onLastGeoLocationChange = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if(myIsGeoLocationEnabled) {
                requestDelta().home = true;
            }
            apply();
        }
    };
	/**
	 * Cancelled or failed runs return early and keep both the listener and the task reference, so
	 * getIpLocationDetectTask still returns the task. A successful run stores only the server
	 * location id as the IP location, marks the info auto-detected with a fixed landscape id, and
	 * invalidates so the next apply() reports everything changed.
	 */
	private EventListener onIpLocationDetectFinish = new EventListener() {
	    @Override
	    public void onEvent(Event event) {
            TaskEvent e = (TaskEvent)event;
            LocationInfoDownloadTask task = (LocationInfoDownloadTask)e.getTask();
            if (task.isCancelled()) return;
            if (task.getError() != null) {
                Logger.logSevere("ipLocationDetect task error...\n" + task.getError());
                return;
            }
            task.onFinishSignal.removeListener(this);
            myIpLocationDetectTask = null;
            LocationInfo info = task.getInfo();
            // Detection is only meant to run while no IP location is known;
            // startIpLocationDetectTask checks the same condition before starting.
            if (myIpLocationInfo != null) {
                throw new IllegalStateException("IpLocation is not null, log...\n" + Logger.getLogBuffer());
            }
            myIpLocationInfo = new IpLocationInfo();
            myIpLocationInfo.setLocationId(info.getServerInfo().getId());
            Logger.log("ip location detected...\n" + info);
            info.setLandscapeId("com.yowindow.village");
            info.setIsAutoDetected(true);
            info.apply();
            invalidate();
            apply();
	    }
	};

    /**
     * Per-id metadata for recents; the order itself lives in myRecentLocations.
     */
    private static class RecentLocation {
		boolean isFavorite;
		
		public RecentLocation(boolean isFavorite) {
			super();
			this.isFavorite = isFavorite;
		}


		public RecentLocation() {
			super();
		}
		
	}
    
	/**
	 * Sent through onRecentMoved by setFavoriteLocation with the index an id had before and after
	 * it was moved.
	 */
	public static class RecentMoved extends Event {
		public int from;
		public int to;
		public RecentMoved(int fromIndex, int toIndex) {
			super("change");
			from = fromIndex;
			to = toIndex;
		}
		
	}

	/**
	 * Distance, 15 km by default, within which a visited geo-location's cached weather may stand
	 * in for the current one.
	 */
	private long myTransientWeatherRadiusMeters = 15000L;
	private boolean myIsGeoLocationEnabled=false;
	public Signal onChange = new Signal();
	public Signal onRecentMoved = new Signal();
	private GeoLocationMonitor myGeoLocationMonitor;

	private boolean myIsMonitoringGeoLocation = false;

	/**
	 * Ordered recents; the insert methods keep favorites in a leading block, and
	 * findLastFavoriteLocationIndex expects a map entry for every id listed here.
	 */
	private List<String> myRecentLocations = new ArrayList<String>();
	private Map<String, RecentLocation> myRecentLocationMap = new HashMap<String, RecentLocation>();
	private Context myContext;;

	public LocationManager () {
		myContext = App.geti().getContext();
        myGeoLocationInfo = new GeoLocationInfo();
	}
	
	/**
	 * Must run on the thread controller's second thread and throws otherwise. The geo listener is
	 * detached before the monitor is disposed, and any pending IP detection is cancelled.
	 */
	public void dispose() {
		if (Thread.currentThread() != App.geti().threadController.getThread2()) {
			throw new RuntimeException("Not main thread");	
		}
		if (myIsMonitoringGeoLocation) {
		    myGeoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange);
		    myIsMonitoringGeoLocation = false;
		}
		if (myGeoLocationMonitor != null) {
		    myGeoLocationMonitor.dispose();
            myGeoLocationMonitor = null;
            myGeoLocationInfo = null;
		}
		if (myIpLocationDetectTask != null) {
		    myIpLocationDetectTask.cancel();
		    myIpLocationDetectTask = null;
		}
	}
	
	/**
	 * Begins geo watching if the enabled flag is already set, for example by
	 * readFavoriteLocationsJson; the monitor must have been given through setGeoLocationMonitor
	 * first.
	 */
	public void start() {
        updateGeoLocationWatching();
    }

    /**
     * The early return makes repeated calls do nothing, so listener add and remove, and request
     * and release of watching, stay paired.
     */
    private void updateGeoLocationWatching() {
        if (myIsMonitoringGeoLocation == myIsGeoLocationEnabled) return;
        myIsMonitoringGeoLocation = myIsGeoLocationEnabled;
        if (!myIsGeoLocationEnabled) {
            myGeoLocationMonitor.onLastGeoLocationChange.removeListener(onLastGeoLocationChange);
            myGeoLocationMonitor.releaseWatching();
            return;
        }
        myGeoLocationMonitor.onLastGeoLocationChange.addListener(onLastGeoLocationChange);
        myGeoLocationMonitor.requestWatching();
    }

    /**
     * Five decimals with the US locale so the separator is always a dot; for example 12.3456789
     * gives "12.34568".
     */
    public static String formatEarthCoordinate(double d) {
		return String.format(Locale.US, "%.5f", d);
	}


	/**
	 * Add location ids to recent list
	 * @param ids
	 */
	public void putToRecents(List<String> ids) {
		synchronized (this) {
			Logger.logFormatted(LOG_TAG, "putToRecents: %d", ids.size());
			// The whole batch goes to the front in its given order, all as favorites, so the
			// favorites block grows; no purge runs here.
			myRecentLocations.addAll(0, ids);
			for(String id : ids) {
				myRecentLocationMap.put(id, new RecentLocation(true));
			}
		}

	}

	/**
	 * Removes tail entries while the list is over MAX_RECENTS_SIZE and stops at the first favorite
	 * it meets, so favorites are never trimmed. With 32 entries whose last is a non-favorite and
	 * second last a favorite, one entry goes and 31 remain.
	 */
	private void purgeOldRecents() {
		while (myRecentLocations.size() > MAX_RECENTS_SIZE) {
			String lastId = myRecentLocations.get(myRecentLocations.size()-1);
			boolean isFavorite = myRecentLocationMap.get(lastId).isFavorite;
			if (isFavorite) {
				break;
			}
			myRecentLocations.remove(myRecentLocations.size()-1);
			Logger.logFormatted(LOG_TAG, "removeOldRecents: removing %s", lastId);
		}
	}
	
	/**
	 * Get last location from recent list.
	 */
	@Nullable
	public synchronized String getRecentLocation() {
		// Index 0 is the first favorite when any exist, otherwise the newest non-favorite.
		if (myRecentLocations.isEmpty()) return null;
		return myRecentLocations.get(0);
	}

	/**
	 * Expects an id that is present in the recents map.
	 */
	public boolean isFavorite(String id) {
		RecentLocation recentLocationInfo = myRecentLocationMap.get(id);
		return recentLocationInfo.isFavorite;
	}
	
	
	/**
	 * Invalidates instead of setting only the recents flag, so the next apply() reports everything
	 * changed.
	 */
	public synchronized void clearRecents() {
		myRecentLocations.clear();
		myRecentLocationMap.clear();
		invalidate();		
	}

	public synchronized String getSelectedId() {
		return mySelectedId;
	}

	public synchronized void selectLocation(String id) {
		selectLocation(id, false);
	}

	public synchronized void selectLocation(String id, boolean skipRecents) {
		Logger.logFormatted(LOG_TAG, "selectLocation: id=%s, sr=%b", id, skipRecents);
		// Selecting the id already selected, null included, changes nothing and records no delta.
		if (CoreUtil.equalsNullSafe(mySelectedId, id)) return;
		mySelectedId = id;
		// Only a resolvable id reaches recents; a null id still updates the selection and the
		// delta.
		String resolvedId = resolveId(id);
		if(resolvedId != null) {
			if(!skipRecents) {
				// The raw home alias in recents is an error: thrown in test mode, only reported
				// otherwise, after which the resolved id is stored.
				if(Location.ID_HOME.equals(id)) {
					IllegalStateException throwable = new IllegalStateException("Home location not allowed in recents");
					if(Logger.testMode) {
						throw throwable;
					}
					Crashlytics.logException(throwable);
				}
				// Returning here leaves mySelectedId changed but sets no selection flag in the
				// delta.
				if(LocationInfoCollection.geti().get(resolvedId) == null) {
					Crashlytics.logException(new IllegalStateException("info missing, id="+id));
					return;
				}
				putToRecentsAndPurgeOld(resolvedId);
			}
		}
		requestDelta().selection = true;
	}

	/**
	 * Inserts one id after the favorites block, then trims the tail to the size cap.
	 */
	public synchronized void putToRecentsAndPurgeOld(String resolvedId) {
		if(Location.ID_HOME.equals(resolvedId)) {
			IllegalStateException throwable = new IllegalStateException("Home location not allowed in recents");
			if(Logger.testMode) {
				throw throwable;
			}
			Crashlytics.logException(throwable);
		}
		putToRecents(resolvedId);
		purgeOldRecents();
	}

	/**
	 * Handle newly selected location to write it to recent list
	 * @param locationId
	 */
	private synchronized void putToRecents(String locationId) {
		Logger.logFormatted(LOG_TAG, "putToRecents: %s", locationId);
		// Outside test mode an empty id is reported but still inserted.
		if (TextUtils.isEmpty(locationId)) {
			if (Logger.testMode) throw new RuntimeException("locationId can't be null or empty");
			Logger.analyticsAssert2("locationId can't be null or empty");
		}
		// The home alias is replaced by its resolved id so recents hold concrete ids.
		if(Location.ID_HOME.equals(locationId)) {
			if(Logger.testMode) {
				throw new RuntimeException("Home location not allowed in recents");
			}
			Logger.analyticsAssert("Home location not allowed in recents", CoreUtil.stackTraceToString(Thread.currentThread().getStackTrace()));
			locationId = resolveId(locationId);
		}
		int insertIndex = 0;
		// A favorite already present keeps its place; a non-favorite is removed and reinserted,
		// which moves it to the top of the non-favorite section.
		boolean exists = myRecentLocationMap.containsKey(locationId);
		if (exists) {
			RecentLocation recentLocationInfo = myRecentLocationMap.get(locationId);
			if (recentLocationInfo.isFavorite) {
				return;
			}
			myRecentLocations.remove(locationId);
		}
		// Non-favorites go right after the leading favorites; with favorites at 0 and 1 the id
		// lands at index 2, with none at index 0.
		int lastFavoriteLocationIndex = findLastFavoriteLocationIndex();
		if (lastFavoriteLocationIndex >= 0) {
			insertIndex = lastFavoriteLocationIndex + 1;
		}
		myRecentLocations.add(insertIndex, locationId);
		// An existing id keeps its map record.
		if (!exists) {
			myRecentLocationMap.put(locationId, new RecentLocation());
		}
	}

	/**
	 * An unknown id leaves both collections unchanged, but the recents flag is still set.
	 */
	public synchronized void removeRecent(String id) {
		EraserLog.log("LocationManager", "removeRecent: %s", id);
		myRecentLocations.remove(id);
		myRecentLocationMap.remove(id);
		requestDelta().recents = true;
	}
	
	public synchronized void setFavoriteLocation(String id, boolean isFavorite) {
		EraserLog.log("LocationManager", "setFavoriteLocation: %s, %b", id, isFavorite);
		// The home alias throws in every mode, unlike the recents checks, which only report
		// outside test mode.
		if (Location.ID_HOME.equals(id)) {
			throw new RuntimeException("Home location not allowed in favorites");
		}
		String resolvedId = resolveId(id);
		if (TextUtils.isEmpty(resolvedId)) {
			Crashlytics.logException(new IllegalStateException("locationId can't be null or empty"));
		}
		// The id must already be in recents.
		if (!myRecentLocationMap.containsKey(resolvedId)) {
			throw new RuntimeException("unknown location id" + resolvedId);
		}
		RecentLocation recentLocationInfo = myRecentLocationMap.get(resolvedId);
		if (recentLocationInfo.isFavorite == isFavorite) {
			return;
		}
		recentLocationInfo.isFavorite = isFavorite;
		// The id moves to the edge of the favorites block: after removal the scan finds the
		// remaining favorites. From [A,B,C] with A and B favorite, favoriting C gives from 2, last
		// favorite 1, insert at 2; unfavoriting A gives [B,A,C], from 0 to 1.
		int fromIndex = myRecentLocations.indexOf(resolvedId);
		myRecentLocations.remove(resolvedId);
		int lastFavoriteLocationIndex = findLastFavoriteLocationIndex();
		int insertIndex = 0;
		if (lastFavoriteLocationIndex >= 0) {
			insertIndex = lastFavoriteLocationIndex + 1;
		}
		myRecentLocations.add(insertIndex, resolvedId);
		// Listeners get the move at once, while the selection flag waits for a later apply().
		onRecentMoved.dispatch(new RecentMoved(fromIndex, insertIndex));
		requestDelta().selection = true;
	}

	/**
	 * Scans only the leading run of favorites and stops at the first non-favorite; returns -1 for
	 * an empty list or one that starts with a non-favorite, and later favorites are not counted.
	 */
	private int findLastFavoriteLocationIndex() {
		int lastFavoriteLocationIndex = -1;
		int n = myRecentLocations.size();
		for (int i = 0; i < n; i++) {
			String id = myRecentLocations.get(i);
			if (myRecentLocationMap.get(id).isFavorite) {
				lastFavoriteLocationIndex = i;
			}
			else {
				break;
			}
		}
		return lastFavoriteLocationIndex;
	}

	/**
	 * Keeps each entry's stored favorite flag.
	 */
	public synchronized void readRecentLocationsJson(JSONObject jo) throws JSONException {
		readRecentLocationsJson(jo, false);
	}

	public void readRecentLocationsJson(JSONObject jo, boolean isFavorite) throws JSONException {
		synchronized (this) {
			if (jo == null) return;
			JSONArray ja = JsonUtil.wrapInArray(jo.get("location"));
			// Reads at most MAX_RECENTS_SIZE entries, so 45 stored entries give 30 reads; skipped
			// entries count toward that limit, so fewer may be kept.
			int count = Math.min(ja.length(), MAX_RECENTS_SIZE);
			// The order list is replaced while the map keeps earlier records, which new entries
			// overwrite by id.
			myRecentLocations = new ArrayList<String>();
			Logger.logFormatted(LOG_TAG, "readRecentLocationsJson: %d", count);
			for (int i = 0; i < count; i++) {
				Object ob = ja.get(i);
				if (!(ob instanceof JSONObject)) {
					Logger.analyticsAssert("LocationManager.readRecentLocationsJson()", "ob=" + ob);
					continue;
				}
				JSONObject lo = ja.getJSONObject(i);
				String id = JsonUtil.getString(lo, "id");
				boolean isEntryFavorite = JsonUtil.getBoolean(lo, "isFavorite", false);
				// When the caller passes true, every entry becomes a favorite whatever its stored
				// flag.
				if (isFavorite) {
					isEntryFavorite = true;
				}
				// Normalized the same way resolveId treats non-home ids, before the info lookup.
				id = LocationUtil.normalizeId(id);
				LocationInfoCollection lic = LocationInfoCollection.geti();
				// check if this recent location is known
				LocationInfo info = lic.get(id);
				// Entries without a LocationInfo are reported and dropped.
				if (info == null) {
					Crashlytics.setString("id", id);
					Crashlytics.logException(new IllegalStateException("info missing, location restore skipped"));
					continue;
				}
				myRecentLocations.add(id);
				myRecentLocationMap.put(id, new RecentLocation(isEntryFavorite));
			}
			// Flags everything changed; listeners hear of it only on the next apply().
			myDelta = requestDelta();
			myDelta.all = true;
		}
	}

	public synchronized void readFavoriteLocationsJson(JSONObject jo) throws JSONException {
		if (jo == null) return;
		// Home and selection are cleared first, so they stay null when their keys are absent or
		// point to unknown locations.
		myFixedHomeId = null;
		mySelectedId = null;
		// Reading the flag does not start watching; start() then syncs watching to it.
		myIsGeoLocationEnabled = JsonUtil.getBoolean(jo, "geoLocationEnabled", false);
		JSONObject geoLocationJson = null;
		if(jo.has("geoLocation")) {
			geoLocationJson = jo.getJSONObject("geoLocation");
		}
	    JSONObject lastGeoLocationJson = null;
		if(jo.has("lastGeoLocation")) {
			lastGeoLocationJson = jo.getJSONObject("lastGeoLocation");
		}
		// Geo info is re-read only when at least one of its two blocks is present.
		if (geoLocationJson != null || lastGeoLocationJson != null) {
		    myGeoLocationInfo.readJson(geoLocationJson, lastGeoLocationJson);
	        myGeoLocationInfo.apply();
		}
		if(jo.has("ipLocation")) {
            JSONObject ipLocationJson = jo.getJSONObject("ipLocation");
            // An existing IP info object is reused and overwritten.
            if (myIpLocationInfo == null) {
                myIpLocationInfo = new IpLocationInfo();
            }
            myIpLocationInfo.readJson(ipLocationJson);
        }
		String id = JsonUtil.getString(jo, "homeLocationId");
		// Home is read before selection because the selection check below resolves through
		// myFixedHomeId. An unknown home id is logged and left unset.
		if (id != null) {
			LocationInfoCollection lic = LocationInfoCollection.geti();
			LocationInfo info = lic.get(id);
			if (info == null) {
			    Logger.logSevere("home not found in LocationInfoCollection, homeId=" + id);
			}
			else {
			    // Also flags home changed; the previous home is null here, so nothing moves to
			    // recents.
			    setFixedHomeId(id);
			}
		}

		id = JsonUtil.getString(jo, "selectedId");
		if(id != null) {
            // The selection is checked in resolved form, so a stored home alias is kept when the
            // home it maps to has info. An unknown selection falls back to the fixed home, which
            // may be null.
            String resolvedId = resolveId(id);
            LocationInfoCollection lic = LocationInfoCollection.geti();
            LocationInfo info = lic.get(resolvedId);
            if (info == null) {
                Logger.logSevere("selectedId not found in LocationInfoCollection, resolvedSelectedId=" + resolvedId);
                mySelectedId = myFixedHomeId;
            }
            else {
                mySelectedId = id;
            }
        }

		
		myDelta = requestDelta();
        myDelta.all = true;
	}


	public void writeRecentLocationsJson(JSONObject jo) {
		synchronized (this) {
			Logger.logFormatted(LOG_TAG, "writeRecentLocationsJson: %d", myRecentLocations.size());
			JSONArray ja = new JSONArray();
			JsonUtil.putJSONArray(jo, "location", ja);
			for (int i = 0; i < myRecentLocations.size(); i++) {
				String id = myRecentLocations.get(i);
				RecentLocation recentLocationInfo = myRecentLocationMap.get(id);
				LocationInfoCollection lic = LocationInfoCollection.geti();
				LocationInfo info = lic.get(id);
				// Ids without info are left out, as the read side also drops them.
				if (info == null) {
					Crashlytics.setString("id", id);
					Crashlytics.logException(new IllegalStateException("location info is null, save skipped"));
					continue;
				}
				JSONObject lo = new JSONObject();
				JsonUtil.putString(lo, "id", id);
				// The flag is written only for favorites; readRecentLocationsJson defaults a
				// missing flag to false.
				if (recentLocationInfo.isFavorite) {
					JsonUtil.putBoolean(lo, "isFavorite", recentLocationInfo.isFavorite);
				}
				try {
					// A put failure skips only that entry.
					ja.put(ja.length(), lo);
				} catch (JSONException e) {
					continue;
				}
			}
		}
    }

	/**
	 * The ipLocation block is written only once an IP location is known; home and selection ids
	 * are written as they are, null included.
	 */
	public synchronized void writeFavoriteLocationsJson(JSONObject jo) {
		JsonUtil.putBoolean(jo, "geoLocationEnabled", myIsGeoLocationEnabled);
		JsonUtil.putString(jo, "homeLocationId", myFixedHomeId);
		JsonUtil.putString(jo, "selectedId", mySelectedId);
		JSONObject geoLocationJson = new JSONObject();
        myGeoLocationInfo.writeJson(geoLocationJson);
		JsonUtil.putJSONObject2(jo, "geoLocation", geoLocationJson);
		
		if(myIpLocationInfo != null) {
		    JSONObject ipLocationJson = new JSONObject();
		    myIpLocationInfo.writeJson(ipLocationJson);
		    JsonUtil.putJSONObject2(jo, "ipLocation", ipLocationJson);
		}
	}

	public synchronized GeoLocationInfo getGeoLocationInfo() {
        return myGeoLocationInfo;
    }
	
	public synchronized IpLocationInfo getIpLocationInfo() {
	    return myIpLocationInfo;
	}

	/**
	 * Home resolves in order: the geo id when geo-location is enabled and known, then the fixed
	 * home, then the IP location id, else a constant fallback id. With geo disabled, no fixed home
	 * and IP id X, home resolves to X. Other ids are only normalized, and null gives null.
	 */
	public String resolveId (String id) {
		synchronized (this) {
			if (id == null) return null;
			if (Location.ID_HOME.equals(id)) {
				if (myIsGeoLocationEnabled) {
					String geoLocationId = myGeoLocationInfo.getLocationId();
					if (geoLocationId != null) return geoLocationId;
				}
				if (myFixedHomeId != null) return myFixedHomeId;
				if (myIpLocationInfo != null) return myIpLocationInfo.getLocationId();
				
				// fallback location id
				return "2640729";
			}
			return LocationUtil.normalizeId(id);
		}
	}
	
	/**
	 * Resolves first so the home alias reaches Location.resolveCityId as a concrete id.
	 */
	public synchronized String resolveCityId(String id) {
		return Location.resolveCityId(resolveId(id));
	}

    public synchronized String resolveHomeId() {
        return resolveId(Location.ID_HOME);
    }

	public synchronized String getFixedHomeId() {
		return myFixedHomeId;
	}

    public synchronized void setFixedHomeId(String homeId) {
        setHomeId(homeId, false);
    }

    /**
     * Sets fixed home location id
     * @param homeId
     */
	public synchronized void setHomeId(String homeId, boolean isAutoDetect) {
		// Setting the same id again, null to null included, records no change.
		if (CoreUtil.equalsNullSafe(myFixedHomeId, homeId)) return;
		if(homeId == null) {
			Logger.logSevere("setFixedHomeId(), myFixedHomeId is null");
		}
		String oldFixedHomeId = myFixedHomeId;
		myFixedHomeId = homeId;
		// When one fixed home replaces another, the old one goes to recents; setting the first
		// home or clearing to null adds nothing.
		if (myFixedHomeId != null && oldFixedHomeId != null) {
			putToRecents(oldFixedHomeId);
		}
		requestDelta().home = true;
	}


	public synchronized String getLastGeoLocationId () {
		return myGeoLocationInfo.getLocationId();
	}
	
	/**
	 * Watching is updated outside the lock, after the flag and the home delta are set.
	 */
	public void setGeoLocationEnabled (boolean value) {
		synchronized (this) {
			if (myIsGeoLocationEnabled == value) return;
			myIsGeoLocationEnabled = value;
			requestDelta().home = true;
		}
		updateGeoLocationWatching();
	}

	public synchronized boolean isGeoLocationEnabled() {
		return myIsGeoLocationEnabled;
	}


	/**
	 * Swaps the pending delta out under the lock, so changes made while listeners run start a new
	 * delta; returns false when nothing is pending. Dispatch is scheduled through runOnThread
	 * outside the lock.
	 */
	public boolean apply() {
		ThreadController tc = App.geti().threadController;
		final LocationManagerDelta delta;
		synchronized(this) {
			if (myDelta == null) return false;
			delta = myDelta;
			myDelta = null;
		}
		tc.runOnThread(new Runnable() {
			
			@Override
			public void run() {
				dispatchOnChange(delta);				
			}
		});
		return true;
	}

	private void dispatchOnChange(LocationManagerDelta delta) {
		ObjectEvent e = new ObjectEvent("change", delta);
		onChange.dispatch(e);
	}


    /**
     * A null info still selects the home alias and clears the fixed home. Otherwise the info is
     * marked auto-detected and the fixed landscape id goes on its city's info for a district, or
     * on the info itself.
     */
    public void addFirstAutoDetectedLocation(LocationInfo info) {
        String homeId = null;
        if (info != null) {
            info.setIsAutoDetected(true);
            homeId = info.getId();
            ServerLocationInfo serverInfo = info.getServerInfo();
            LocationInfo cityInfo = serverInfo.isDistrict() ? LocationInfoCollection.geti().get(serverInfo.getCityId()) : info;
            cityInfo.setLandscapeId("com.yowindow.village");
        }
        // Recents are skipped because the home alias must not be stored there.
        selectLocation(Location.ID_HOME, true);
        setFixedHomeId(homeId);
    }

    /**
     * Like addFirstAutoDetectedLocation but without marking or landscape changes; info must not be
     * null.
     */
    public void selectHomeLocation(LocationInfo info) {
        String homeId = info.getId();
        selectLocation(Location.ID_HOME, true);
        setFixedHomeId(homeId);
    }


    /**
     * Returns the single pending delta so several changes merge before apply().
     */
    public synchronized LocationManagerDelta requestDelta() {
        if (myDelta == null) {
            myDelta = new LocationManagerDelta();
        }
        return myDelta;
    }

    /**
     * Marks everything as changed, so the next apply() dispatches a change
     */
	public synchronized void invalidate() {
		requestDelta().all = true;		
	}


	/**
	 * Must be set before start(), setGeoLocationEnabled or the transient weather search, which all
	 * use the monitor without a null check.
	 */
	public void setGeoLocationMonitor(GeoLocationMonitor geoLocationMonitor) {
		myGeoLocationMonitor = geoLocationMonitor;
		
	}

	public GeoLocationMonitor getGeoLocationMonitor() {
		return myGeoLocationMonitor;
	}


	/**
	 * Linear search over the ordered list rather than the map.
	 */
	public synchronized boolean hasRecent(String id) {
		return myRecentLocations.indexOf(id) != -1;
	}

	/**
	 * Returns null when the location has no info. For a current request on the home alias with a
	 * station, the location's current provider wins; otherwise the location's own provider, then
	 * the manager default for the request. A forecast that ends up as "nws" outside the USA
	 * becomes "yrno".
	 */
	public String findProviderId(String locationId, String requestId) {
	    String resolvedLocationId = resolveId(locationId);
		LocationInfo info = LocationInfoCollection.geti().get(resolvedLocationId);
		if (info == null) {
			return null;
		}
		if(CoreUtil.equalsNullSafe(locationId, Location.ID_HOME) && "current".equals(requestId)) {
			StationInfo stationInfo = info.getStationInfo();
			if (stationInfo != null) return info.getCurrentProviderId();
		}
		String providerId = info.getProviderId(requestId);
		if (providerId == null) {
			providerId = WeatherManager.geti().getProviderId(requestId);
		}
		
		if("forecast".equals(requestId) && "nws".equals(providerId)) {
			if(!info.isUsa()) providerId = "yrno";
		}
		
		return providerId;
	}


    /**
     * Falls back through findProviderId, the manager setting, the server info's provider, the USA
     * forecast provider for USA forecasts, and finally the manager's resolver. Info is looked up
     * by city id, so a district uses its city's data for these steps, and that city info must
     * exist.
     */
    public String resolveProviderId(String locationId, String requestId) {
        String cityId = resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        String providerId = findProviderId(locationId, requestId);
        if (providerId == null) {
            providerId = WeatherManager.geti().getProviderId(requestId);
        }
        if (providerId == null) {
            providerId = info.getServerInfo().getProviderId(requestId);
        }
        if (providerId == null && "forecast".equals(requestId) && info.isUsa()) {
            providerId = WeatherManager.geti().getUsaForecastProviderId();
        }
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveProviderId(requestId);
        }
        
        if("forecast".equals(requestId) && "nws".equals(providerId)) {
            if(!info.isUsa()) providerId = "yrno";
        }
        
        return providerId;
    }


    /**
     * Skips per-location choices and starts from the manager default; unlike resolveProviderId the
     * USA step applies to any request id, not only forecast.
     */
    public String resolveDefaultProviderId(String locationId, String requestId) {
        String cityId = resolveCityId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(cityId);
        String providerId = WeatherManager.geti().getProviderId(requestId);
        if (providerId == null) {
            providerId = info.getServerInfo().getProviderId(requestId);
        }
        if (providerId == null && info.isUsa()) {
            providerId = WeatherManager.geti().getUsaForecastProviderId();
        }
        if (providerId == null) {
            providerId = WeatherManager.geti().resolveProviderId(requestId);
        }
        return providerId;
    }

	/**
	 * Passes no provider, so findProviderId picks one.
	 */
	public WeatherRequest createWeatherRequest(String locationId, String requestId) {
	    if (locationId == null) {
	        throw new IllegalArgumentException("locationId is null");
	    }
	    if (requestId == null) {
            throw new IllegalArgumentException("requestId is null");
        }
		return createWeatherRequest(locationId, requestId, null);
	}

	public WeatherRequest createWeatherRequest(String locationId, String requestId, String providerId) {
	    if (locationId == null) {
            throw new IllegalArgumentException("locationId is null");
        }
        if (requestId == null) {
            throw new IllegalArgumentException("requestId is null");
        }
        // Only current and forecast requests are accepted.
        if (!(requestId.equals("current") || requestId.equals("forecast"))) {
            throw new IllegalArgumentException("Unexpected requestId=" + requestId);
        }
        // The request carries the resolved id, while provider lookup gets the raw id so
        // findProviderId's home-alias station rule can apply.
        String resolvedId = resolveId(locationId);
		WeatherRequest request = new WeatherRequest(resolvedId, requestId);
		String resolvedProviderId = providerId == null ? findProviderId(locationId, requestId) : providerId;
		request.setProviderId(resolvedProviderId);
		// Current requests get a params map plus the station id and ICAO code when known; forecast
		// requests leave params as WeatherRequest set them.
		if ("current".equals(requestId)) {
			request.params = new HashMap<String, String>();
			LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
			if (info != null) {
			    StationInfo stationInfo = info.getStationInfo();
                request.setStationId(stationInfo != null ? stationInfo.getId() : null);
				String icao = info.getIcao();
				if (icao != null) request.params.put("icao", icao);
			}
		}
		return request;
	}
	
	public void updateWeatherFromCache(String locationId, String requestId) {
		// requestId must be "current" or "forecast".
		WeatherRequest request = createWeatherRequest(locationId, requestId);
		requestCacheWeatherEntity(true, request, null);
	}
	
	/**
	 * In synchronous mode the callback runs on the caller's thread with the result of
	 * getEntity(request, false), so it must not be null.
	 */
	public void requestCacheWeatherEntity(boolean async, WeatherRequest request, Callback callback) {
		WeatherCache cache = WeatherManager.geti().getCache();
		if (async) cache.asyncRequestEntity(request, callback);
		else {
			WeatherCacheEntity entity = cache.getEntity(request, false);
			callback.run(entity);
		}
	}
	
	/**
	 * With no visited geo-locations the resolved home's cached weather is passed on; otherwise the
	 * search starts at the last id in the visited list.
	 */
	public void findBestTransientWeatherEntity(boolean async, final String requestId, final Callback callback) {
		ArrayList<String> locationIds = myGeoLocationMonitor.getVisitedLocationIds();
		if (locationIds.size() == 0) {
			WeatherRequest request = createWeatherRequest(resolveHomeId(), requestId);
			Logger.log("No geo-locations found, looking for resolved home weather, request...\n" + request);
			requestCacheWeatherEntity(async, request, new Callback() {
				
				@Override
				public void run(WeatherCacheEntity entity) {
					Logger.log("resolved home, entity...\n" + entity);
					callback.run(entity);
				}
			});
			return;
		}
		Logger.log("Start searching for best weather in visited geo-locations, requestId=" + requestId + "...");
		deepFindBestTransientWeatherEntity(async, requestId, locationIds.size() - 1, new Callback() {
			
			@Override
			public void run(WeatherCacheEntity entity) {
				callback.run(entity);
			}
		});
	}
	
	
	/**
	 * Walks the visited list backwards and passes null once the index reaches -1. A location
	 * outside the radius ends the walk with null, an updated entity ends it at once, and otherwise
	 * earlier locations are searched first and ranked: an updated earlier entity, this entity if
	 * not expired, an earlier non-expired one, then this entity as is. If this one expired and the
	 * earlier one is valid but not updated, the earlier one wins.
	 */
	private void deepFindBestTransientWeatherEntity(final boolean async, final String requestId, final int geoLocationIndex, final Callback callback) {
		ArrayList<String> locationIds = myGeoLocationMonitor.getVisitedLocationIds();
		if (geoLocationIndex == -1) {
			callback.run(null);
			return;
		}
		final String oldGeoLocationId = locationIds.get(geoLocationIndex);
		final LocationInfo oldInfo = LocationInfoCollection.geti().get(oldGeoLocationId);
		WeatherRequest request = createWeatherRequest(oldGeoLocationId, requestId);
		requestCacheWeatherEntity(async, request, new Callback() {
			
			@Override
			public void run(final WeatherCacheEntity entity) {
				// Needs info with a position for both this visited id and the current geo-location
				// id.
				EarthPosition oldGeoLocation = oldInfo.getEarthPosition();
				String id = myGeoLocationInfo.getLocationId();
				LocationInfo homeInfo = LocationInfoCollection.geti().get(id);
				EarthPosition homeGeoLocation = homeInfo.getEarthPosition();
				double d = CoreUtil.distanceMeters(oldGeoLocation.getLatitude(), oldGeoLocation.getLongitude(), homeGeoLocation.getLatitude(), homeGeoLocation.getLongitude());
				// Strict comparison: a location exactly at the radius counts as outside.
				boolean isInsideRadius = d < myTransientWeatherRadiusMeters;
				boolean isEntityUpdateed = entity != null && entity.isUpdated();
				Logger.log("old geo-location, name=" + oldInfo.getName() + ", id=" + oldInfo.getId() + ", distance=" + (d/1000) + ", insideRadius=" + isInsideRadius + ", expired=" + (entity != null ? entity.isExpired() : "null") + ", updated=" + (entity != null ? isEntityUpdateed : "null") + ", home name=" + homeInfo.getName());
				if (!isInsideRadius) {
					callback.run(null);
					return;
				}
				if (isEntityUpdateed) {
					callback.run(entity);
					return;
				}
				deepFindBestTransientWeatherEntity(async, requestId, geoLocationIndex - 1, new Callback() {
					
					@Override
					public void run(WeatherCacheEntity entity2) {
						if (entity2 != null && entity2.isUpdated()) {
							callback.run(entity2);
							return;
						}
						if (entity != null && !entity.isExpired()) {
							callback.run(entity);
							return;
						}
						if (entity2 != null && !entity2.isExpired()) {
							callback.run(entity2);
							return;
						}
						callback.run(entity);
						return;
					}
				});
			}
		});
	}

	/**
	 * Throws when an IP location is already known; the result arrives through
	 * onIpLocationDetectFinish.
	 */
	public LocationInfoDownloadTask startIpLocationDetectTask() {
	    if (myIpLocationInfo != null) throw new IllegalStateException("myIpLocactionInfo is already known");
	    ServerLocationInfoRequest request = new ServerLocationInfoRequest("auto");
        myIpLocationDetectTask = new LocationInfoDownloadTask(request, this);
        myIpLocationDetectTask.setName("IpLocationDetectTask");
        myIpLocationDetectTask.onFinishSignal.addListener(onIpLocationDetectFinish);
        myIpLocationDetectTask.start();
        return myIpLocationDetectTask;
    }

    public boolean isIpLocationDetectTaskPending() {
        // True only while a stored task reports running.
        if (myIpLocationDetectTask != null && myIpLocationDetectTask.isRunning()) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns short ids of the location's landscapes whose local info exists and is not yet
     * notified. A null id gives an empty array before the thread check; any other id must have
     * info in the collection.
     */
    @MainThread
    public String[] findLandscapesToNotifyAbout(String locationId) {
        if (locationId == null) return new String[0];
        if (App.geti().threadController.getThread2() != Thread.currentThread()) {
            throw new RuntimeException("Main thread required");
        }
        ServerLocationInfo.LandscapeItem[] items = LocationInfoCollection.geti().get(locationId).getServerInfo().getLandscapeItems();
        if (items == null || items.length == 0) return new String[0];
        ArrayList<String> shortIds = new ArrayList<String>();
        int l = items.length;
        for(int i = 0; i < l; i++) {
            ServerLocationInfo.LandscapeItem item = items[i];
            String url = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeInfo li = LandscapeInfoCollection.geti().get(url);
            if (li == null) continue;
            LocalLandscapeInfo localInfo = li.getLocalInfo();
            if (localInfo == null || localInfo.isNotified()) continue;
            shortIds.add(item.shortId);
        }
        return shortIds.toArray(new String[shortIds.size()]);
    }
    
    /**
     * Marks the same set findLandscapesToNotifyAbout returns and dispatches one change only when
     * at least one flag changed.
     */
    @MainThread
    public void markAllLandscapesNotified(String locationId) {
        if (locationId == null) return;
        if (App.geti().threadController.getThread2() != Thread.currentThread()) {
            throw new RuntimeException("Main thread required");
        }
        ServerLocationInfo.LandscapeItem[] items = LocationInfoCollection.geti().get(locationId).getServerInfo().getLandscapeItems();
        if (items == null || items.length == 0) return;
        boolean updated = false;
        for(ServerLocationInfo.LandscapeItem item : items) {
            String url = LandscapeServer.resolvePhotoLandscapeUrl(item.shortId);
            LandscapeInfo li = LandscapeInfoCollection.geti().get(url);
            if (li == null) continue;
            LocalLandscapeInfo localInfo = li.getLocalInfo();
            if (localInfo == null || localInfo.isNotified()) continue;
            localInfo.setNotified(true);
            updated = true;
        }
        if (updated) LandscapeInfoCollection.geti().dispatchLocalInfoChange();
    }

    /**
     * On KitKat and later reads the location mode and treats a missing setting as off; earlier
     * versions count location as on when the allowed providers string is not empty.
     */
    public boolean isAndroidGeoLocationEnabled() {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int mode = Settings.Secure.LOCATION_MODE_OFF;
            try {
                mode = Settings.Secure.getInt(myContext.getContentResolver(), Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return mode != Settings.Secure.LOCATION_MODE_OFF;
        }
        else{
            String providers = Settings.Secure.getString(myContext.getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(providers);
        }
    }

    /**
     * Returns the internal list itself, so later changes show through it.
     */
    public synchronized List<String> getRecentLocations() {
        return myRecentLocations;
    }

    public LocationInfoDownloadTask getIpLocationDetectTask() {
        return myIpLocationDetectTask;
    }

    /**
     * Read by the transient weather search on its next distance check.
     */
    public void setTransientWeatherRadiusMeters(long transientWeatherRadiusMeters) {
        if (myTransientWeatherRadiusMeters == transientWeatherRadiusMeters) return;
        myTransientWeatherRadiusMeters = transientWeatherRadiusMeters;
    }
    
}
