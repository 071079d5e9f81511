package yo.lib.model.weather.cache;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.json.JsonUtil;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.WeatherRequest;

/**
 * Stores downloaded weather JSON in the cache unless the cached copy (of the same station) is at
 * least as new, or is still up to date while the download is past its max age.
 */
public class WeatherCacheUpdateTask extends rs.lib.task.BaseTask {

    private final WeatherRequest myRequest;
    private final JSONObject myJson;

    public WeatherCacheUpdateTask(WeatherRequest request, JSONObject json) {
        Logger.log("WeatherCacheUpdateTask(), request...\n" + request);
        myRequest = request;
        myJson = json;
    }

    @Override
    protected void doStart() {
        Logger.log("WeatherCacheUpdateTask.doStart()");
        //try to find the entity in the cache
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(myRequest, false);
        if (entity != null) {
            onCacheEntityReady(entity);
            return;
        }
        WeatherCacheEntityLoadTask entityTask = new WeatherCacheEntityLoadTask(myRequest);
        entityTask.onFinishCallback = onCacheEntityTaskFinish;
        entityTask.start();
    }

    private BaseTask.FinishListener onCacheEntityTaskFinish = new BaseTask.FinishListener() {
        @Override
        public void onFinish(TaskEvent e) {
            Logger.log("WeatherCacheUpdateTask.onCacheEntityTaskFinish()");
            WeatherCacheEntityLoadTask entityTask = (WeatherCacheEntityLoadTask) e.getTask();
            WeatherCacheEntity entity = entityTask.getEntity();
            onCacheEntityReady(entity);
        }
    };

    private void onCacheEntityReady(WeatherCacheEntity entity) {
        // check if update is needed
        WeatherModel weather = entity.getWeatherModel();
        long cacheUpdateTime = (weather != null) ? weather.getUpdateTime() : 0;

        // The JSON must carry weather.updateTime.value, downloadTime and httpHeaders.maxAge; any
        // of them parsing as NaN aborts with an exception rather than finishing the task.
        long updateTime = TimeUtils.parseDateTime(JsonUtil.getString(JsonUtil.getJSONObject(JsonUtil.getJSONObject(myJson, "weather"), "updateTime"), "value"));
        if (TimeUtils.isNaN(updateTime)) {
            throw new IllegalStateException("updateTime is NaN");
        }

        long downloadTime = TimeUtils.parseDateTime(JsonUtil.getString(myJson, "downloadTime"));
        if (TimeUtils.isNaN(downloadTime)) {
            throw new IllegalStateException("downloadTime is NaN");
        }

        long maxAgeSec = JsonUtil.getInt(JsonUtil.getJSONObject(myJson, "httpHeaders"), "maxAge");
        Logger.log("maxAgeSec=" + maxAgeSec);
        if (TimeUtils.isNaN(maxAgeSec)) {
            throw new IllegalStateException("maxAgeSec is NaN");
        }

        // Equal update times also skip, so rewriting the same data is avoided; weather of another
        // station than the cached one is always stored.
        if (!TimeUtils.isNaN(cacheUpdateTime) && updateTime <= cacheUpdateTime
                && CoreUtil.equalsNullSafe(entity.getStationId(), myRequest.getStationId())) {
            Logger.log("WeatherCacheUpdateTask, update skipped because new weather is older." +
                    " cacheUpdateTime=" + TimeUtils.formatDateTime(cacheUpdateTime) +
                    ", updateTime=" + TimeUtils.formatDateTime(updateTime));
            done();
            return;
        }
        long gmt = TimeUtils.getNowGmt();
        // True while the download is still within its max age; for example, downloadTime 12:00
        // with maxAge 600 gives true until 12:10. The update is skipped only when this is
        // false and the entity is still updated.
        boolean isWithinMaxAge = gmt < downloadTime + maxAgeSec * 1000L;
        if (entity.isUpdated() && !isWithinMaxAge) {
            Logger.log("WeatherCacheUpdateTask, update skipped because new weather needs update." +
                    " cacheUpdateTime=" + TimeUtils.formatDateTime(cacheUpdateTime) +
                    ", updateTime=" + TimeUtils.formatDateTime(updateTime));
            done();
            return;
        }
        // update the cache
        WeatherManager.geti().getCache().putJson(myRequest, myJson);
        done();
    }
}
