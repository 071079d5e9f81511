/*
 * Loads weather for one request, serving it from the cache when the cached entity is updated and
 * has no error, and downloading it otherwise. doStart first asks WeatherManager for a running task
 * with the same location, request and provider ids. If one exists, this task follows it and
 * forwards its progress and outcome; otherwise it registers with the manager as the launcher. The
 * cached entity is taken from memory or loaded through WeatherCacheEntityLoadTask, and then
 * onCacheEntityReady either finishes the task or starts a download. doFinish detaches every
 * listener and stops the optional timeout timer.
 */
package yo.lib.model.weather;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.LoadError;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.util.DelayTimer;

import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherCacheEntityLoadTask;

/**
 * Loads weather.
 * Checks the cache before downloading.
 *
 */
public class WeatherLoadTask extends BaseTask {

	private WeatherRequest myRequest;
	/**
	 * Set only when this task follows another one, which also means it never registered with the
	 * manager.
	 */
	private WeatherLoadTask myPendingTask;
	private WeatherDownloadTask myDownloadTask;
	private WeatherCacheEntity myCacheEntity;
	private DelayTimer myTimeoutTimer;
	/**
	 * 0 disables the timeout. Set it through setTimeoutMs before start.
	 */
	private long myTimeoutMs = 0;
	private static final long DEFAULT_TIMEOUT = 0;

	private FinishListener onCacheEntityTaskFinish = new FinishListener() {
		public void onFinish(TaskEvent e) {
			WeatherCacheEntity entity = ((WeatherCacheEntityLoadTask)e.getTask()).getEntity();
			onCacheEntityReady(entity);
		}
	};
	private EventListener onPendingLoadProgress = new EventListener() {
		public void onEvent(Event event) {
			TaskEvent e = (TaskEvent)event;
			progress(e.units, e.totalUnits);
		}
	};
	private EventListener onPendingLoadFinish = new EventListener() {
		public void onEvent(Event event) {
			// Cancellation of the followed task cancels this one only if it is still running. An
			// error is passed on unchanged; otherwise this task finishes successfully.
			BaseTask task = myPendingTask;
			if (task.isCancelled()) {
				if (myIsRunning) cancel();
			}
			else if (task.getError() != null) {
				errorFinish(task.getError());
			}
			else {
				done();
			}
		}
	};
	private EventListener onWeatherDownloadProgress = new EventListener() {
		public void onEvent(Event event) {
			if (myIsCancelled) return;
			TaskEvent e = (TaskEvent)event;
			progress(e.units, e.totalUnits);
		}
	};
	private EventListener onWeatherDownloadFinish = new EventListener() {

		public void onEvent(Event event) {
			WeatherCache cache = WeatherManager.geti().getCache();
			// The cache receives the download before the error check, so it sees failed downloads
			// too. An error finishes the task even after cancellation, while a cancelled
			// successful download does not call done.
			cache.afterWeatherDownload(myDownloadTask);
			
			LoadError error = myDownloadTask.getError();
			Logger.log("WeatherLoadTask.onWeatherDownloadFinish(), success=" + myDownloadTask.isSuccess() + ", url=" + myDownloadTask.getUrl());
			if (error != null) {
				errorFinish(error);
				return;
			}
			if (myIsCancelled) return;
			done();
		}

	};
	private EventListener onTimeout = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Logger.log("WeatherLoadTask.onTimeout()");
			// A timer tick that arrives after the task has stopped running is ignored.
			if (!isRunning()) return;
			LoadError error = new LoadError("error", RsLocale.localize("Update error"));
			error.setDetail("Timeout expired, ms=" + myTimeoutMs);
			errorFinish(error);
		}
	};

	public WeatherLoadTask(WeatherRequest request) {
		setThread(App.getInstance().threadController.getThread());
		myName = "WeatherLoadTask, request=" + request.getRequestId();
		myLabel = RsLocale.localize("Updating weather");
		myRequest = request;
	}
	
	@Override
	protected boolean doNeed() {
		// The task is needed unless the cached entity exists, is updated and has no error;
		// ignoreLocalCache always forces it.
		if (myRequest.ignoreLocalCache) return true;
		WeatherCache cache = WeatherManager.geti().getCache();
		WeatherCacheEntity entity = cache.getEntity(myRequest, false);
		if (entity == null) return true;
		boolean result = entity.isUpdated() && entity.getError() == null;
		return !result;
	}

	@Override
	protected void doStart() {
		log("doStart: %s", myRequest);
		WeatherManager wm = WeatherManager.geti();
		WeatherLoadTask pendingTask = wm.findWeatherTask(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.getProviderId());
		if (pendingTask != null) {
			// A follower runs its own timeout, so it can fail before the task it follows does.
			if (myTimeoutMs != 0) startTimeoutTimer();
			myPendingTask = pendingTask;
			myPendingTask.onProgressSignal.addListener(onPendingLoadProgress);
			myPendingTask.onFinishSignal.addListener(onPendingLoadFinish);
		}
		else {
			wm.handleWeatherTaskLaunch(this);
			WeatherCache cache = WeatherManager.geti().getCache();
			WeatherCacheEntity entity = cache.getEntity(myRequest, false);
			if (entity != null) {
				onCacheEntityReady(entity);
			}
			else {
				WeatherCacheEntityLoadTask task = new WeatherCacheEntityLoadTask(myRequest);
				task.onFinishCallback = onCacheEntityTaskFinish;
				task.start();
			}
		}
	}

	private void onCacheEntityReady(WeatherCacheEntity entity) {
		// For example, an entity that exists but is not updated leads to a download when the
		// network is up, and to a "noConnection" error when it is not.
		if (entity == null || !entity.isUpdated() || entity.getError() != null || myRequest.ignoreLocalCache) {
			App app = App.getInstance();
			boolean isConnected = app.isNetworkAvailable();
			if (isConnected) {
				downloadWeather();
			}
			else {
				LoadError error = new LoadError("noConnection", "No connection");
				errorFinish(error);
			}
		}
		else {
			done();
		}
	}

	private void downloadWeather() {
		log("downloadWeather:");
	
		if (myTimeoutMs != 0) startTimeoutTimer();
		
		WeatherDownloadTask task = new WeatherDownloadTask(myRequest);
		// The download's constructionStack is chained to this task's, so its failures point back
		// to where this load was created.
		task.constructionStack.initCause(constructionStack);
		task.setName("WeatherDownloadTask from WeatherLoadTask, requestId=" + myRequest.getRequestId());
		myDownloadTask = task;
		
		myDownloadTask.onProgressSignal.addListener(onWeatherDownloadProgress);
		myDownloadTask.onFinishSignal.addListener(onWeatherDownloadFinish);
		myDownloadTask.start();
	}

	@Override
	protected void doFinish(TaskEvent e) {
		log("doFinish");
		
		// The download's listeners are removed so that its later events cannot reach this finished
		// task; a download that is still running is cancelled.
		if (myDownloadTask != null) {
			myDownloadTask.onProgressSignal.removeListener(onWeatherDownloadProgress);
			myDownloadTask.onFinishSignal.removeListener(onWeatherDownloadFinish);
			if (!myDownloadTask.isFinished()) {
				myDownloadTask.cancel();
			}
		}
		
		if (myTimeoutTimer != null) {
			myTimeoutTimer.onTick.removeListener(onTimeout);
			myTimeoutTimer.stop();
			myTimeoutTimer = null;
		}

		// Only the launcher reports its finish to the manager, pairing the handleWeatherTaskLaunch
		// call in doStart; a follower just detaches from the task it followed.
		if (myPendingTask == null) {
			WeatherManager wm = WeatherManager.geti();
			wm.handleWeatherTaskFinish(e);
		}
		else {
			myPendingTask.onProgressSignal.removeListener(onPendingLoadProgress);
			myPendingTask.onFinishSignal.removeListener(onPendingLoadFinish);
			myPendingTask = null;
		}
		myDownloadTask = null;
	}
	
	private void startTimeoutTimer() {
		long period = myTimeoutMs;
		// Callers reach this only when myTimeoutMs is nonzero.
		if (period == 0) throw new RuntimeException("myTimeoutMs is 0");
		if (myTimeoutTimer == null) {
			myTimeoutTimer = new DelayTimer(period, 1);
		}
		myTimeoutTimer.onTick.addListener(onTimeout);
		// The timer is created once and restarted by cancel followed by start, so each call begins
		// a full period from now.
		myTimeoutTimer.cancel();
		myTimeoutTimer.start();
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
	
	public void setTimeoutMs(long value) {
		myTimeoutMs = value;
	}
	
	@Override
	public String toString() {
		return "[WeatherLoadTask] " + myRequest.toString() + ", uin=" + getUin();
	}
	
	public WeatherDownloadTask getDownloadTask() {
		return myDownloadTask;
	}

}
