/*
 * Makes sure the in-memory WeatherCache holds an entity for a request, reading it from the weather
 * database on a background thread when the cache lacks one. doNeed skips the task when the cache
 * already has the entity. When the task finishes normally, it puts either the entity read from the
 * database or a new empty one into the cache, so getEntity is non-null afterwards.
 */
package yo.lib.model.weather;

import rs.lib.App;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.ThreadTask;

import yo.lib.model.weather.cache.WeatherCache;
import yo.lib.model.weather.cache.WeatherCacheEntity;
import yo.lib.model.weather.cache.WeatherDatabaseHolder;

public class WeatherLoadFromCacheTask extends BaseTask {


	private WeatherRequest myRequest;
	/**
	 * result
	 */
	private WeatherCacheEntity myCacheEntity;

	public WeatherLoadFromCacheTask(WeatherRequest request) {
		setThread(App.getInstance().threadController.getThread());
		myName = "WeatherLoadFromCacheTask, request=" + request.getRequestId();
		myLabel = "Updating weather";
		myRequest = request;
	}

	/**
	 * On a cache hit this fills myCacheEntity as a side effect, so getEntity works even though the
	 * task is skipped.
	 */
	@Override
	protected boolean doNeed() {
		WeatherCache cache = WeatherManager.geti().getCache();
		WeatherCacheEntity entity = cache.getEntity(myRequest, false);
		if (entity != null) {
			myCacheEntity = entity;
		}
		return entity == null;
	}

	@Override
	protected void doStart() {
		ThreadTask threadTask = new ThreadTask() {
			@Override
			protected void doRun() {
				loadEntity();
			}
			
			@Override
			protected void doFinish(TaskEvent e) {
				onEntityTaskFinish();
			}
		};
		threadTask.setName("WeatherLoadFromCache.doStart(), ThreadTask");
		threadTask.start();
	}
	
	/**
	 * Executed in a background thread
	 */
	private void loadEntity() {
		// A missing requestId throws inside the background thread instead of reaching the database
		// query.
		String requestId = myRequest.getRequestId();
		if (requestId == null) {
			throw new IllegalStateException("requestId is null");
		}
		WeatherDatabaseHolder database = WeatherDatabaseHolder.geti();
		myCacheEntity = database.getEntity(myRequest.getLocationId(), requestId, myRequest.resolveServerProviderId());
	}

	private void onEntityTaskFinish() {
		if (myIsCancelled) return;
		WeatherCache cache = WeatherManager.geti().getCache();
		// The cache is checked again because another task may have filled it while the database
		// read ran. That entity takes precedence over the one just read, so the cache keeps a
		// single entity per request.
		WeatherCacheEntity entity = cache.getEntity(myRequest, false);
		if (entity != null) {
			myCacheEntity = entity;
			done();
		}
		else {			
			// When the database has no row, a new entity is built from the request's ids, so the
			// cache always receives an entry.
			if (myCacheEntity == null) {
				myCacheEntity = new WeatherCacheEntity(myRequest.getLocationId(), myRequest.getRequestId(), myRequest.resolveServerProviderId());
			}
			cache.putEntity(myCacheEntity);
			done();
		}
	}
	
	public WeatherCacheEntity getEntity() {
		return myCacheEntity;
	}
	
	public WeatherRequest getRequest() {
		return myRequest;
	}
}
