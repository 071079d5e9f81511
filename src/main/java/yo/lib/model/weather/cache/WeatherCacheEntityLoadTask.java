/*
 * Loads the cache entity for one weather request in two steps: an inner task reads the row from
 * the database in loadEntity, and when it finishes, onEntityTaskFinish takes the entity already
 * held in the in-memory cache if there is one, otherwise the loaded row, otherwise a new empty
 * entity. The chosen entity is put into the in-memory cache before done() is called.
 */
package yo.lib.model.weather.cache;

import android.support.annotation.WorkerThread;

import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.task.Task;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;

public class WeatherCacheEntityLoadTask extends rs.lib.task.BaseTask {

    private final WeatherRequest myRequest;
    /**
     * Holds the result only until done() returns; it is then cleared, so getEntity returns null
     * afterwards.
     */
    private WeatherCacheEntity myEntity;

    public WeatherCacheEntityLoadTask(WeatherRequest request) {
        myRequest = request;
    }

    @Override
    protected void doStart() {
        BaseTask entityTask = new Task() {
            @Override
            protected void doRun() {
                loadEntity();
            }

            @Override
            protected void doFinish(TaskEvent e) {
                onEntityTaskFinish();
            }
        };
        entityTask.setName("WeatherLoadTask.doStart(), entityLoadTask, myRequest...\n" + myRequest);
        entityTask.start();
    }

    @WorkerThread
    private void loadEntity() {
        long t = System.currentTimeMillis();
        String providerId = myRequest.resolveServerProviderId();
        // A missing provider is looked up as "", the value stored in the key column, because the
        // DAO matches a null argument against no row.
        myEntity = WeatherDatabaseHolder.geti().getEntity(myRequest.getLocationId(), myRequest.getRequestId(), providerId != null ? providerId : "");
        log("loadEntity: node found %b finished in %d ms", (myEntity != null), System.currentTimeMillis() - t);
    }

    private void onEntityTaskFinish() {
        // When cancelled, nothing is put into the cache and done() is not called.
        if (myIsCancelled) {
            return;
        }
        // An entity that a download or another load put into the cache meanwhile is newer than
        // the row read here, so it stays.
        WeatherCacheEntity cached = WeatherManager.geti().getCache().getEntity(myRequest, false);
        if (cached != null) myEntity = cached;
        if (myEntity == null) {
            String providerId = myRequest.resolveServerProviderId();
            myEntity = new WeatherCacheEntity(myRequest.getLocationId(), myRequest.getRequestId(), providerId != null ? providerId : "");
        }

        WeatherManager.geti().getCache().putEntity(myEntity);
        done();
        myEntity = null;
    }

    public WeatherCacheEntity getEntity() {
        return myEntity;
    }
}
