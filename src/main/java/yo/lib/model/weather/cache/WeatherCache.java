/*
 * Keeps weather cache entities in a map guarded by synchronized methods and mirrors every change
 * to the Room database. Lookups go through getEntity, or through asyncRequestEntity, which falls
 * back to a database load task. Downloads arrive through afterWeatherDownload, where a success
 * goes to WeatherCacheUpdateTask and a failure is recorded here; server replies arrive through
 * putJson. Both write paths end in save(), which clones the entity, starts a background insert
 * that also prunes rows of unused locations, and dispatches onWeatherChange.
 */
package yo.lib.model.weather.cache;

import android.support.annotation.MainThread;
import android.support.annotation.Nullable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import rs.lib.LoadError;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.task.BaseTask;
import rs.lib.task.NewTaskEvent;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;

import yo.lib.model.weather.WeatherDownloadTask;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

/**
 * In-memory weather cache in front of the Room database. Entities are keyed by location, request
 * and provider; every change is written to the database by a background save task and announced
 * through onWeatherChange.
 */
public class WeatherCache {

    /**
     * Tells which locations are still in use, so the cached weather of the others is dropped.
     */
    public interface UsedLocationIdsProvider {
        /**
         * Read on the calling thread at each save; locations missing from the collection have
         * their database rows deleted.
         */
        Collection<String> getUsedLocationIds();
    }

    /**
     * Dispatched on the main thread when the weather of a location and request changed.
     */
    public static class WeatherChangeEvent extends Event {
        /**
         * Carries the location and request ids only; the provider is not part of the event.
         */
        public String locationId;
        public String requestId;

        public WeatherChangeEvent(String locationId, String requestId) {
            super("weatherChange");
            this.locationId = locationId;
            this.requestId = requestId;
        }
    }

    /**
     * Type is {@link WeatherChangeEvent}
     */
    public Signal onWeatherChange = new Signal();

    /**
     * Dispatched with a NewTaskEvent before each save task starts.
     */
    public Signal onSaveTaskLaunch = new Signal();

    @Nullable
    public UsedLocationIdsProvider usedLocationIdsProvider;

    /**
     * Guarded by the synchronized getEntity and putEntity; the other methods reach it only through
     * them.
     */
    private final Map<String, WeatherCacheEntity> myMap = new HashMap<>();

    private static String key(String locationId, String requestId, String providerId) {
        // A null provider and an empty one give the same key: location 12, request current and no
        // provider give "12/current/".
        return locationId + "/" + requestId + "/" + (providerId == null ? "" : providerId);
    }

    /**
     * Returns the entity held in memory for the request; with create set, a missing one is created
     * empty and put into the cache.
     */
    @Nullable
    public synchronized WeatherCacheEntity getEntity(WeatherRequest request, boolean create) {
        // Keyed by the resolved server provider, so requests that resolve to the same provider
        // share one entity.
        String providerId = request.resolveServerProviderId();
        WeatherCacheEntity entity = myMap.get(key(request.getLocationId(), request.getRequestId(), providerId));
        if (entity == null && create) {
            entity = new WeatherCacheEntity(request.getLocationId(), request.getRequestId(), providerId);
            // A created entity is only in memory; it reaches the database at its first save.
            putEntity(entity);
        }
        return entity;
    }

    public synchronized void putEntity(WeatherCacheEntity entity) {
        myMap.put(key(entity.getLocationId(), entity.getRequestId(), entity.getInternalProviderId()), entity);
    }

    /**
     * Calls back with the entity from memory, or from the database when it is not in memory yet;
     * an entity missing in both is created empty. A null callback only loads the entity.
     */
    @MainThread
    public void asyncRequestEntity(WeatherRequest request, final WeatherCacheEntity.Callback callback) {
        WeatherCacheEntity entity = getEntity(request, false);
        // A memory hit calls back synchronously, before this method returns; a miss calls back
        // later, when the load task finishes.
        if (entity != null) {
            if (callback != null) callback.run(entity);
            return;
        }
        WeatherCacheEntityLoadTask task = new WeatherCacheEntityLoadTask(request);
        task.onFinishCallback = new BaseTask.FinishListener() {
            @Override
            public void onFinish(TaskEvent e) {
                // The callback gets whatever entity the load task ended with.
                if (callback != null) callback.run(((WeatherCacheEntityLoadTask) e.getTask()).getEntity());
            }
        };
        task.start();
    }

    /**
     * A successful download goes through WeatherCacheUpdateTask, which keeps newer cached weather.
     * A failed one keeps the cached weather and records the error and the time of the attempt, from
     * which the updater counts its retry delay.
     */
    @MainThread
    public void afterWeatherDownload(WeatherDownloadTask task) {
        // A cancelled download changes nothing, not even the error.
        if (task.isCancelled()) return;
        WeatherRequest request = task.getRequest();
        LoadError error = task.getError();
        if (error == null) {
            // The success path leaves storage to WeatherCacheUpdateTask and does not save here.
            new WeatherCacheUpdateTask(request, task.getJson()).start();
            return;
        }
        // Created if missing, so the error can be recorded even for a location never downloaded
        // before.
        WeatherCacheEntity entity = getEntity(request, true);
        entity.setError(error);
        entity.setDownloadTime(TimeUtils.getNowGmt());
        save(entity);
    }

    /**
     * Puts a server reply into the cache: the "weather" node, downloadTime and httpHeaders.maxAge.
     */
    @MainThread
    public void putJson(WeatherRequest request, JSONObject json) {
        WeatherCacheEntity entity = getEntity(request, true);
        // The request id decides the model kind: CURRENT gives a current model, and any other id a
        // forecast model.
        WeatherModel model = WeatherRequest.CURRENT.equals(request.getRequestId()) ? new CurrentWeatherModel() : new ForecastWeatherModel();
        model.readJson(JsonUtil.getJSONObject(json, "weather"));
        entity.setWeatherModel(model);
        String downloadTime = JsonUtil.getString(json, "downloadTime");
        entity.setDownloadTime(downloadTime);
        // The reply's download time is both the last attempt and the last success, since this
        // reply succeeded.
        entity.setSuccessfulDownloadTime(downloadTime);
        entity.setExpireAgeSec(JsonUtil.getInt(JsonUtil.getJSONObject(json, "httpHeaders"), "maxAge"));
        entity.setStationId(request.getStationId());
        // A good reply clears any error left by an earlier failed download.
        entity.setError(null);
        save(entity);
    }

    private void save(WeatherCacheEntity entity) {
        // The background task writes a clone, so later main-thread changes to the entity do not
        // reach this insert.
        final WeatherCacheEntity copy = (WeatherCacheEntity) entity.clone();
        final UsedLocationIdsProvider provider = usedLocationIdsProvider;
        // The used ids are read now, on the calling thread, not inside the task.
        final Collection<String> usedIds = provider != null ? provider.getUsedLocationIds() : null;
        Task task = new Task() {
            @Override
            protected void doRun() {
                WeatherDatabaseHolder db = WeatherDatabaseHolder.geti();
                db.insertAll(copy);
                // Without a provider nothing is pruned.
                if (usedIds == null) return;
                List<WeatherCacheEntity> unused = new ArrayList<>();
                List<WeatherCacheEntity> all = db.getAll();
                if (all != null) {
                    for (WeatherCacheEntity e : all) {
                        // Prunes database rows only; entities of unused locations stay in the
                        // in-memory map.
                        if (!usedIds.contains(e.getLocationId())) unused.add(e);
                    }
                }
                if (!unused.isEmpty()) db.deleteAll(unused.toArray(new WeatherCacheEntity[unused.size()]));
            }
        };
        task.setName("WeatherCache save, " + copy);
        // Dispatched before start() so listeners can track the task from its beginning.
        onSaveTaskLaunch.dispatch(new NewTaskEvent(task));
        task.start();
        Logger.log("WeatherCache, saving " + copy);
        // The change is announced right away, before the background insert has finished.
        onWeatherChange.dispatch(new WeatherChangeEvent(entity.getLocationId(), entity.getRequestId()));
    }
}
