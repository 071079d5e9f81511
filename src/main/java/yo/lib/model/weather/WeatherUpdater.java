/*
 * Keeps one location's weather fresh by repeatedly deciding whether to download now or to wait.
 * Each trigger calls validate(): a timer tick, screen-on, a connectivity change, an internet
 * access lock change, a finished load task, start, or a new request. validate() runs its guards
 * and then asks the cache asynchronously; OnCacheEntityReady (and for background geo locations
 * OnBestWeatherEntityReady) passes the entity to validateStep2(). validateStep2() either starts a
 * WeatherLoadTask through sendRequest() or arms the shared DelayTimer for the next check. All
 * state is touched on the app's main thread, and validate() counts its own calls to stop runaway
 * re-validation.
 */
package yo.lib.model.weather;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.annotation.MainThread;

import com.crashlytics.android.Crashlytics;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.net.InternetAccessLock;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

import yo.lib.model.location.Location;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherUpdater {
    /**
     * Start in ms of the current 5-second window in which validate() calls are counted; moved
     * forward whenever a call lands outside the window.
     */
    private long myInifiniteLoopCheckStart;
    /**
     * Creation time and request count are only used to build the message thrown when starting a
     * task runs out of memory.
     */
    private long debugInitTime = 0;
    private long debugRequestsCount = 0;
    private String debugSevereLog = "";
    /**
     * Captures the caller's stack on each setRequest() call.
     */
    private Exception mySetRequestTrace;

    /**
     * Retry intervals for LAN errors, i.e. no DNS resolution.
     */
    private static int[] LAN_RETRY_INTERVALS = new int[]{1, 1, 5, 10, 20, 60, 300};

    /**
     * Default retry intervals for server errors, could be reset by {@link #setServerRetryIntervals(int[])}
     */
    private static int[] DEFAULT_SERVER_RETRY_INTERVALS = new int[]{5, 10, 60, 300, 900, 1800};

    /**
     * Retry intervals for current conditions if the previous download failed
     */
    public static int[] LONG_CURRENT_RETRY_INTERVALS = new int[]{300, 600, 900, 1800};

    /**
     * Retry intervals for forecast if the previous download failed
     */
    public static int[] LONG_FORECAST_RETRY_INTERVALS = new int[]{600, 1200, 2400};

    /**
     * Error classes derived from a load error id by findErrorSource(); NO means the load
     * succeeded.
     */
    private static int ERROR_SOURCE_NO = -1;
    private static int ERROR_SOURCE_UNKNOWN = 0;
    private static int ERROR_SOURCE_LAN = 1;
    private static int ERROR_SOURCE_NO_CONNECTION = 2;

    /**
     * validate() may run at most 50 times within 5 seconds before it throws.
     */
    private static int INFINITE_LOOP_CHECK_COUNT = 50;
    private static int INFINITE_LOOP_CHECK_SECONDS = 5;

    private boolean myIsRunning = false;

    // retry logic
    private int myLastErrorSource = ERROR_SOURCE_NO;
    /**
     * Number of consecutive failures of the same error source. It selects the retry interval in
     * validateStep2() and is reset to 0 on success, on a source change, on reconnect or on a
     * request with a new location, provider or station.
     */
    private int myRetryCount = 0;
    private int[] myServerRetryIntervals = DEFAULT_SERVER_RETRY_INTERVALS;
    /**
     * When connection detection is switched off, this is forced to true, so connectivity
     * broadcasts are never treated as a state change.
     */
    private boolean myIsConnected = false;
    private boolean myIsConnectionDetectionSupported = true;
    public String name;
    private int myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;

    // period timer

    private Location myLocation;
    private WeatherRequest myRequest;
    private DelayTimer myTimer;
    private ThreadController myThreadController = ThreadManager.current();

    private WeatherLoadTask myWeatherLoadTask;

    private String myInfiniteLoopLog = "";

    /**
     * Fired when the DelayTimer armed by validateStep2() or OnBestWeatherEntityReady expires.
     */
    private EventListener tick = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.tick(), name=" + name);
            }
            validate();
        }
    };

    /**
     * Runs when the task started by sendRequest() or adopted from WeatherManager ends, and must be
     * on the main thread. It clears myWeatherLoadTask first, because validate() skips all work
     * while it is set. Then it updates the retry counter from the error source. Example: two
     * server errors give a count of 2, and a following UnknownHostException resets it and then
     * gives 1.
     */
    private EventListener onWeatherTaskFinish = new EventListener() {
        @Override
        public void onEvent(Event e) {
            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.onWeatherTaskFinish(), name=" + name + ", request...\n" + myRequest);
            }
            WeatherLoadTask task = (WeatherLoadTask) ((TaskEvent) e).getTask();
            if (Thread.currentThread() != App.getInstance().threadController.getThread2()) {
                throw new RuntimeException("not in main thread, task.name=" + task.getName());
            }
            task.onFinishSignal.remove(this);

            myWeatherLoadTask = null;
            // A cancelled task does not touch the retry counters; validate() simply decides again.
            if (task.isCancelled()) {
                if (Logger.traceWeatherUpdater) {
                    appendLog("WeatherUpdater.onWeatherTaskFinish(), task.isCancelled()");
                }
                validate();
                return;
            }
            LoadError error = task.getError();
            String errorId = null;
            if (error != null) {
                errorId = error.getErrorId();
                appendLog("errorId=" + errorId);
            }
            int errorSource = findErrorSource(errorId);
            // A missing-connection error does not count as a retry while detection is on, because
            // the reconnect broadcast restarts the cycle instead.
            if (errorSource == ERROR_SOURCE_NO || (errorSource == ERROR_SOURCE_NO_CONNECTION && myIsConnectionDetectionSupported)) {
                myRetryCount = 0;
            } else {
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0;
                }
                myRetryCount++;
            }
            myLastErrorSource = errorSource;
            // for a connection error the retry is done in onConnectivityAction()
            if (errorSource != ERROR_SOURCE_NO_CONNECTION) {
                if (Logger.traceWeatherUpdater) {
                    if (errorSource != ERROR_SOURCE_NO) {
                        appendLog("WeatherUpdater.onWeatherTaskFinish(), errorSource=" + errorSource);
                    }
                }
                validate();
            }
        }
    };

    /**
     * Screen-on forces a fresh check; connectivity broadcasts go through onConnectivityAction(),
     * which only re-validates on a real change.
     */
    private BroadcastReceiver myBroadcastReceived = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(Intent.ACTION_SCREEN_ON)) {
                if (Logger.traceWeatherUpdater) {
                    appendLog("WeatherUpdater, onScreenOn()");
                }
                validate();
            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityAction(context);
            }
        }
    };

    /**
     * When the global internet access lock changes, re-check, since validate() returns early while
     * access is locked.
     */
    private EventListener onInternetAccessLockChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            appendLog("WeatherUpdater.onInternetAccessLockChange()");
            validate();
        }
    };
    public boolean background = false;

    /**
     * The updater must be built on a thread that has a ThreadController, since the field
     * initializer reads ThreadManager.current().
     */
    public WeatherUpdater(Location location) {
        super();
        if(myThreadController == null)
        {
            throw new RuntimeException("threadController is null");
        }
        debugInitTime = System.currentTimeMillis();
        myLocation = location;
    }

    /**
     * Stops first so the timer, receiver and lock listeners are removed. Then it clears
     * myLocation, which makes any cache callbacks still in flight return without acting. It also
     * detaches from a pending task so that task's finish no longer reaches this instance.
     */
    @MainThread
    public void dispose() {
        run(false);
        myLocation = null;
        myThreadController = null;
        if (myWeatherLoadTask != null) {
            myWeatherLoadTask.onFinishSignal.remove(onWeatherTaskFinish);
            myWeatherLoadTask = null;
        }
        if (Logger.traceWeatherUpdater) {
            appendLog("WeatherUpdater.dispose(), name=" + name);
        }
        if (Thread.currentThread() != App.getInstance().threadController.getThread2())
        {
            throw new RuntimeException("not a main thread");
        }
    }

    /**
     * Run/stop <code>this</code>
     */
    public void run(boolean b) {
        if (Logger.traceWeatherUpdater) {
            appendLog("WeatherUpdater.validate(), run(), b=" + b + ", name=" + name);
        }
        Context context = App.getInstance().getContext();
        if (Thread.currentThread() != App.getInstance().threadController.getThread2())
        {
            throw new RuntimeException("not a main thread");
        }

        if (myIsRunning == b) return;
        myIsRunning = b;
        if (!myIsRunning) {
            myTimer.stop();
            myTimer.onTick.remove(tick);
            context.unregisterReceiver(myBroadcastReceived);
            InternetAccessLock.listeners.remove(onInternetAccessLockChange);
        } else {
            if (myTimer == null) {
                myTimer = new DelayTimer(1000);
                myTimer.label = "WeatherUpdater/" + name;
            }
            myTimer.onTick.add(tick);
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            context.registerReceiver(myBroadcastReceived, filter);
            myIsConnected = App.getInstance().isNetworkConnected();
            if (!myIsConnectionDetectionSupported) myIsConnected = true;
            InternetAccessLock.listeners.add(onInternetAccessLockChange);
            validate();
        }
    }

    /**
     * Check if new weather data should be downloaded and initiate download and/or schedule next check
     * which could be by timer
     */
    private void validate() {
        appendLog("validate(), request...\n" + myRequest);
        long ms = System.currentTimeMillis();
        long time = ms - myInifiniteLoopCheckStart;
        // Loop guard: each call within 5000 ms of the window start decrements the counter from 50.
        // The 50th such call records context and throws.
        if (time <= INFINITE_LOOP_CHECK_SECONDS * 1000 && time >= 0) {
            myInfiniteLoopCounter--;
            Logger.log("c=" + myInfiniteLoopCounter + ", myInifiniteLoopCheckStart=" + myInifiniteLoopCheckStart + ", ms=" + ms);
            if (myInfiniteLoopCounter == 0) {
                Crashlytics.setString("name", name);
                Crashlytics.setString("myRequest", "" + myRequest);
                Crashlytics.setLong("myInifiniteLoopCheckStart", myInifiniteLoopCheckStart);
                Crashlytics.setLong("ms", ms);
                String loopLog = myInfiniteLoopLog;
                // Only the tail of the loop log is reported. For a 2000-char log, start = 2000 -
                // 1018 = 982, so the last 1018 chars are kept behind the "[cut]" prefix.
                if (loopLog.length() > 1024 - 6) {
                    int start = Math.max(0, loopLog.length() - 1024 + 6);
                    loopLog = "[cut]" + loopLog.substring(start, start + 1024 - 6);
                }
                Crashlytics.setString("loopLog", loopLog);
                throw new RuntimeException("Infinite loop");
            }
        } else {
            appendLog("myInifiniteLoopCheckStart reset, name=" + name);
            // A negative elapsed time means the clock went backwards; it is reported and the
            // window restarts from now.
            if (time < 0) {
                Crashlytics.setLong("ms", ms);
                Crashlytics.setLong("myInifiniteLoopCheckStart", myInifiniteLoopCheckStart);
                Crashlytics.logException(new RuntimeException("myInifiniteLoopCheckStart > ms, reset"));
            }
            myInifiniteLoopCheckStart = ms;
            myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
            myInfiniteLoopLog = "";
        }

        if (Thread.currentThread() != App.getInstance().threadController.getThread2())
        {
            throw new RuntimeException("not a main thread");
        }
        if (Logger.traceWeatherUpdater) {
            appendLog("WeatherUpdater.validate(), name=" + name + ", running=" + myIsRunning + ", name=" + name +
                    ", myWeatherLoadTask=" + myWeatherLoadTask);
        }

        if (!myIsRunning) {
            if (Logger.traceWeatherUpdater) {
                appendLog("skip a");
            }
            return;
        }
        if (InternetAccessLock.isAccessLocked()) return;

        if (myRequest == null) {
            if (Logger.traceWeatherUpdater) {
                appendLog("skip c");
            }
            return;
        }
        // cancel previous timer
        myTimer.stop();
        if (myWeatherLoadTask != null) {
            if (Logger.traceWeatherUpdater) {
                appendLog("skip d");
            }
            return;
        }
        String locationId = myRequest.getLocationId();
        String requestId = myRequest.getRequestId();
        String providerId = myRequest.getProviderId();

        // Check if the task to download weather is already running
        WeatherLoadTask weatherLoadTask = WeatherManager.geti().findWeatherTask(locationId, requestId, providerId);
        if (weatherLoadTask != null) {
            if (weatherLoadTask.isFinished()) {
                throw new IllegalStateException("Task is already finished");
            }
            // add handler to keep us up-to-date
            weatherLoadTask.onFinishSignal.add(onWeatherTaskFinish);
            myWeatherLoadTask = weatherLoadTask;
            if (Logger.traceWeatherUpdater) {
                appendLog("skip e");
            }
            return;
        }

        WeatherManager.geti().getCache().asyncRequestEntity(myRequest, new OnCacheEntityReady());
    }

    /**
     * Computes when the data in the cache entity goes stale and acts on it. With no entity or no
     * download time, nextUpdateTime stays 0 and a plain request is sent. ignoreLocalCache is reset
     * each pass and set only when the cache must be bypassed.
     */
    private void validateStep2(WeatherCacheEntity node) {
        String locationId = myRequest.getLocationId();
        String requestId = myRequest.getRequestId();
        String providerId = myRequest.getProviderId();

        long gmtNow = TimeUtils.getNowGmt();
        long nextUpdateTime = 0;
        long cacheAgeSec = 0;
        long downloadTime = 0;

        if (Logger.traceWeatherUpdater) {
            if(node == null) {
                appendLog("entity is null");
            } else {
                appendLog("entity.getDownloadTime()=" + node.getDownloadTime());
            }
        }

        myRequest.ignoreLocalCache = false;

        // A cached entry from a different provider or station does not answer this request, so it
        // is bypassed and downloaded at once.
        if (node != null && node.getDownloadTime() != null) {
            cacheAgeSec = node.getExpireAgeSec();
            String cacheProviderId = node.getProviderId();
            String cacheStationId = node.getStationId();

            if (!CoreUtil.equalsNullSafe(cacheProviderId, myRequest.resolveServerProviderId()) ||
                    !CoreUtil.equalsNullSafe(cacheStationId, myRequest.getStationId())) {
                if (Logger.traceWeatherUpdater) {
                    appendLog("before sendRequest(), cacheProviderId=" + cacheProviderId
                            + ", myRequest.providerId=" + myRequest.getProviderId()
                            + ", cacheStationId=" + cacheStationId
                            + ", myRequest.stationId=" + myRequest.getStationId());
                }
                myRequest.ignoreLocalCache = true;
                sendRequest();
                return;
            }

            downloadTime = node.getDownloadTimeAsDate();
            if (downloadTime == 0) {
                downloadTime = TimeUtils.getNowGmt();
                appendLog("WeatherUpdater.getNextUpdateTime(), downloadTime missing");
            }
            LoadError error = node.getError();
            if (error == null) {
                // A download time in the future cannot be trusted for scheduling, so the data is
                // fetched again, bypassing the cache.
                if (downloadTime > gmtNow) {
                    appendLog("before sendRequest(), downloadTime.getTime() > gmtNow.getTime(), downloadTime=" + TimeUtils.toDisplayString(downloadTime) + ", gmtNow=" + TimeUtils.toDisplayString(gmtNow) +
                            ", entity.downloadTime=" + node.getDownloadTime() +
                            ", locationId=" + locationId + ", requestId=" + requestId);
                    myRequest.ignoreLocalCache = true;
                    sendRequest();
                    return;
                }
                // Example: download at T with an update delay of 1800 s gives a next update at T +
                // 1,800,000 ms. If now is T + 600,000, the timer is set to 1,200,000 ms.
                long delay = WeatherManager.getUpdateDelaySec(cacheAgeSec);
                nextUpdateTime = downloadTime + delay * 1000;
            } else {
                appendLog("WeatherUpdater, locationId=" + locationId + ", requestId=" + requestId + ", node.error...\n" + error);

                // error handling
                String errorId = error.getErrorId();
                int errorSource = findErrorSource(errorId);
                if (myLastErrorSource != errorSource) {
                    myRetryCount = 0;
                    myLastErrorSource = errorSource;
                }
                int[] retryIntervals = myServerRetryIntervals;
                if (errorSource == ERROR_SOURCE_LAN) {
                    retryIntervals = LAN_RETRY_INTERVALS;
                }
                long intervalSec;
                // Counts 0 and 1 both map to the first interval, and counts past the table stay on
                // the last entry. With the default server table, count 3 gives index 2 (60 s) and
                // count 9 clamps to index 5 (1800 s).
                if (myRetryCount == 0) {
                    intervalSec = retryIntervals[0];
                } else {
                    int idx = myRetryCount - 1;
                    if (idx > retryIntervals.length - 1) {
                        idx = retryIntervals.length - 1;
                    }
                    intervalSec = retryIntervals[idx];
                }
                appendLog("WeatherUpdater, RETRY. myRetryCount=" + myRetryCount + ", intervalSec=" + intervalSec + ", name=" + name + ", lastTime=" + downloadTime);
                nextUpdateTime = downloadTime + intervalSec * 1000;
            }
        }

        if (nextUpdateTime == 0) {
            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.validate(), nextUpdateTime is null, before sendRequest()");
            }
            sendRequest();
            return;
        }
        long delay = nextUpdateTime - gmtNow;
        if (Logger.traceWeatherUpdater) {
            appendLog("WeatherUpdater.validate(), name=" + name + ", delay=" + delay / 1000 / 60 + " min"
                    + ", delay=" + delay
                    + ", nextUpdateTime=" + nextUpdateTime
                    + ", gmt=" + TimeUtils.formatDateTime(TimeUtils.getNowGmt())
                    + ", downloadTime=" + downloadTime
                    + ", downloadTimeText=" + node.getDownloadTime()
                    + ", httpCacheAgeSec=" + cacheAgeSec);
        }
        // try to refresh
        if (delay <= 0) {
            appendLog("delay <= 0, sendRequest(), delay=" + delay);
            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.validate(), before sendRequest() because delay <= 0, delay=" + delay);
            }
            myRequest.ignoreLocalCache = true;
            sendRequest();
            return;
        }
        // set new timer & schedule the next validation
        myTimer.setDelay(delay);
        myTimer.start();
    }

    /**
     * Receives the cache entity asked for in validate(). A null myLocation means dispose() ran
     * meanwhile, so the result is dropped.
     */
    private class OnCacheEntityReady implements WeatherCacheEntity.Callback {
        @Override
        public void run(WeatherCacheEntity entity) {
            if(myLocation == null)
            {
                return;
            }
            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.OnCacheEntityReady()");
            }
            // for a background refresh of a geo location, defer if the best weather entity was updated recently
            if (myLocation.isGeoLocation() && background) {
                myLocation.getManager().findBestTransientWeatherEntity(true, myRequest.getRequestId(), new OnBestWeatherEntityReady(entity));
            } else {
                validateStep2(entity);
            }
        }
    }

    /**
     * Holds the original cache entity so that validateStep2() can still use it if no deferral
     * applies.
     */
    private class OnBestWeatherEntityReady implements WeatherCacheEntity.Callback {
        private WeatherCacheEntity entity;

        public OnBestWeatherEntityReady(WeatherCacheEntity entity) {
            this.entity = entity;
        }

        @Override
        public void run(WeatherCacheEntity bestWeatherEntity) {
            if(myLocation == null)
            {
                return;
            }
            long gmt = TimeUtils.getNowGmt();

            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.OnBestWeatherEntityReady(), bestWeatherEntity=" + bestWeatherEntity);
            }
            // If the best entity was updated and its own refresh time is still ahead, the check is
            // postponed until then. Example: downloaded 10 minutes ago with a 30-minute period, it
            // waits 20 minutes. Otherwise the normal check proceeds.
            if (bestWeatherEntity != null && bestWeatherEntity.isUpdated()) {
                long downloadTime = bestWeatherEntity.getDownloadTimeAsDate();
                if (downloadTime == 0) {
                    throw new IllegalStateException("downloadTime is NaN");
                }
                long refreshPeriod = WeatherManager.getUpdateDelaySec(bestWeatherEntity.getExpireAgeSec()) * 1000L;
                long nextBestUpdateTime = downloadTime + refreshPeriod;
                long delay = nextBestUpdateTime - gmt;
                if (delay <= 0) {
                    validateStep2(entity);
                    return;
                }
                if (Logger.traceWeatherUpdater) {
                    appendLog("WeatherUpdate, Deferring because bestWeatherEntity is updated, delay=" + delay / 1000 + " sec, bestWeatherEntity.locationId=" + bestWeatherEntity.getLocationId());
                }
                myTimer.setDelay(delay);
                myTimer.start();
            } else {
                validateStep2(entity);
            }
        }
    }

    /**
     * Copies the background flag and the location's client item into the request before building
     * the task. The finish listener is attached before start() so the end of the task is always
     * observed.
     */
    private void sendRequest() {
        if (Logger.traceWeatherUpdater) {
            appendLog("WeatherUpdater.sendRequest(), name=" + name + ", request...\n" + myRequest + ", retryCount=" + myRetryCount);
        }
        debugRequestsCount++;

        myRequest.background = background;
        myRequest.clientItem = myLocation.clientItem;

        WeatherLoadTask task = new WeatherLoadTask(myRequest);

        task.setName(task.getName() + ", from WeatherUpdater.sendRequest(), thread=" + Thread.currentThread());
        myWeatherLoadTask = task;
        task.onFinishSignal.add(onWeatherTaskFinish);
        try {
            task.start();
        } catch (OutOfMemoryError e) {
            // Rethrows with the number of requests so far and the lifetime in hours. For example,
            // 5,400,000 ms since creation reads as 1.5 hours.
            throw new RuntimeException("Looks like too many download threads, requestCount=" + debugRequestsCount + ", lifeTime=" + ((double) (System.currentTimeMillis() - debugInitTime) / (60 * 60 * 1000)) + " hours\ncaused by " + CoreUtil.getStackTraceString(e));
        }
    }

    /**
     * Maps given errorId to one of ERROR_SOURCE_... values
     */
    private int findErrorSource(String errorId) {
        if (errorId == null) return ERROR_SOURCE_NO;
        if (CoreUtil.equalsNullSafe(errorId, "java.net.UnknownHostException")) {
            return ERROR_SOURCE_LAN;
        }
        if (CoreUtil.equalsNullSafe(errorId, "noConnection")) {
            return ERROR_SOURCE_NO_CONNECTION;
        }
        return ERROR_SOURCE_UNKNOWN;
    }

    /**
     * May be called from any thread; the work is posted to the main thread. Only a change of
     * location, provider or station resets the retry count and restarts the loop-guard window, so
     * a new request id alone keeps both. The new request is always stored and validated.
     */
    public void setRequest(WeatherRequest request) {
        mySetRequestTrace = new Exception();
        App.getInstance().threadController.runOnThread(new Runnable() {
            @Override
            public void run() {
                if (myRequest == null
                        || !CoreUtil.equalsNullSafe(myRequest.getLocationId(), request.getLocationId())
                        || !CoreUtil.equalsNullSafe(myRequest.getProviderId(), request.getProviderId())
                        || !CoreUtil.equalsNullSafe(myRequest.getStationId(), request.getStationId())
                        ) {
                    myRetryCount = 0;
                    myInifiniteLoopCheckStart = System.currentTimeMillis();
                    myInfiniteLoopCounter = INFINITE_LOOP_CHECK_COUNT;
                    Logger.log("setRequest(), myInifiniteLoopCheckStart=" + myInifiniteLoopCheckStart + ", myInfiniteLoopCounter=" + myInfiniteLoopCounter);
                }
                myRequest = request;
                if (Logger.traceWeatherUpdater) {
                    appendLog("WeatherUpdater.setRequest(), main thread, locationId=" + request.getLocationId());
                }
                validate();
            }
        });
    }

    /**
     * Sets retry intervals for retry logic, i.e. logic to retry in case of connection or server errors.
     * By default it is equal to {@link #DEFAULT_SERVER_RETRY_INTERVALS}
     */
    public void setServerRetryIntervals(int[] secs) {
        myServerRetryIntervals = secs;
    }


    /**
     * Without detection support every broadcast resets retries and re-validates. With support,
     * only a change between connected and disconnected acts, and reconnecting restarts the retry
     * sequence.
     */
    private void onConnectivityAction(Context context) {
        if (!myIsConnectionDetectionSupported) {
            myRetryCount = 0;
            if (Logger.traceWeatherUpdater) {
                appendLog("WeatherUpdater.onConnectivityAction(), not supported");
            }
            validate();
            return;
        }
        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = conMgr.getActiveNetworkInfo();
        boolean isConnected = false;
        if (activeNetwork != null && activeNetwork.isConnected()) {
            isConnected = true;
        }
        if (myIsConnected == isConnected) return;
        if (Logger.traceWeatherUpdater) {
            appendLog("WeatherUpdater.onConnectivityAction(), connected=" + isConnected + ", name=" + name + ", activeNetwork=" + activeNetwork + ", extraInfo=" + (activeNetwork != null ? activeNetwork.getExtraInfo() : null));
        }
        myIsConnected = isConnected;
        if (myIsConnected) {
            myRetryCount = 0;
        }
        appendLog("WeatherUpdater.onConnectivityAction(), end");
        validate();
    }

    /**
     * Only updates the stored connection state; it does not trigger validate().
     */
    public void setConnectionDetectionSupported(boolean b) {
        if (myIsConnectionDetectionSupported == b) return;
        myIsConnectionDetectionSupported = b;
        if (myIsConnectionDetectionSupported) {
            myIsConnected = App.getInstance().isNetworkConnected();
        } else {
            myIsConnected = true;
        }
    }

    /**
     * Writes to the logger and also appends a timestamped line to the loop log. validate() reports
     * that log if the loop guard trips and clears it whenever a new window starts. The millisecond
     * part is not zero-padded, so 5 ms prints as ".5".
     */
    private void appendLog(String log) {
        Logger.log(log);
        StringBuffer lb = new StringBuffer();
        long ms = TimeUtils.getNowWithoutZone();
        lb.append(TimeUtils.formatTime(ms)).append(".").append(ms % 1000).append(" ").append(log).append("\n");
        myInfiniteLoopLog += lb;
    }
}
