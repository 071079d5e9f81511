/*
 * Runs a scheduled job that turns the coordinates in the job extras into location info from the
 * server, then refreshes the home location's current and forecast weather when jobs of those kinds
 * exist. onStartJob defers processJob until the Host has loaded. processJob records a JobItem
 * under the job id and starts a LocationInfoDownloadTask. That task's finish listener either runs
 * a CompositeTask of weather loads or ends the job at once. finishJob removes the JobItem and
 * calls jobFinished only after the Host reports its work finished. onStopJob removes the item and
 * cancels the task, and the cancelled task's listener returns without calling finishJob.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.PersistableBundle;
import android.support.annotation.MainThread;

import java.util.HashMap;

import rs.lib.Logger;
import rs.lib.event.EventListener;
import rs.lib.event.Event;
import rs.lib.task.CallbackTask;
import rs.lib.task.CompositeTask;
import rs.lib.task.BaseTask;
import rs.lib.task.TaskEvent;

import yo.host.Host;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.lib.model.location.geo.GeoLocationMonitor;
import yo.lib.model.weather.WeatherLoadTask;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.WeatherRequest;
import yo.lib.model.weather.cache.WeatherCacheEntity;

@TargetApi(21)
public class DownloadGeoLocationInfoJobService extends JobService {
    /**
     * Maps a job id to the parameters and task of a running job. Whichever of finishJob or
     * onStopJob removes the entry first ends tracking, so a later call for the same id finds
     * nothing.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap<Integer, JobItem>();

    @MainThread
    @Override
    public boolean onStartJob(final JobParameters params){
        Logger.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + params.getJobId());
        Host.getInstance().runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                processJob(params);
            }
        });
        // Returning true tells JobScheduler the work continues asynchronously, so the job stays
        // active until finishJob calls jobFinished.
        return true;
    }
    
    public void processJob(final JobParameters params) {
        final int jobId = params.getJobId();
        PersistableBundle extras = params.getExtras();
        // getDouble returns 0.0 for a missing key, so the NaN check below catches only NaN values
        // that were actually stored, not absent ones.
        double latitude = extras.getDouble("latitude");
        double longitude = extras.getDouble("longitude");
        if (Double.isNaN(latitude) || Double.isNaN(longitude))
            throw new RuntimeException("lat or lon is wrong, lat=" + latitude + ", lon=" + longitude);

        // The debug coordinates replace the validated extras, so in debug mode the job ignores
        // what the scheduler passed.
        if (GeoLocationMonitor.DEBUG_LOCATION) {
            latitude = GeoLocationMonitor.debugLatitude;
            longitude = GeoLocationMonitor.debugLongitude;
        }
        JobItem item = new JobItem();
        item.params = params;
        jobItems.put(jobId, item);

        final LocationManager manager = Host.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(null);
        // The doubles are narrowed to float here, so the request and the monitor update below
        // carry float precision.
        request.setCoordinates((float)latitude, (float)longitude);
        request.setBackground(true);
        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
        item.task = task;

        task.setName(task.getName() + ", from DownloadGeoLocationInfoJobService");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                Logger.log("DownloadGeoLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Logger.log("error=" + task.getError());
                }
                // The listener removes itself so it reacts to this task's finish only once.
                task.onFinishSignal.remove(this);
                // A cancelled task comes from onStopJob, which has already removed the JobItem and
                // answered the scheduler, so nothing more is done.
                if (task.isCancelled()) return;

                // On failure the job is finished at once, with reschedule.
                if (task.isSuccess()) {
                    LocationInfo info = task.getInfo();
                    // The monitor receives the request's float coordinates together with the
                    // downloaded info before any weather load starts.
                    Host.getInstance().getModel().getLocationManager().getGeoLocationMonitor().locationInfoKnown(task.getRequest().getLatitude(), task.getRequest().getLongitude(), info);

                    final CompositeTask compositeTask = new CompositeTask();
                    compositeTask.setName("geojob.compositeTask.weather");
                    WeatherJobsController jobManager = Host.getInstance().getJobManager();
                    // Each weather load is added only when the job manager has jobs of that kind,
                    // so with only forecast jobs the composite holds just the forecast child.
                    if (jobManager.hasWeatherJobs()) compositeTask.add(loadWeather("current"));
                    if (jobManager.hasForecastJobs()) compositeTask.add(loadWeather("forecast"));
                    compositeTask.onFinishCallback = new BaseTask.FinishListener() {
                        @Override
                        public void onFinish(TaskEvent e) {
                            // The flag comes from the location task, which succeeded to reach this
                            // branch, and not from the weather loads.
                            boolean needsReschedule = task.getError() != null;
                            finishJob(jobId, needsReschedule);
                        }
                    };
                    compositeTask.start();
                } else {
                    finishJob(jobId, true);
                }
            }
        });
        Logger.log("DownloadGeoLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
    }

    /**
     * Returns a CallbackTask that completes when the home location needs no load for requestId, a
     * load is already running, or the WeatherLoadTask started here finishes. The task is started
     * before it is returned, and done() is called later from the lookup callback.
     */
    private CallbackTask loadWeather(final String requestId) {
        final CallbackTask callbackTask = new CallbackTask();
        callbackTask.start();

        LocationManager locationManager = Host.getInstance().getModel().getLocationManager();
        final String locationId = Location.ID_HOME;
        locationManager.findBestTransientWeatherEntity(false, requestId, new WeatherCacheEntity.Callback() {
            @Override
            public void run(WeatherCacheEntity geoEntity) {
                Logger.log("DownloadGeoLocationJobService, findUpdatedWeather, callback(), request=" + requestId + ", entity: " + ((geoEntity != null) ? ("updated=" + geoEntity.isUpdated() + ", location=" + geoEntity.getLocationId()) : "null"));
                Logger.log("request=" + requestId + ", good weather entity not found, instantly update weather");
                // An updated transient entity means fresh weather is already cached, so the child
                // completes without a network load.
                if (geoEntity != null && geoEntity.isUpdated()) {
                    callbackTask.done();
                    return;
                }
                final WeatherRequest request = Host.getInstance().getModel().getLocationManager().createWeatherRequest(locationId, requestId);
                request.background = true;
                request.clientItem = "geoJob";
                // If the same location, request and provider are already loading, no second load
                // is started and the child completes at once.
                if (WeatherManager.geti().isLoading(locationId, requestId, request.getProviderId())) {
                    callbackTask.done();
                    return;
                }
                WeatherLoadTask t = new WeatherLoadTask(request);
                t.setName(t.getName() + ", from DownloadGeoLocationInfoJobService");
                t.onFinishSignal.add(new EventListener() {
                    @Override
                    public void onEvent(Event e) {
                        WeatherLoadTask t = (WeatherLoadTask)((TaskEvent)e).getTask();
                        Logger.log("DownloadGeoLocationInfoJobService.onWeatherTaskFinish(), request=" + t.getRequest());
                        if (t.getError() != null) {
                            Logger.log("error=" + t.getError());
                        }
                        t.onFinishSignal.remove(this);
                        // done() is called even when the load reported an error, so this child
                        // never blocks the composite from finishing.
                        callbackTask.done();
                    }
                });
                t.start();
            }
        });
        return callbackTask;
    }


    @MainThread
    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log("DownloadGeoLocationInfoJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        // Removing the item here means a later finishJob for this id only logs an assertion
        // instead of calling jobFinished.
        JobItem item = jobItems.remove(jobId);
        if (item == null || item.task == null) return false;
        item.task.cancel();
        // Returning false tells JobScheduler not to reschedule the stopped job.
        return false;
    }
    
    private void finishJob(int jobId, final boolean needsReschedule) {
        final JobItem jobItem = jobItems.remove(jobId);
        if (jobItem == null) {
            Logger.analyticsAssertLabeled("DownloadGeoLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Logger.log("DownloadGeoLocationInfoJobService, Waiting for Host to finish work");
        // jobFinished waits for the Host's work to finish, so the system does not end the job
        // while that work is still running.
        Host.getInstance().runAfterWorkFinished(new Runnable() {
            @Override
            public void run() {
                Logger.log("DownloadGeoLocationInfoJobService, Host.onWorkFinished(), needsReschedule=" + needsReschedule);
                jobFinished(jobItem.params, needsReschedule);
            }
        });
    }

    /**
     * Pairs the parameters that jobFinished needs with the task that onStopJob cancels.
     */
    private static class JobItem {
        public JobParameters params;
        public LocationInfoDownloadTask task;
    }
}
