/*
 * Runs a scheduled job that downloads location info from the server for the resolvedId in the job
 * extras, marked as background and tagged with the given clientItem. onStartJob waits for the Host
 * to load, then processJob stores a JobItem by job id and starts a LocationInfoDownloadTask. When
 * the task ends without being cancelled, finishJob removes the item and, once the Host reports its
 * work finished, calls jobFinished. It asks for a reschedule only if the task had an error.
 * onStopJob instead removes the item and cancels the task.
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

import yo.host.Host;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

@TargetApi(21)
public class DownloadLocationInfoJobService extends JobService {
    /**
     * Holds the parameters and task for each running job id; finishJob or onStopJob removes an
     * entry.
     */
    private HashMap<Integer, JobItem> jobItems = new HashMap<>();

    @MainThread
    @Override
    public boolean onStartJob(final JobParameters params){
        Logger.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + params.getJobId());
        Host.getInstance().runWhenLoaded(new Runnable() {
            @Override
            public void run() {
                processJob(params);
            }
        });
        // True keeps the job open until finishJob calls jobFinished.
        return true;
    }
    
    public void processJob(final JobParameters params) {
        final int jobId = params.getJobId();
        PersistableBundle extras = params.getExtras();
        // getString returns null for a missing key, and both values go into the request unchecked.
        String resolvedId = extras.getString("resolvedId");
        String clientItem = extras.getString("clientItem");

        JobItem item = new JobItem();
        item.params = params;
        jobItems.put(jobId, item);

        LocationManager manager = Host.getInstance().getModel().getLocationManager();
        ServerLocationInfoRequest request = new ServerLocationInfoRequest(resolvedId);
        request.background = true;
        request.clientItem = clientItem;
        final LocationInfoDownloadTask task = new LocationInfoDownloadTask(request, manager);
        item.task = task;

        task.setName(task.getName() + ", from DownloadLocationInfoJobService");
        task.onFinishSignal.add(new EventListener() {
            @Override
            public void onEvent(Event e) {
                Logger.log("DownloadLocationInfoJobService.onFinish(), jobId=" + jobId + ", request=" + task.getRequest());
                if (task.getError() != null) {
                    Logger.log("error=" + task.getError());
                }
                // Self-removal keeps this listener to one run per task.
                task.onFinishSignal.remove(this);
                // Cancellation comes from onStopJob, which already removed the item, so the job is
                // not finished here.
                if (task.isCancelled()) return;
                // For example, a network error gives needsReschedule true, and JobScheduler
                // retries later; a clean download gives false.
                boolean needsReschedule = task.getError() != null;
                finishJob(jobId, needsReschedule);
            }
        });
        Logger.log("DownloadLocationInfoJobService.onStartJob(), jobId=" + jobId + " before task.start()");
        task.start();
    }

    @MainThread
    @Override
    public boolean onStopJob(JobParameters params) {
        Logger.log("DownloadLocationInfoJobService.onStopJob(), jobId=" + params.getJobId());
        int jobId = params.getJobId();
        JobItem item = jobItems.remove(jobId);
        // A stop that arrives before processJob has run finds no item and just returns.
        if (item == null || item.task == null) return false;
        item.task.cancel();
        return false;
    }
    
    private void finishJob(int jobId, final boolean needsReschedule) {
        final JobItem jobItem = jobItems.remove(jobId);
        if (jobItem == null) {
            Logger.analyticsAssertLabeled("DownloadLocationInfoJobService.rsJobFinished, JobItem not found", "jobId=" + jobId);
            return;
        }
        Logger.log("DownloadLocationInfoJobService, Waiting for Host to finish work");
        // jobFinished is held back until the Host's pending work completes.
        Host.getInstance().runAfterWorkFinished(new Runnable() {
            @Override
            public void run() {
                Logger.log("DownloadLocationInfoJobService, Host.onWorkFinished()");
                jobFinished(jobItem.params, needsReschedule);
            }
        });
    }

    /**
     * Keeps the parameters for jobFinished and the task for cancellation together.
     */
    private static class JobItem {
        public JobParameters params;
        public LocationInfoDownloadTask task;
    }
}
