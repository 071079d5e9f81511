/*
 * Runs a scheduled weather refresh for the location and request named in the job extras, and skips
 * the network when the weather is already up to date or the same load is in progress. After the
 * Host loads, processJob validates the extras. On bad input it reschedules all jobs through the
 * job manager and finishes this one. It then checks freshness, either through an asynchronous
 * transient-entity lookup for the geo-located home or through the weather cache. loadWeather
 * creates the JobItem and WeatherLoadTask only when a load actually starts, so the skip paths call
 * jobFinished directly. finishJob and onStopJob then close or cancel that tracked load.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.support.annotation.MainThread;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.task.TaskEvent;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

@TargetApi(21)
public class WeatherJobService extends JobService {
    /**
     * Holds only jobs whose WeatherLoadTask was started, because loadWeather adds entries just
     * before starting the task.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap<Integer, JobItem>();

    @MainThread
    @Override
    public boolean onStartJob(final JobParameters params){
        Logger.log("WeatherJobService.onStartJob(), jobId=" + params.getJobId());
        Host host = Host.getInstance();
        host.runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                processJob(params);
            }
        });
        // True keeps the job open; every path in processJob and loadWeather ends with jobFinished,
        // directly or through finishJob.
        return true;
    }

    public void processJob(final JobParameters params) {
        final int jobId = params.getJobId();
        PersistableBundle extras = params.getExtras();
        final String locationId;
        String requestId;
        String clientItem;
        try {
            // An empty bundle is only logged and triggers rescheduleJobs; execution continues,
            // getString then yields null, and the locationId check below finishes the job.
            if (extras.isEmpty()) {
                Logger.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), extras empty", "skip and rescheduleJobs()");
                Host.getInstance().getJobManager().rescheduleJobs();
            }
        }
        catch (NullPointerException e) {
            Logger.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), NPE inside jobParams.getExtras()", "skip and rescheduleJobs()");
            Host.getInstance().getJobManager().rescheduleJobs();
        }

        {
            try {
                locationId = extras.getString("locationId");
                requestId = extras.getString("requestId");
                clientItem = extras.getString("clientItem");
            }
            catch (NullPointerException e) {
                Logger.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), NPE inside extras.getString()", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Logger.getLogBuffer() + "\ncaused by...\n" + CoreUtil.getStackTraceString(e));
                Host.getInstance().getJobManager().rescheduleJobs();
                // The job ends without a system reschedule because rescheduleJobs above is the
                // retry path.
                jobFinished(params, false);
                return;
            }
            if (locationId == null) {
                Logger.analyticsAssertLabeled("Jobs.WeatherJobService.onStartJob(), locationId=null", "skip and rescheduleJobs(), jobId=" + jobId + ", log...\n" + Logger.getLogBuffer());
                Host.getInstance().getJobManager().rescheduleJobs();
                jobFinished(params, false);
                return;
            }
        }

        // Unlike a null locationId, a null requestId throws instead of ending the job.
        if (requestId == null) throw new RuntimeException("requestId is null, locationId=" + locationId);

        {
            LocationManager manager = Host.getInstance().getModel().getLocationManager();
            String resolvedId = manager.resolveId(locationId);
            // A locationId the manager cannot resolve throws before any weather request is built.
            if (resolvedId == null) throw new RuntimeException("resolvedId is null, locationId=" + locationId);
        }

        final LocationManager manager = Host.getInstance().getModel().getLocationManager();
        WeatherRequest weatherRequest = manager.createWeatherRequest(locationId, requestId);

        Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + ", request=" + weatherRequest);

        // For the home location with geo location on, freshness is decided in the lookup callback,
        // which either finishes the job or calls loadWeather.
        if (Location.ID_HOME.equals(locationId) && manager.isGeoLocationEnabled()) {
            Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + ", before findBestTransientWeatherEntity()");
            // Final copies let the anonymous callback read the request and client values.
            final String finalRequestId = requestId;
            final String finalClientItem = clientItem;
            manager.findBestTransientWeatherEntity(true, requestId, new WeatherCacheEntity.Callback() {
                @Override
                public void run(WeatherCacheEntity entity) {
                    Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + ", entity=" + entity);
                    if (entity != null && entity.isUpdated()) {
                        Logger.log("WeatherJobService, jobId=" + jobId + ", requestId=" + finalRequestId + ", loadWeather() skipped because transient entity is updated, entity.locationId=" + entity.getLocationId());
                        jobFinished(params, false);
                        return;
                    }
                    Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + ", before loadWeather()");
                    loadWeather(params, locationId, finalRequestId, finalClientItem);
                }
            });
        }
        else {
            // Otherwise the cache entry for the built request is checked synchronously, and an
            // updated entry ends the job without loading.
            WeatherCacheEntity d = WeatherManager.geti().getCache().getEntity(weatherRequest, false);
            if (d != null && d.isUpdated()) {
                Logger.log("WeatherJobService.onStartJob(), Weather update skipped because the weather is up to date");
                jobFinished(params, false);
                return;
            }
            loadWeather(params, locationId, requestId, clientItem);
        }
    }

    /**
     * Builds its own request from the ids, marks it background with the client item, and starts
     * the load unless one is already running.
     */
    private void loadWeather(final JobParameters params, String locationId, String requestId, String clientItem) {
        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        final int jobId = params.getJobId();
        WeatherRequest request = manager.createWeatherRequest(locationId, requestId);
        // An identical load in progress ends this job without a reschedule and without a JobItem,
        // so a later onStopJob finds nothing.
        if (WeatherManager.geti().isLoading(locationId, requestId, request.getProviderId())) {
            Logger.log("WeatherJobService.onStartJob(), Weather update skipped because the weather is loading");
            jobFinished(params, false);
            return;
        }

        // The item is registered only here, so finishJob and onStopJob see only jobs that really
        // started a task.
        JobItem item = new JobItem();
        item.params = params;
        jobItems.put(jobId, item);

        request.background = true;
        request.clientItem = clientItem;
        final WeatherLoadTask task = new WeatherLoadTask(request);
        item.task = task;

        task.setName(task.getName() + ", from WeatherJobService");

        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                WeatherLoadTask t = (WeatherLoadTask)((TaskEvent)e).getTask();
                Logger.log("WeatherJobService.onWeatherTaskFinish(), jobId=" + jobId + ", request=" + t.getRequest());
                if (t.getError() != null) {
                    Logger.log("error=" + t.getError());
                }
                t.onFinishSignal.remove(this);
                // A cancelled task comes from onStopJob, which already removed the item and
                // answered the scheduler.
                if (t.isCancelled()) return;

                // For example, a failed load gives needsReschedule true and JobScheduler retries;
                // a successful one ends the job for good.
                boolean needsReschedule = t.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
        Logger.log("WeatherJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
    }

    @MainThread
    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log("WeatherJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        JobItem item = jobItems.remove(jobId);
        if (item == null || item.task == null) return false;
        item.task.cancel();
        // Returning false means the stopped job is not rescheduled by the system.
        return false;
    }

    private void finishJob(int jobId, final boolean needsReschedule) {
        Logger.log("WeatherJobService.rsJobFinished(), jobId=" + jobId);
        final JobItem jobItem = jobItems.remove(jobId);
        if (jobItem == null) {
            Logger.analyticsAssertLabeled("Jobs.WeatherJobService.rsJobFinished, JobItem not found", "jobId=" + jobId + ", log...\n" + Logger.getLogBuffer());
            return;
        }
        Logger.log("WeatherJobService, Waiting for Host to finish work");
        // jobFinished waits until the Host reports its work finished, so the job is not ended
        // while that work still runs.
        Host.getInstance().runAfterWorkFinished(new Runnable() {
            @Override
            public void run() {
                Logger.log("WeatherJobService, Host.onWorkFinished()");
                jobFinished(jobItem.params, needsReschedule);
            }
        });
    }

    /**
     * Pairs the parameters for jobFinished with the load task that onStopJob cancels.
     */
    private static class JobItem {
        public JobParameters params;
        public WeatherLoadTask task;
    }
}
