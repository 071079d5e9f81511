/*
 * Keeps an in-memory map from location id to LocationEntity, ties each entity to its LocationInfo
 * and writes changed entities to the Room-style location DAO on a background task. Adding a
 * LocationInfo through the collection listener, or a change event from an attached info, routes
 * through putEntity, which keeps one onChange listener per cached id and sets savePending. The
 * same paths then invalidate the cache, and the validation hook starts a SaveTask for the pending
 * entities. Only one SaveTask runs at a time; a save requested meanwhile is remembered and started
 * when the running one finishes. Access to the map and the save machinery is checked against the
 * main thread.
 */
package yo.lib.model.location.database;

import android.support.annotation.MainThread;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.cache.DataCache;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ValueListener;
import rs.lib.task.BaseTask;
import rs.lib.task.Task;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;

public class LocationEntityCache extends DataCache<Map<String, LocationEntity>> {



    private static final String LOG_TAG = "LocationEntityCache";
    /**
     * Singleton created by init(); geti() returns null until init() has run.
     */
    private static LocationEntityCache ourInstance;
    /**
     * Non-null while a save is in flight; save() uses it so that only one SaveTask writes at a
     * time.
     */
    private BaseTask myRunningSaveTask;
    /**
     * Set when save() is called during a running save, so the finish listener starts a second pass
     * instead of dropping the request.
     */
    private boolean myIsSavePending;
    /**
     * Runs when a SaveTask finishes: either chains a new SaveTask for entities flagged since the
     * last snapshot, or clears the running task.
     */
    private EventListener onSaveTaskFinish = new EventListener() {
        @MainThread
        @Override
        public void onEvent(Event e) {
            Logger.logTagged(LOG_TAG, "onSaveTaskFinish()");
            Logger.logTagged(LOG_TAG, "onEvent: save complete, time=" + (System.currentTimeMillis() - myRunningSaveTask.getStartMs()) + " ms");
            myRunningSaveTask.onFinishSignal.removeListener(onSaveTaskFinish);
            if (myIsSavePending) {
                myIsSavePending = false;
                Logger.logTagged(LOG_TAG, "restarting save task ...");
                // getEntitiesForSaving is taken now, not at the earlier request, so every entity
                // flagged during the previous save is included in this one pass.
                myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                myRunningSaveTask.setName("myRunningSaveTask");
                myRunningSaveTask.onFinishSignal.addListener(onSaveTaskFinish);
                try {
                    myRunningSaveTask.start();
                } catch (OutOfMemoryError e2) {
                    Logger.analyticsAssert2(LOG_TAG + ", myRunningSaveTask.start(), OutOfMemory");
                }
            } else {
                // Clearing the field lets the next save() start a task directly instead of only
                // setting the pending flag.
                myRunningSaveTask = null;
                Logger.logTagged(LOG_TAG, "save finished");
            }
        }
    };
    /**
     * One onChange listener per cached location id, keyed like the data map; putEntity asserts
     * both have the same size, so every entry in one must have a match in the other.
     */
    private Map<String, EventListener> myInfoListeners = new HashMap();
    private boolean myIsMainThreadProtectionEnabled = true;
    private boolean myIsStoringToDbEnabled = true;
    /**
     * Guards against registering the collection listener twice.
     */
    private boolean myObservingInfoCollection;

    /**
     * Writes a fixed list of entities captured when the task is created; later changes to the
     * cache do not affect a task that is already running.
     */
    private class SaveTask extends Task {
        private final List<LocationEntity> myEntities;

        public SaveTask(List<LocationEntity> entities) {
            this.myEntities = entities;
        }

        @Override // rs.lib.task.Task
        protected void doStart() {
            new TaskEvent("start").setTarget(this);
            super.doStart();
        }

        @Override // rs.lib.task.Task
        protected void doRun() {
            Logger.logTagged(LocationEntityCache.LOG_TAG, "SaveTask() start");
            Logger.logFormatted(LocationEntityCache.LOG_TAG, "SaveTask() performSave: entities %d", Integer.valueOf(this.myEntities.size()));
            LocationEntity[] array = new LocationEntity[this.myEntities.size()];
            this.myEntities.toArray(array);
            // Runs inside the task's doRun, off the caller's flow, so the database insert does not
            // happen inline with save().
            LocationDatabaseHolder.geti().getDatabase().locationDao().insertAll(array);
            Logger.logTagged(LocationEntityCache.LOG_TAG, "SaveTask() finish");
        }
    }

    private LocationEntityCache() {
        // The concurrent map backs the DataCache data that getData() returns to the methods below.
        super(new ConcurrentHashMap());
    }

    public static void init() {
        // Repeated calls keep the first instance, so listeners and pending state survive a second
        // init().
        if (ourInstance == null) {
            ourInstance = new LocationEntityCache();
        }
    }

    public static LocationEntityCache geti() {
        return ourInstance;
    }

    /**
     * Every validation of the cache turns into a save, which is why the change handlers call
     * invalidate() only when storing is enabled.
     */
    @Override
    @MainThread
    protected void doValidate() {
        super.doValidate();
        save();
    }

    @MainThread
    private void save() {
        Logger.logTagged(LOG_TAG, "save()");
        // The assertion only reports; the following check still skips the save when storing is
        // off.
        CoreUtil.assertTrue(this.myIsStoringToDbEnabled, "Storing disabled!");
        if (this.myIsStoringToDbEnabled) {
            if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) {
                throw new RuntimeException("Not main thread");
            } else if (this.myRunningSaveTask != null) {
                Logger.logTagged(LOG_TAG, "save: Attemt to save while saving");
                this.myIsSavePending = true;
            } else {
                Logger.logTagged(LOG_TAG, "saving...");
                this.myRunningSaveTask = new SaveTask(getEntitiesForSaving());
                this.myRunningSaveTask.setName("myRunningSaveTask");
                this.myRunningSaveTask.onFinishSignal.addListener(this.onSaveTaskFinish);
                try {
                    this.myRunningSaveTask.start();
                } catch (OutOfMemoryError e) {
                }
            }
        }
    }

    /**
     * Collects entities with savePending and clears the flag as it goes. An entity changed after
     * this snapshot is flagged again by putEntity and is picked up by the next save.
     */
    private List<LocationEntity> getEntitiesForSaving() {
        Map<String, LocationEntity> cache = (Map) getData();
        List<LocationEntity> list = new ArrayList();
        for (String id : cache.keySet()) {
            LocationEntity e = cache.get(id);
            if (e.savePending) {
                list.add(e);
                e.savePending = false;
            }
        }
        return list;
    }

    /**
     * Handles a LocationInfo reported by the collection. A new id gets a fresh entity. If the
     * cached entity points at a different info object, its old listener and its map entry are
     * removed first, so putEntity treats it as new and attaches a listener to the new info.
     */
    private void onLocationInfoAdded(LocationInfo locationInfo) {
        Logger.logFormatted(LOG_TAG, "onLocationInfoAdded: %s", locationInfo.getId());
        LocationEntity e = getData().get(locationInfo.getId());
        if (e == null) {
            e = new LocationEntity();
            e.locationId = locationInfo.getId();
        } else if (e.locationInfo != locationInfo) {
            e.locationInfo.onChange.removeListener(this.myInfoListeners.remove(e.locationId));
            getData().remove(e.locationId);
        }
        e.locationInfo = locationInfo;
        putEntity(e);
        if (this.myIsStoringToDbEnabled) {
            invalidate();
        }
    }

    public void observeLocationInfoCollection() {
        // Each call would add another collection listener, so a second call is rejected.
        if (this.myObservingInfoCollection) {
            throw new IllegalStateException("Already observing");
        }
        LocationInfoCollection.geti().onInfoChange.addListener(new ValueListener<LocationInfo>() {
            @Override
            public void onValue(LocationInfo locationInfo) {
                LocationEntityCache.this.onLocationInfoAdded(locationInfo);
            }
        });
        this.myObservingInfoCollection = true;
    }

    @Nullable
    @UiThread
    public LocationEntity getEntity(String locationId) {
        // Reads are restricted to the main thread regardless of the protection flag, unlike
        // putEntity.
        if (Thread.currentThread() != App.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        return getData().get(locationId);
    }

    /**
     * Only ids present in the cache are deleted, and only from the database; the in-memory map and
     * its info listeners keep these entities. An empty match list starts no task.
     */
    public void removeEntitiesInDb(List<String> locationIds) {
        final List<LocationEntity> entities = new ArrayList(locationIds.size());
        for (int i = 0; i < locationIds.size(); i++) {
            LocationEntity e = getData().get(locationIds.get(i));
            if (e != null) {
                entities.add(e);
            }
        }
        if (!entities.isEmpty()) {
            Logger.logFormatted(LOG_TAG, "removeEntities: %d", Integer.valueOf(entities.size()));
            new Task() {
                @Override
                protected void doRun() {
                    Logger.logTagged(LocationEntityCache.LOG_TAG, "DeleteTask: run");
                    LocationEntity[] array = new LocationEntity[entities.size()];
                    entities.toArray(array);
                    LocationDatabaseHolder.geti().getDatabase().locationDao().deleteAll(array);
                    Logger.logTagged(LocationEntityCache.LOG_TAG, "DeleteTask: finished");
                }
            }.start();
        }
    }

    @UiThread
    public void putEntity(@NonNull final LocationEntity entity) {
        Logger.logFormatted(LOG_TAG, "putEntity: %s", entity.locationId);
        if (this.myIsMainThreadProtectionEnabled && Thread.currentThread() != App.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        Map<String, LocationEntity> cache = (Map) getData();
        boolean isNew = !cache.containsKey(entity.locationId);
        boolean isInfoChanged = !isNew && cache.get(entity.locationId).locationInfo != entity.locationInfo;
        if (isInfoChanged) {
            // Detach from the old info first; otherwise its change events would keep calling
            // onLocationInfoChanged for this id.
            cache.get(entity.locationId).locationInfo.onChange.removeListener(this.myInfoListeners.remove(entity.locationId));
        }
        if (isNew || isInfoChanged) {
            EventListener l = new EventListener() {
                @Override
                public void onEvent(Event e) {
                    // Reads entity.locationInfo when the event fires, so it follows whatever info
                    // the captured entity holds at that time.
                    LocationEntityCache.this.onLocationInfoChanged(entity.locationInfo);
                }
            };
            this.myInfoListeners.put(entity.locationId, l);
            entity.locationInfo.onChange.addListener(l);
        }
        cache.put(entity.locationId, entity);
        Logger.logFormatted(LOG_TAG, "putEntity: entities %d, info listeners count %d", Integer.valueOf(cache.size()), Integer.valueOf(this.myInfoListeners.size()));
        CoreUtil.assertEquals(this.myInfoListeners.size(), cache.size());
        if (this.myIsStoringToDbEnabled) {
            // Nothing is flagged while storing is disabled, so entities put during that time are
            // not written by a later save unless they are put again.
            entity.savePending = true;
        }
    }

    /**
     * Called from the per-entity info listener; the entity must already be cached, because the
     * listener is only registered by putEntity.
     */
    private void onLocationInfoChanged(LocationInfo locationInfo) {
        if (this.myIsMainThreadProtectionEnabled && Thread.currentThread() != App.getInstance().mainThreadController.getThread()) {
            throw new RuntimeException("Not main thread");
        }
        Logger.logFormatted(LOG_TAG, "onLocationInfoChanged: %s", locationInfo.getId());
        LocationEntity e = getData().get(locationInfo.getId());
        if (e == null) {
            throw new IllegalStateException("Entity NOT present for " + locationInfo.getId());
        }
        e.locationInfo = locationInfo;
        // With the same info object, putEntity adds no listener and only re-flags the entity for
        // saving.
        putEntity(e);
        if (this.myIsStoringToDbEnabled) {
            invalidate();
        }
    }

    public void setMainThreadProtectionEnabled(boolean isEnabled) {
        this.myIsMainThreadProtectionEnabled = isEnabled;
    }

    public void setStoringToDbEnabled(boolean storingToDbEnabled) {
        this.myIsStoringToDbEnabled = storingToDbEnabled;
    }
}
