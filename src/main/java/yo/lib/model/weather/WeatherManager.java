/*
 * Keeps one shared registry of weather load tasks that are still running and of the chosen
 * provider ids for current, forecast and US forecast requests. handleWeatherTaskLaunch adds a task
 * to the pool and fires onNewTask. handleWeatherTaskFinish, expected on the main thread, removes
 * the task and fires onWeatherTaskFinish unless the task was cancelled; findWeatherTask and
 * isLoading search the same pool. The provider setters change their id under the instance lock and
 * fire onProviderChange only when the value really changes. The resolve methods fill in defaults
 * for unset ids, and the static helpers turn ids into display names and a cache lifetime into a
 * refresh delay.
 */
package yo.lib.model.weather;

import android.os.Looper;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.locale.RsLocale;
import rs.lib.json.JsonUtil;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.cache.WeatherCache;

public final class WeatherManager extends EventDispatcher {

	/**
	 * Created lazily by geti(); the constructor throws once this is set, so geti() is the only way
	 * to obtain the manager.
	 */
	private static WeatherManager ourInstance = null;



	public boolean desktopEdition = false;

	/**
	 * Same string as WeatherRequest.PROVIDER_METAR, so resolved ids and explicit ids compare
	 * equal.
	 */
	public static final String CURRENT_PROVIDER_DEFAULT = "metar";
	/**
	 * Same string as WeatherRequest.PROVIDER_METNO, which is "yrno", not "metno".
	 */
	public static final String FORECAST_PROVIDER_DEFAULT = "yrno";

	/**
	 * All current providers to debug with
	 */
	public static final String[] DEBUG_CURRENT_PROVIDERS = {WeatherRequest.PROVIDER_METAR, WeatherRequest.PROVIDER_METNO,
			WeatherRequest.PROVIDER_FORECA_NOWCASTING,
			WeatherRequest.PROVIDER_FORECA,
			WeatherRequest.PROVIDER_OWM
	};

	/**
	 * List of current providers
	 */
	public static final String[] CURRENT_PROVIDERS = {
			WeatherRequest.PROVIDER_METAR,
			WeatherRequest.PROVIDER_FORECA_NOWCASTING,
			WeatherRequest.PROVIDER_METNO,
			WeatherRequest.PROVIDER_FORECA,
			WeatherRequest.PROVIDER_OWM
	};

	/**
	 * All forecast providers to debug with
	 */
	public static final String[] DEBUG_FORECAST_PROVIDERS = {WeatherRequest.PROVIDER_METNO,
			WeatherRequest.PROVIDER_FORECA,
			WeatherRequest.PROVIDER_OWM };

	/**
	 * List of forecast providers
	 */
	public static final String[] FORECAST_PROVIDERS = {WeatherRequest.PROVIDER_METNO,
			WeatherRequest.PROVIDER_FORECA,
			WeatherRequest.PROVIDER_OWM };

	/**
	 * Built on the first getProviderName call and reused afterwards.
	 */
	private static HashMap<String, String> ourProviderIdToName;

	private static HashMap<String, String> ourProviderIdToShortName;

	private static final String LOG_TAG = "WeatherManager";

	public static final String MAX_AGE = "maxAge";

	/**
	 * Tasks that have been launched and not yet finished, in launch order; every access holds the
	 * instance lock.
	 */
	private List<WeatherLoadTask> myTaskPool;

	private WeatherCache myCache;

	/**
	 * Null means "not chosen"; resolveCurrentProviderId then substitutes CURRENT_PROVIDER_DEFAULT.
	 */
	private String myCurrentProviderId;

	private String myForecastProviderId;

	/**
	 * Unlike the current and forecast ids, this starts non-null, as PROVIDER_NWS.
	 */
	private String myUsaForecastProviderId = WeatherRequest.PROVIDER_NWS;

	/**
	 * Dispatched when a weather task is launched
	 */
	public Signal onNewTask;

	public Signal onProviderChange;

	public Signal onWeatherTaskFinish;

	/**
	 * 30 * 60 = 1800 seconds.
	 */
	private static final int DEFAULT_UPDATE_DELAY_SEC = 30 * 60;

	private WeatherManager() {
		if (ourInstance != null) throw new Error("Singleton can only be accessed through Singleton.getInstance()");
		myTaskPool = new ArrayList<WeatherLoadTask>();
		myCache = new WeatherCache();
		onNewTask = new Signal();
		onProviderChange = new Signal();
		onWeatherTaskFinish = new Signal();

	}
	
	/**
	 * Adds task to task pool and dispatches the new task event
	 */
	public void handleWeatherTaskLaunch(WeatherLoadTask task) {
		// Only the add is locked, so onNewTask listeners run without holding the manager's
		// monitor.
		synchronized (this) {
			myTaskPool.add(task);
		}

		// notify about the new task launch for everybody
		NewTaskEvent e = new NewTaskEvent(task);
		onNewTask.dispatch(e);
	}

	public void handleWeatherTaskFinish(TaskEvent event) {
		WeatherLoadTask task = (WeatherLoadTask)event.getTask();
		
		// The pool and the listeners assume main-thread delivery, so a call from another thread is
		// reported through Logger.failWith.
		if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
	       Logger.failWith("WeatherManager.onWeatherTaskFinish() not a main thread, thread=" + Thread.currentThread());
	    }

		synchronized (this) {
			// indexOf matches by equals; a task that was never registered is logged, not thrown,
			// and the finish still goes ahead.
			int i = myTaskPool.indexOf(task);
			if (i != -1) {
				myTaskPool.remove(i);
			} else {
				Logger.logSevere("WeatherManager.onWeatherTaskFinish(), index not found");
			}

			// A cancelled task is removed from the pool but produces no onWeatherTaskFinish event.
			if (task.isCancelled()) {
				return;
			}

			// A failed task is only logged here; the event is still dispatched so listeners can
			// react to the error.
			if (task.getError() != null) {
				Logger.logSevere("WeatherManager.onWeatherTaskFinish(), error...\n" + task.getError());
			}
		}

		onWeatherTaskFinish.dispatch(event);
	}

	/**
	 * Finds task by request and location id, optional by provider id as well
	 */
	public WeatherLoadTask findWeatherTask(String locationId, String forecastTypeId, String providerId) {
		synchronized (this) {
			for (WeatherLoadTask t: myTaskPool) {
				WeatherRequest r = t.getRequest();
				if (r == null) throw new RuntimeException("request is null, task=" + t);
				if (!r.getLocationId().equals(locationId)) continue;
				if (!r.getRequestId().equals(forecastTypeId)) continue;
				if (providerId != null) {
					if (!providerId.equals(r.getProviderId())) continue;
				}
	
				return t;
			}
			
			return null;
		}
	}

	/**
	 * True while a matching task sits in the pool, that is, between its launch and its finish
	 * handling.
	 */
	public boolean isLoading(String locationId, String forecastTypeId, String providerId) {
		return findWeatherTask(locationId, forecastTypeId, providerId) != null;
	}

	/**
	 * Gets WeatherCache
	 */
	public synchronized WeatherCache getCache() {
		return myCache;
	}

	/**
	 * Setting the same value again (null included) returns early with no event; the dispatch
	 * happens after the lock is released.
	 */
	public void setCurrentProviderId(String providerId) {
		synchronized (this) {
			if (CoreUtil.equalsNullSafe(myCurrentProviderId, providerId))
				return;

			myCurrentProviderId = providerId;
		}

		WeatherManagerEvent event = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(event);
	}

	@Nullable
	public synchronized String getCurrentProviderId() {
		return myCurrentProviderId;
	}

	public synchronized String resolveCurrentProviderId() {
		if (myCurrentProviderId == null)
			return CURRENT_PROVIDER_DEFAULT;

		return myCurrentProviderId;
	}

	public void setForecastProviderId(String providerId) {
		synchronized (this) {
			if (CoreUtil.equalsNullSafe(myForecastProviderId, providerId))
				return;
			myForecastProviderId = providerId;
		}

		WeatherManagerEvent event = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(event);
	}

	/**
	 * Returns the raw, possibly null choice; a type other than CURRENT or FORECAST, such as ALL,
	 * yields null.
	 */
	public synchronized String getProviderId(String requestTypeId) {
		if (CoreUtil.equalsNullSafe(requestTypeId, WeatherRequest.CURRENT))
			return getCurrentProviderId();

		if (CoreUtil.equalsNullSafe(requestTypeId, WeatherRequest.FORECAST))
			return getForecastProviderId();

		return null;
	}

	/**
	 * Same as getProviderId but never null for CURRENT or FORECAST, because unset ids fall back to
	 * their defaults.
	 */
	public synchronized String resolveProviderId(String requestTypeId) {
		if (CoreUtil.equalsNullSafe(requestTypeId, WeatherRequest.CURRENT))
			return resolveCurrentProviderId();

		if (CoreUtil.equalsNullSafe(requestTypeId, WeatherRequest.FORECAST))
			return resolveForecastProviderId();

		return null;
	}

	@Nullable
	public synchronized String getForecastProviderId() {
		return myForecastProviderId;
	}

	public synchronized String resolveForecastProviderId() {
		if (myForecastProviderId == null)
			return FORECAST_PROVIDER_DEFAULT;
		return myForecastProviderId;
	}

	public void setUsaForecastProviderId(String providerId) {
		synchronized (this) {
			if (CoreUtil.equalsNullSafe(myUsaForecastProviderId, providerId))
				return;
			myUsaForecastProviderId = providerId;
		}

		WeatherManagerEvent event = new WeatherManagerEvent(WeatherManagerEvent.PROVIDER_CHANGE);
		onProviderChange.dispatch(event);
	}

	public synchronized String getUsaForecastProviderId() {
		return myUsaForecastProviderId;
	}

	/**
	 * A null id stands for "no choice", so the default provider's name is shown.
	 */
	public static String getCurrentProviderName(String providerId) {
		if (providerId == null)
			return getProviderName(CURRENT_PROVIDER_DEFAULT);
		
		return getProviderName(providerId);
	}

	public static String getForecastProviderName(String providerId) {
		if (providerId == null)
			return getProviderName(FORECAST_PROVIDER_DEFAULT);

		return getProviderName(providerId);
	}

	/**
	 * Any type other than CURRENT, including ALL, gets the forecast default; requestTypeId must
	 * not be null.
	 */
	public String getDefaultProviderId(String requestTypeId) {
		if (requestTypeId.equals(WeatherRequest.CURRENT))
			return CURRENT_PROVIDER_DEFAULT;

		return FORECAST_PROVIDER_DEFAULT;
	}

	/**
	 * Only two providers have short names; any other id falls back to the full name from
	 * getProviderName.
	 */
	public static String getShortProviderName(String providerId) {
		if (ourProviderIdToShortName == null) {
			ourProviderIdToShortName = new HashMap<String, String>();
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_OWM, "OWM");
			ourProviderIdToShortName.put(WeatherRequest.PROVIDER_NWS, "NWS");
		}

		String n = ourProviderIdToShortName.get(providerId);
		if (n == null)
			n = getProviderName(providerId);

		return n;
	}

	/**
	 * The empty string maps to the localized "Default" label; an unknown id returns null.
	 */
	public static String getProviderName(String providerId) {
		if ("".equals(providerId))
			return RsLocale.localize("Default");

		if (ourProviderIdToName == null) {
			ourProviderIdToName = new HashMap<String, String>();
			ourProviderIdToName.put(WeatherRequest.PROVIDER_METAR, "METAR");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_METNO, "met.no");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_OWM, "Open Weather Map");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_NWS, "National Weather Service");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA, "Foreca");
			ourProviderIdToName.put(WeatherRequest.PROVIDER_FORECA_NOWCASTING, "Nowcasting");
		}
		return ourProviderIdToName.get(providerId);
	}

	/**
	 * Synchronized on the class, so concurrent first calls create only one instance.
	 */
	public static synchronized WeatherManager geti() {
		if (ourInstance == null) ourInstance = new WeatherManager();
		return ourInstance;
	}

	/**
	 * An empty string is stored as null, so the resolve methods fall back to the defaults; the
	 * fields are assigned directly, so no onProviderChange is fired.
	 */
	public void readJson(JSONObject o) {
		String providerId = JsonUtil.getString(o,"currentProviderId");
		myCurrentProviderId = "".equals(providerId) ? null : providerId;
		providerId = JsonUtil.getString(o, "forecastProviderId");
		myForecastProviderId = "".equals(providerId) ? null : providerId;
	}

	/**
	 * A lifetime of -1 means "unknown" and gives 1800 s; otherwise 65 s is added, for example 600
	 * gives 665.
	 */
	public static long getUpdateDelaySec(long cacheLifetime)
	{
		if (cacheLifetime == -1L) {
			// use default value
			return DEFAULT_UPDATE_DELAY_SEC;
		}
		else if (cacheLifetime == -1L) {
			return DEFAULT_UPDATE_DELAY_SEC;
		}

		return cacheLifetime + HTTP_CACHE_CAP_SEC;
	}

	/**
	 * Extra seconds added to a known cache lifetime in getUpdateDelaySec.
	 */
	private static final int HTTP_CACHE_CAP_SEC = 65;
}
