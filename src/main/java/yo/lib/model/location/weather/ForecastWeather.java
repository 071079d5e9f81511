/*
 * Keeps the forecast for one location and rebuilds it whenever the weather manager reports a new
 * load task, a cache change or a provider change. Each refresh looks up the best cache entity on
 * the main thread. It then passes a clone of that entity to the location's thread controller,
 * which rebuilds the points, time range, hour grid and expiry state and dispatches onChange.
 * Lookups by GMT time turn hours since the range start into a point index through the hour grid.
 * The three manager listeners are registered in the constructor and removed in dispose.
 */
package yo.lib.model.location.weather;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.app.ThreadController;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadSwitchTask;
import rs.lib.time.DateRange;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.WeatherUpdater;
import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.model.ForecastWeatherModel;
import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.yodata.YoNumber;

public final class ForecastWeather {
	/**
	 * Expiry age of 14 hours (50400 seconds); updateExpired marks the forecast expired once its
	 * update time is older than this.
	 */
	private static final long EXPIRATION_AGE_SEC = 14 * 3600;
	private Location myLocation;
	public List<WeatherPoint> forecastPoints;
	public ArrayList<WeatherPoint> myForecastPointCache;
	/**
	 * Runs from the first point's start to the last point's end. It stays null when the model is
	 * missing, the points are empty or a boundary time is zero, and index lookups then return -1.
	 */
	private DateRange myTimeRange;
	private long myFinishTime;
	private long myUpdateTime;
	/**
	 * One entry per hour, counting from the first point's start hour; each entry holds the index
	 * of the point covering that hour.
	 */
	private List<Long> myHourGrid;
	/**
	 * Provider passed to createRequest, which may be null; changing it through setProviderId
	 * triggers a cache refresh.
	 */
	private String myProviderId;
	private WeatherUpdater myAutoUpdater;
    private String myUserPageUrl;
    private String myLastResponseProviderId;
    private WeatherLink myWeatherLink;
    private DelayTimer myExpirationTimer;
    private ThreadController myThreadController;
    private boolean myIsDisposed;

	/**
	 * The expiration timer starts with a one-second delay and one repeat; updateExpired replaces
	 * the delay before each start.
	 */
	public ForecastWeather(Location location) {
        myLocation = location;
        myThreadController = location.getThreadController();
		forecastPoints = new ArrayList<WeatherPoint>();
        myForecastPointCache = new ArrayList<WeatherPoint>();
        myAutoUpdater = new WeatherUpdater(location);
        myAutoUpdater.name = "forecast/" +  myLocation.name;
        myWeatherLink = new WeatherLink();
        WeatherManager wm = WeatherManager.geti();
		wm.onNewTask.addListener(onLoadTaskLaunch);
		wm.getCache().onWeatherChange.addListener(onWeatherChange);
        wm.onProviderChange.addListener(onGlobalProviderChange);
        myExpirationTimer = new DelayTimer(1000L, 1);
        myExpirationTimer.onTick.addListener(tickExpired);
		onChange = new Signal();
		onNewTask = new Signal();
    }

    /**
     * The disposed flag is set first so that runnables already queued in onLoadTaskLaunch and
     * updateOnCacheEntityReady return early. The updater, location and controller are cleared
     * later on the main thread, so main-thread work queued before this can still reach them.
     */
    public void dispose() {
        myIsDisposed = true;
        WeatherManager wm = WeatherManager.geti();
        wm.onNewTask.removeListener(onLoadTaskLaunch);
        wm.getCache().onWeatherChange.removeListener(onWeatherChange);
        wm.onProviderChange.removeListener(onGlobalProviderChange);
        myExpirationTimer.onTick.removeListener(tickExpired);
        myExpirationTimer.stop();
        myExpirationTimer = null;
        forecastPoints = null;
        myForecastPointCache = null;
		App.geti().mainThreadController.runOnThread(new Runnable() { public void run() {
            myAutoUpdater.dispose();
            myAutoUpdater = null;
            myLocation = null;
            myThreadController = null;
        }});
    }

    /**
     * Rebuilds the updater's request from the location's current id and provider, then refreshes
     * from cache.
     */
    public void onLocationChange() {
        myAutoUpdater.setRequest(createRequest());
        update();
    }

	private EventListener tickExpired = new EventListener() {
		public void onEvent(Event event) {
            setExpired(true);
		}
	};

    /**
     * Returns null when no YoServer instance exists. One argument sets both cache-bypass flags. If
     * a task already exists for the same resolved id, "forecast" and provider, that task is
     * returned and no second one is started.
     */
    @Nullable @UiThread public WeatherLoadTask reload(boolean a_ignoreLocalCache) {
        if(YoServer.geti() == null)
        {
            return null;
        }
        WeatherRequest request = createRequest();
		request.ignoreLocalCache = a_ignoreLocalCache;
        request.ignoreServerCache = a_ignoreLocalCache;
        WeatherManager wm = WeatherManager.geti();
        WeatherLoadTask weatherTask = wm.findWeatherTask(getResolvedId(), "forecast", request.getProviderId());
		if (weatherTask != null)
        {
			return weatherTask;
        }
        weatherTask = new WeatherLoadTask(request);
		weatherTask.start();
        return weatherTask;
    }
	
	/**
	 * Builds a "forecast" request through the location manager with myProviderId, carrying the
	 * location's clientItem.
	 */
	public WeatherRequest createRequest() {
        String locationId = myLocation.getId();
        WeatherRequest result = myLocation.getManager().createWeatherRequest(locationId, "forecast", myProviderId);
        result.clientItem = myLocation.clientItem;
        return result;
	}
	
	/**
	 * Only cache changes for this location's resolved id with request id "forecast" lead to
	 * update. Events missing either id are dropped at once, and the id check runs on the location
	 * thread.
	 */
	private EventListener onWeatherChange = new EventListener() {
		public void onEvent(Event event) {
			WeatherCache.WeatherChangeEvent e = (WeatherCache.WeatherChangeEvent) event;
            final String locationId = e.locationId;
            final String requestId = e.requestId;
            if(locationId == null || requestId == null) return;
			myThreadController.runOnThread(new Runnable() { public void run() {
				String resolvedId = getResolvedId();
				boolean isMy = locationId.equals(resolvedId) && requestId.equals("forecast");
				if (!isMy) return;
                update();
			}});
		}
	};
	
	/** Re-dispatches forecast load tasks started for this location as new-task events.
	 */
	private EventListener onLoadTaskLaunch = new EventListener() {
		public void onEvent(Event event) {
            if(myIsDisposed)
            {
                return;
            }
            final WeatherLoadTask forecastTask = (WeatherLoadTask)((TaskEvent)event).getTask();
			final WeatherRequest request = forecastTask.getRequest();
			final String resolvedId = request.getLocationId();
			final String requestId = request.getRequestId();
            // The match is checked on the location thread. The event is dropped while the location
            // has no resolved id, or when the task is for another location or another request
            // kind.
            myThreadController.runOnThread(new Runnable() { public void run() {
				ThreadSwitchTask task = new ThreadSwitchTask(forecastTask, "ForecastWeather, onLocationLaunch(), ThreadSwitchTask");
				String id = getResolvedId();
				if(id == null) return;
				boolean isMy = CoreUtil.equalsNullSafe(resolvedId, id) && requestId.equals("forecast");
				if (!isMy) return;
				NewTaskEvent e = new NewTaskEvent(task);
				onNewTask.dispatch(e);
			}});
		}
	};

    /**
     * Rebuilds the updater's request and refreshes from cache. It then schedules a reload on the
     * main thread that keeps using the cache, and dispatches onChange at once, before any new data
     * arrives. It does nothing while the location has no id.
     */
    private EventListener onGlobalProviderChange = new EventListener() {
        public void onEvent(Event event) {
			myThreadController.runOnThread(new Runnable() { public void run() {
                if (myLocation.getId() == null) return;
                myAutoUpdater.setRequest(createRequest());
                update();
                App.geti().mainThreadController.runOnThread(new Runnable() {
					public void run() {
						reload(false);
					}
				});
				ObjectEvent e = new ObjectEvent("change", new Object());
				onChange.dispatch(e);
			}});
        }
	};
	
	public int myForecastPointCacheTail = 0;
	private Object myData = null;

    public Signal onChange;
	public Signal onNewTask;
    public LoadError error;
    public JSONObject myDebugJson;

    private boolean myIsAutoUpdate = false;

	/**
	 * Receives the entity chosen by mainUpdate; a location already cleared by dispose makes it
	 * skip the entity.
	 */
	private class OnBestWeatherEntityReady implements WeatherCacheEntity.Callback {
		public void run(WeatherCacheEntity entity) {
            Logger.log("ForecastWeather.OnBestWeatherEntityReady, myLocation=" + myLocation);
            if(myLocation == null) return;
            updateOnCacheEntityReady(entity);
        }
	}
	
	/**
	 * The stored flag makes repeated calls with the same value no-ops. The updater is started or
	 * stopped on the main thread and skipped if dispose has already cleared it.
	 */
	public void setAutoUpdate(boolean a_value)
	{
		if(myIsAutoUpdate == a_value)
		{
			return;
		}
		myIsAutoUpdate = a_value;
        final boolean finalValue  = a_value;
		App.geti().mainThreadController.runOnThread(new Runnable() { public void run() {
            if(myAutoUpdater != null)
            {
			    myAutoUpdater.run(finalValue);
            }
		}});
	}
	
    private boolean myIsExpired = false;

    private YoNumber myTempYoNumber = new YoNumber();
    public EventListener onLocationInfoReady = new EventListener() {
        @Override
        public void onEvent(Event a_event)
        {
        }
    };

    /**
     * Always hops to the main thread, so callers on any thread get the same path; it does nothing
     * once dispose has cleared the location.
     */
    private void update()
	{
        Logger.log("ForecastWeather.update()");
        Runnable r = new Runnable() { public void run() {
            if(myLocation == null)
            {
                return;
            }
            mainUpdate();
        }};
        App.geti().mainThreadController.runOnThread(r);
    }

    /**
     * Geo locations take the best transient "forecast" entity; other locations request the cache
     * entity for their own request.
     */
    @MainThread private void mainUpdate()
    {
        LocationManager manager = myLocation.getManager();
        Logger.log("ForecastWeather.mainUpdate(), myLocation.isGeoLocation()=" + myLocation.isGeoLocation());
        if(myLocation.isGeoLocation())
        {
            manager.findBestTransientWeatherEntity(true, "forecast", new OnBestWeatherEntityReady());
            return;
        }
        WeatherRequest weatherRequest = createRequest();
        manager.requestCacheWeatherEntity(true, weatherRequest, new OnBestWeatherEntityReady());
    }

    /**
     * When debug JSON is set, it replaces whatever entity arrived. A clone, not the entity itself,
     * goes to the location thread, and that thread skips it if this object or its location was
     * disposed in the meantime.
     */
    @MainThread private void updateOnCacheEntityReady(WeatherCacheEntity entity)
    {
        if(myDebugJson != null)
        {
            Logger.log("myDebugJson is not null");
            entity = new WeatherCacheEntity("debug", "debug", "debug");
            ForecastWeatherModel model = new ForecastWeatherModel();
            model.readJson(myDebugJson);
            entity.setWeatherModel(model);
        }
        WeatherCacheEntity glEntity = null;
        if(entity != null)
        {
            glEntity = (WeatherCacheEntity) entity.clone();
        }
        final WeatherCacheEntity finalGlEntity = glEntity;
		myThreadController.runOnThread(new Runnable() { public void run() {
            if(myIsDisposed || myLocation == null || myLocation.isDisposed())
            {
                return;
            }
			glUpdateOnCacheEntityReady(finalGlEntity);
		}});
	}

    /**
     * All derived state is reset before reading. A null entity, or one that fails the checks in
     * readForecastNode, therefore leaves an empty forecast, and onChange is dispatched in every
     * case.
     */
    private void glUpdateOnCacheEntityReady(WeatherCacheEntity entity)
    {
        Logger.log("ForecastWeather.glUpdateOnCacheEntityReady()");

        myData = null;
        error = null;
        myHourGrid = null;
        myTimeRange = null;
        myFinishTime = 0;
        forecastPoints = new ArrayList<WeatherPoint>();
        myForecastPointCacheTail = 0;
        if (entity != null)
        {
            System.currentTimeMillis();
            readForecastNode(entity);
            buildHourGrid();
            updateExpired();
        }

        ObjectEvent e = new ObjectEvent("change", new Object());
        onChange.dispatch(e);
    }

	/**
	 * The error is copied only when present, since the caller has already cleared it. An early
	 * return leaves myTimeRange null, yet points from a model with a missing boundary time are
	 * kept and still feed buildHourGrid.
	 */
	private void readForecastNode(WeatherCacheEntity a_entity)
	{
        LoadError error = a_entity.getError();
        if(error != null)
        {
            this.error = error;
        }
        ForecastWeatherModel model = (ForecastWeatherModel)a_entity.getWeatherModel();
        if(model == null)
        {
            return;
        }

        myLastResponseProviderId = model.providerId;
        myWeatherLink = model.link;
		myUserPageUrl = model.link.getUrl();

		myUpdateTime = model.getUpdateTime();

        forecastPoints = model.points;
        if(forecastPoints.size() == 0)
        {
            Logger.logSevere("forecastPoints are empty, skipped");
            return;
        }

        WeatherPoint startPoint = forecastPoints.get(0);
        WeatherPoint endMoment = forecastPoints.get(forecastPoints.size() - 1);
        if(startPoint.getStart() == 0 || endMoment.getEnd() == 0)
        {
            Logger.logSevere("ForecastWeather.update(), start or end time is missing");
            return;
        }
        myTimeRange = new DateRange(startPoint.getStart(), endMoment.getEnd());

        myFinishTime = model.finish;
	}

	/**
	 * Clears expiry first, which dispatches onChange if it was set. Example: an update 10 hours
	 * ago gives nowSec 36000 and delaySec 14400, so the timer fires after 14401000 ms. An update
	 * older than 14 hours expires at once. An update time of zero or in the future leaves the
	 * forecast unexpired with no timer.
	 */
	private void updateExpired()
	{
        Logger.log("ForecastWeather.updateExpired()");
        setExpired(false);
		myExpirationTimer.stop();
		long updateTime = getUpdateTime();
		if(updateTime == 0)
		{
			return;
		}
		
		long nowSec = (long)((TimeUtils.getNowGmt() - updateTime) / 1000f);
		if(nowSec < 0)
		{
            return;
		}
		
		long delaySec = EXPIRATION_AGE_SEC - nowSec;
		if(delaySec < 0)
		{
            setExpired(true);
            return;
		}
		long delay = delaySec * 1000;
		myExpirationTimer.setDelay(delay + 1000);
		myExpirationTimer.setRepeatLimit(1);
		myExpirationTimer.start();
	}
	
	/** Maps every hour from the first point's start to the index of the point covering it.
	 */
	private void buildHourGrid()
	{
        // Example: points covering 00:00–03:00 and 03:00–06:00 give the grid [0,0,0,1,1,1].
        // Lookups rely on the points being contiguous; a gap or an overlap only logs a mismatch,
        // and later hours then map to the wrong point.
        int forecastPointCount = forecastPoints.size();
		if(forecastPointCount == 0)
        {
            return;
        }
        myHourGrid = new ArrayList<Long>();
		long base = TimeUtils.toHourNumber(forecastPoints.get(0).getStart());
		// More than 500 points aborts the rebuild with an exception.
		if(forecastPointCount > 500 || forecastPointCount < 0)
		{
			throw new RuntimeException("forecastPointCount is too big, value=" + forecastPointCount);
		}
		for(int i = 0; i < forecastPointCount; i++)
		{
			WeatherPoint point = forecastPoints.get(i);
            long from = point.getStart();
            long to = point.getEnd();
			// A reversed interval stops the grid here, so this point and every later point get no
			// hours.
			if(from > to)
			{
				Logger.logSevere("forecast interval, from > to");
			    break;
			}
			long hourIndex = TimeUtils.toHourNumber(from);
			long hourTo = TimeUtils.toHourNumber(to);
			if(hourIndex - base != myHourGrid.size())
			{
				Logger.logSevere("ForecastWeather.buildHourGrid(), index mismatched, expectedIndex=" + (hourIndex - base) + ", grid.length=" + myHourGrid.size());
			}
			long nhours = hourTo - hourIndex;
			// An interval longer than 100 hours throws in test mode; otherwise it adds no hours
			// and later hours shift.
			if(nhours > 100)
			{
				if(Logger.testMode)
                {
                    throw new RuntimeException("nhours is too big, value=" + nhours + ", from=" + from + ", from.text=" + point.getStartText() + ", parsed=" + TimeUtils.parseDateTime(point.getStartText()) + ", to=" + to + ", location=" + myLocation.getId() + ", name=" + myLocation.getInfo().getName());
                }
                continue;
			}
            pushPointIndexToHourGrid(nhours, i);
		}
	}
	
	/**
	 * A point that ends in the same hour it starts gives nhours 0 and adds nothing.
	 */
	private void pushPointIndexToHourGrid(long nhours, long pointIndex)
	{
		for(int i = 0; i < nhours; i++)
		{
			myHourGrid.add(pointIndex);
		}		
	}
	
	/**
	 * Returns null before any grid is built, or when the time falls outside the grid.
	 */
	public WeatherPoint findForecastPointForGmt(long gmt)
	{
		if(myHourGrid == null)
		{
			return null;
		}
        int index = findForecastPointIndexForGmt(gmt);
		if(index == -1)
		{
			return null;
		}		
		WeatherPoint point = forecastPoints.get(index);
		return point;
	}
	
	/**
	 * Starts from the point's temperature and interpolates toward the next point's temperature by
	 * the elapsed fraction t of the point's interval. For example, 13:30 within 12:00–15:00 gives
	 * t = 0.5. Without a next point the value is the point's own temperature, and without a point
	 * it is NaN. The shared myTempYoNumber is overwritten on each call.
	 */
	public float findTemperatureForGmt(long gmt)
	{
		WeatherPoint point = findForecastPointForGmt(gmt);
		if(point == null)
		{
			return Float.NaN;
		}
		MomentWeather pointWeather = point.getWeather();
        YoNumber n = myTempYoNumber;
        n.setValue(pointWeather.temperature.getValue());
        if(point.getNext() != null)
        {
            float t = (float)(gmt - point.getStart()) / (float)(point.getEnd() - point.getStart());
            n.interpolate(point.getNext().getWeather().temperature, t);
        }
        float temp = n.value;
        return temp;
	}
	
	public MomentWeather findWeatherForGmt(long gmt)
	{
		WeatherPoint point = findForecastPointForGmt(gmt);
		if(point == null)
		{
			return null;
		}
		return point.getWeather();
	}	
	
	/**
	 * A time of zero counts as missing. The index is the floor of the hours since the range start;
	 * for example, a start of 12:00 and a time of 14:30 give 2.5, then 2, then grid entry 2. Times
	 * before the start or past the grid's last hour give -1.
	 */
	public int findForecastPointIndexForGmt(long a_gmt)
	{
		if(a_gmt == 0)
		{
			return -1;
		}
		if(myTimeRange == null)
		{
			return -1;
		}
		long n = a_gmt;
		float absHours = (float)Math.floor((n - myTimeRange.start) / 1000f / 60 / 60);
		int index = (int)absHours;
		if(index < 0 || (index > myHourGrid.size() - 1))
		{
			return -1;
		}
		int targetIndex = myHourGrid.get(index).intValue();
		return targetIndex;
	}	
	
	public Object getData()
	{
		return myData;
	}
	
	/**
	 * True once at least one point was read, even when the time range or grid failed to build.
	 */
	public boolean have()
	{
		return forecastPoints.size() == 0 ? false : true;
	}
	
	public long getUpdateTime()
	{
		return myUpdateTime;
	}
	
	public String resolveProviderId()
	{
		return myLocation.resolveProviderId("forecast");
	}
	public String getUserPageUrl()
	{
		return myUserPageUrl;
	}
	
	public DateRange getTimeRangeGmt()
	{
		return myTimeRange;
	}
	
	public long getFinishTime()
	{
		return myFinishTime;
	}
	
	private String getResolvedId()
	{
		return myLocation.getResolvedId();
	}

    public WeatherUpdater getAutoUpdater()
    {
        return myAutoUpdater;
    }

    public void setDebugJson(JSONObject a_json)
    {
        myDebugJson = a_json;
        update();
    }

    /**
     * Counts forecast days from the finish time, or from the range end when the finish time is
     * zero, converted to the location's local zone. An end at or before 15:00 local is moved back
     * a day so that its short last day is not counted. The result is the day distance to today
     * plus one, and negative or zero results become 0.
     */
    public int findForecastDayCount()
    {
        DateRange range = getTimeRangeGmt();
        if(range == null)
        {
            return 0;
        }
        long time = getFinishTime();
        if(time == 0)
        {
            time = range.end;
        }
        long a = TimeUtils.toLocal(time, myLocation.getInfo().getTimeZone());
        long b = createTodayDate();
        int timeHour = TimeUtils.getHour(a);
        if(timeHour <= 15)
        {
            a -= 86400000L;
        }
        long days = TimeUtils.daysBetween(a, b);
        days++;
        if(days <= 0)
        {
            return 0;
        }
        return (int)days;
    }

    /**
     * Takes today in the location's zone from the system clock. Outside debug logging, if
     * TimeUtils reports more than five days between the location forecast's first point and today,
     * it reports a failure and uses the first point's local time instead.
     */
    public long createTodayDate()
    {
        float timeZone = myLocation.getInfo().getTimeZone();
        long today = TimeUtils.getNowInZone(timeZone);
        ForecastWeather forecast = myLocation.weather.forecast;
        if(forecast.getTimeRangeGmt() == null)
        {
            return today;
        }
        if(Logger.debugEnabled)
        {
            return today;
        }
        long a = TimeUtils.toLocal(forecast.getTimeRangeGmt().start, timeZone);
        long daysDelta = TimeUtils.daysBetween(a, today);
        if(daysDelta > 5)
        {
            Logger.failWith("Date is setWrong on computer probably");
            today = a;
        }
        return today;
    }

    public boolean isDebugJson()
    {
        return myDebugJson != null;
    }

    /**
     * onChange is dispatched only when the value actually changes; the timer and updateExpired
     * both go through here.
     */
    public void setExpired(boolean a_value)
    {
        if(myIsExpired == a_value)
        {
            return;
        }
        myIsExpired = a_value;
        ObjectEvent e = new ObjectEvent("change", new Object());
        onChange.dispatch(e);
    }

    public boolean isExpired()
    {
        return myIsExpired;
    }

    public String getDataProviderId()
    {
        return myLastResponseProviderId;
    }

    public WeatherLink getWeatherLink()
    {
        return myWeatherLink;
    }

    /**
     * Equal values, including two nulls, are ignored. The change refreshes from cache but does not
     * rebuild myAutoUpdater's request; only onLocationChange and the provider-change listener do
     * that.
     */
    public void setProviderId(String a_value)
    {
        if(CoreUtil.equalsNullSafe(myProviderId, a_value))
        {
            return;
        }
        myProviderId = a_value;
        update();
    }

    /**
     * Returns "no" when there are no points; otherwise returns the provider, the expiry state and
     * the first point in full.
     */
    public String toStringFirstPoint()
    {
        if(!have())
        {
            return "no";
        }
        String s = "provider=" + myLastResponseProviderId + "\n";
        s += "expired=" + isExpired();
        if(forecastPoints.size() != 0)
        {
            s += "\n";
            s += "first point\n";
            s += forecastPoints.get(0).toString();
        }
        return s;
    }

    /**
     * Lists every point shallowly with its index, after the provider and expiry state.
     */
    @Override
    public String toString()
    {
        String s = "";
        s += "provider=" + myLastResponseProviderId + "\n";
        s += "expired=" + isExpired() + "\n";
        for(int i=0;i<forecastPoints.size();i++)
        {
            WeatherPoint point = forecastPoints.get(i);
            s += i + "  ";
            s += point.toStringShallow();
            s += "\n\n";
        }
        return s;
    }

    private static final String LOG_TAG = "ForecastWeather";
}
