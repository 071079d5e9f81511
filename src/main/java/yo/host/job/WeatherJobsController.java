/*
 * Keeps the app's JobScheduler jobs in step with what shows weather: the ongoing notification, the
 * wallpaper and each widget need periodic weather and sometimes forecast jobs per location.
 * start() runs validateJobs once and then subscribes listeners, so a change in the notification,
 * wallpaper, widgets, options, location infos or remote config reruns it. validateJobs builds the
 * wanted set keyed by "location/request", cancels periodic weather jobs missing from it and
 * schedules the rest. One-shot jobs download location info or geo-location info on demand. Every
 * schedule call goes through scheduleJob, which reports failures to Crashlytics.
 */
package yo.host.job;

import android.annotation.TargetApi;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;
import android.os.PersistableBundle;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.RemoteConfigController;
import yo.host.build.HostConfig;
import yo.host.build.settings.NotificationSettings;
import yo.host.build.settings.Options;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationUtil;
import yo.widget.WidgetInfo;

/**
 * JobScheduler needs API 21, hence the target. myIsEnabled gates all scheduling, while
 * hasWeatherJobs and hasForecastJobs hold the outcome of the last enabled validation.
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class WeatherJobsController {
    /**
     * Each listener ignores its event and reruns the whole validation, so validateJobs must give
     * the same result however often it is called.
     */
    private EventListener onOngoingNotificationListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Logger.log("onOngoingNotificationSwitch(), b=" + Host.getInstance().isOngoingRunning());
            validateJobs();
        }
    };
    private EventListener wallpaperListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Logger.log("onWallpaperInstalledSwitch(), b=" + Host.getInstance().isWallpaperActive());
            validateJobs();
        }
    };
    private EventListener widgetInfosListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Logger.log("onWidgetInfosChange()");
            validateJobs();
        }
    };

    /**
     * This is the only place myIsEnabled changes. When it turns false, the following validateJobs
     * cancels every pending job the scheduler lists for the app, not only weather jobs.
     */
    private EventListener aggressiveBackgroundListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            RemoteConfigController rc = Host.getInstance().getSettings();
            // Jobs are turned off only when aggressive download is allowed and the remote flag
            // is also set. The new state is applied at once through validateJobs.
            boolean isForbidden = !rc.isAggressiveDownloadForbidden() && rc.getRemoteBoolean("disable_job_controller_if_aggressive_background_download_allowed");
            myIsEnabled = !isForbidden;
            validateJobs();
        }
    };

    /**
     * Shared by option changes and location info changes. A location whose info was missing at the
     * last validation gets its job once this fires.
     */
    private EventListener onChangeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            validateJobs();
        }
    };
    /**
     * Starts true, so jobs are scheduled until a remote config change says otherwise. It also
     * blocks the two download methods.
     */
    private boolean myIsEnabled = true;

    /**
     * Reset and recomputed by each enabled validateJobs. They become true when the home location
     * gets a weather or forecast request from the notification, the wallpaper or a home widget. A
     * disabled run returns before the reset and leaves them unchanged.
     */
    private boolean hasWeatherJobs;
    private boolean hasForecastJobs;
    /**
     * The 15 minute default is replaced by the remote value each time a periodic job is built.
     */
    private long myUpdateIntervalMillis;

    public WeatherJobsController() {
        myUpdateIntervalMillis = DateUtils.MINUTE_IN_MILLIS * 15;
        hasWeatherJobs = false;
        hasForecastJobs = false;
    }
    /**
     * validateJobs runs before subscribing and reads the host model and settings at once, so the
     * host must already be loaded.
     */
    public void start() {
        Logger.log("JobsController.start()");
        validateJobs();
        HostConfig model = Host.getInstance().getModel();

        Host.getInstance().ongoingSignal.add(onOngoingNotificationListener);
        Host.getInstance().wallpaperSignal.add(wallpaperListener);
        model.getWidgetConfig().dispatcher.add(widgetInfosListener);
        Host.getInstance().getSettings().configChanged.add(aggressiveBackgroundListener);
        Options.getLoaded().onChange.add(onChangeListener);
        LocationInfoCollection.geti().onChange.add(onChangeListener);
    }

    /**
     * Builds the wanted requests in a map, then walks the scheduler's pending jobs. It cancels the
     * ones whose key is not wanted and removes the ones already present from the map. Only what is
     * left in the map is scheduled.
     */
    private void validateJobs() {
        Logger.log("validateLocationWeatherJobs()");
        List<JobInfo> jobs = getPendingJobs();
        // When disabled, all pending jobs are cancelled and the flags and the map are never built.
        // A null or empty list means there is nothing to cancel.
        if (!myIsEnabled) {
            if (jobs == null || jobs.size() == 0) return;
            for(JobInfo info: jobs) {
                int jobId = info.getId();
                getJobScheduler().cancel(jobId);
            }
            return;
        }

        HostConfig model = Host.getInstance().getModel();

        HashMap<String, JobRequest> newJobInputs = new HashMap<>();

        boolean haveOngoing = Host.getInstance().isOngoingRunning();
        boolean haveWallpaper = Host.getInstance().isWallpaperActive();

        // Notification wins over wallpaper because it is assigned second. With both active,
        // clientItem is "notification".
        String clientItem = null;
        if (haveWallpaper) {
            clientItem = JobRequest.CLIENT_ITEM_WALLPAPER;
        }

        if (haveOngoing) {
            clientItem = JobRequest.CLIENT_ITEM_NOTIFICATION;
        }

        Logger.log("JobsController.validateWeatherJobs(), haveWallpaper=" + haveWallpaper);

        // Flags are cleared first so a removed widget or a stopped wallpaper turns them off in
        // this pass.
        hasWeatherJobs = false;
        hasForecastJobs = false;
        if (haveOngoing || haveWallpaper) {
            hasWeatherJobs = true;
            JobRequest request = new JobRequest(Location.ID_HOME, JobRequest.REQUEST_ID_WEATHER, clientItem);
            newJobInputs.put(request.getKey(), request);

            if (NotificationSettings.isForecastEnabled()) {
                hasForecastJobs = true;
                request = new JobRequest(Location.ID_HOME, JobRequest.REQUEST_ID_FORECAST, clientItem);
                newJobInputs.put(request.getKey(), request);
            }
        }

        // Each widget adds a weather request for its normalized location id. The home check uses
        // the raw id before normalization.
        ArrayList<WidgetInfo> rs = model.getWidgetConfig().getWidgets();
        int n = rs.size();
        for(int i = 0; i < n; i++) {
            WidgetInfo widgetInfo = rs.get(i);
            boolean isHome = Location.ID_HOME.equals(widgetInfo.locationId);
            if (isHome) {
                hasWeatherJobs = true;
            }
            String resolvedId = LocationUtil.normalizeId(widgetInfo.locationId);
            String key = resolvedId + "/" + JobRequest.REQUEST_ID_WEATHER;
            // When the notification or wallpaper already asked for the same key, the first request
            // is kept together with its clientItem. For example, with the wallpaper active and a
            // widget whose id normalizes to the home id, the job still carries "wallpaper".
            JobRequest request = newJobInputs.get(key);
            if (request == null) {
                request = new JobRequest(resolvedId, JobRequest.REQUEST_ID_WEATHER, JobRequest.CLIENT_ITEM_WIDGET);
                Logger.log("key=" + key);
            }
            else {
                Logger.log("key=" + key + ", duplicate");
            }
            newJobInputs.put(key, request);

            // Only widgets with providerId 3 or 6 get a forecast job next to the weather job.
            boolean isForecastSupported = widgetInfo.providerId == 3 || widgetInfo.providerId == 6;
            if (isForecastSupported) {
                if (isHome) {
                    hasForecastJobs = true;
                }
                key = resolvedId + "/" + JobRequest.REQUEST_ID_FORECAST;
                request = newJobInputs.get(key);
                if (request == null) {
                    request = new JobRequest(resolvedId, JobRequest.REQUEST_ID_FORECAST, JobRequest.CLIENT_ITEM_WIDGET);
                    Logger.log("key=" + key);
                } else {
                    Logger.log("key=" + key + ", duplicate");
                }
                newJobInputs.put(key, request);
            }
        }
        Logger.log("Jobs expected to run count=" + newJobInputs.size());

        // A null list skips reconciliation, so nothing is cancelled and every wanted request is
        // scheduled.
        if (jobs != null) {
            for(JobInfo j: jobs) {
                // Only periodic WeatherJobService jobs take part. One-shot download jobs and other
                // services are left alone.
                if (!WeatherJobService.class.getName().equals(j.getService().getClassName()) || !j.isPeriodic()) continue;

                int jobId = j.getId();

                PersistableBundle extras = j.getExtras();
                String locationId = extras.getString("locationId");
                String requestId = extras.getString("requestId");
                String key = locationId + "/" + requestId;
                // The key is rebuilt from the extras written in scheduleOngoingWeatherUpdate and
                // must match JobRequest.getKey's format. A matching job is kept as it is, so a
                // change of clientItem or interval alone does not replace it.
                if (!newJobInputs.containsKey(key)) {
                    getJobScheduler().cancel(jobId);
                    Logger.log("Job cancelled, id=" + jobId + ", key=" + key + ", missing in newJobInputs");
                } else {
                    newJobInputs.remove(key);
                }
            }
        }

        // The id carries forward between requests, so each new job gets a higher free id. Example:
        // with pending ids 2 and 3, the first request gets 4 and the next tries 5.
        int jobId = JobRequest.WEATHER_JOB_ID_MIN;
        for( Map.Entry<String, JobRequest> e: newJobInputs.entrySet()) {
            JobRequest request = e.getValue();
            jobId = findFreeJobId(jobId, jobs);
            scheduleOngoingWeatherUpdate(jobId, request.locationId, request.requestId, request.clientItem);
        }
    }

    /**
     * Builds one persisted periodic job for a location and request. It throws if locationId is
     * null and returns without scheduling if the location's info is not loaded.
     */
    private void scheduleOngoingWeatherUpdate(int jobId, String locationId, String requestId, String clientItem) {
        if (locationId == null) {
            throw new RuntimeException("locationId is null");
        }
        // The remote value is in minutes. For example, 30 gives 30 × 60000 = 1800000 ms.
        myUpdateIntervalMillis = Host.getInstance().getSettings().getRemoteLong("job_controller_update_interval_minutes") * DateUtils.MINUTE_IN_MILLIS;
        HostConfig model = Host.getInstance().getModel();
        // The resolved id is used only to look up the info. The extras keep the unresolved
        // locationId so the next validation rebuilds the same key.
        String resolvedId = model.getLocationManager().resolveId(locationId);
        LocationInfo info = LocationInfoCollection.geti().get(resolvedId);
        // A location with no loaded info is skipped silently. No job is scheduled for it, and it
        // is retried on the next validation, which the info's arrival starts.
        if (info == null) {
            return;
        }
        Logger.log("scheduleOngoingWeatherUpdate(), jobId=" + jobId + ", locationId=" + locationId + ", name=" + info.formatTitleWithSubtitle() + ", requestId=" + requestId + ", clientItem=" + clientItem);

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), WeatherJobService.class.getName()));
        builder.setPersisted(true); // can reboot
        builder.setPeriodic(myUpdateIntervalMillis);
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("locationId", locationId);
        bundle.putString("requestId", requestId);
        bundle.putString("clientItem", clientItem);
        builder.setExtras(bundle);
        
        scheduleJob(jobId, builder, "scheduleOngoingWeatherUpdate(), locationId=" + locationId + ", requestId=" + requestId + ", clientItem=" + clientItem + ", host.packageName=" + Host.getInstance().getPackageName());
    }
    
    /**
     * Schedules a one-shot download of one location's info. It does nothing when disabled or when
     * a pending download job already has the same resolvedId, compared null-safely.
     */
    public void downloadLocationInfo(String resolvedId, String clientItem) {
        Logger.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", myIsEnabled=" + myIsEnabled);
        if (!myIsEnabled) return;

        List<JobInfo> jobs = getPendingJobs();
        if (jobs != null) {
            for (JobInfo info : jobs) {
                if (!DownloadLocationInfoJobService.class.getName().equals(info.getService().getClassName())) continue;
                String downloadingResolvedId = info.getExtras().getString("resolvedId");
                if (!CoreUtil.equalsNullSafe(downloadingResolvedId, resolvedId)) continue;

                Logger.log("downloadLocationInfo() skipped because thre request is already pending, resolvedId=" + resolvedId);
                return;
            }
        }

        // getNewJobId(2) tries ids from 3 up, staying above the fixed geo id 1. Unlike
        // getPendingJobs, it reads the scheduler's list without catching exceptions.
        int jobId = getNewJobId(2);

        Logger.log("JobsController.downloadLocationInfo(), resolvedId=" + resolvedId + ", jobId=" + jobId);
        
        JobInfo existingJob = getPendingJob(jobId);
        if (existingJob != null) {
            getJobScheduler().cancel(jobId);
            Logger.log("JobsController, Pending downloadLocationInfo job cancelled due to new request");
        }

        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), DownloadLocationInfoJobService.class.getName()));
        builder.setPersisted(true); // can reboot
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putString("resolvedId", resolvedId);
        bundle.putString("clientItem", clientItem);
        builder.setExtras(bundle);

        scheduleJob(jobId, builder, "downloadLocationInfo(), resolvedId=" + resolvedId + ", host.packageName=" + Host.getInstance().getPackageName());
    }

    /**
     * Uses the fixed id 1, so a new request cancels and replaces the pending one and only the
     * latest coordinates are downloaded.
     */
    public void downloadGeoLocationInfo(double latitude, double longitude) {
        if (!myIsEnabled) return;

        int jobId = 1;

        JobInfo existingJob = getPendingJob(jobId);
        if (existingJob != null) {
            getJobScheduler().cancel(jobId);
            Logger.log("JobsController, Pending geo-location-info-download job cancelled due to new request, lat=" + latitude + ", lon=" + longitude);
        }

        Logger.log("JobsController.downloadGeoLocationInfo()" + latitude + ", " + longitude + ", jobId=" + jobId);
        JobInfo.Builder builder = new JobInfo.Builder(jobId, new ComponentName(Host.getInstance().getPackageName(), DownloadGeoLocationInfoJobService.class.getName()));
        builder.setPersisted(true); // can reboot
        builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        PersistableBundle bundle = new PersistableBundle();
        bundle.putDouble("latitude", latitude);
        bundle.putDouble("longitude", longitude);
        builder.setExtras(bundle);

        scheduleJob(jobId, builder, "downloadGeoLocationInfo(), latitude=" + latitude + ", longitude=" + longitude + ", host.packageName=" + Host.getInstance().getPackageName());
    }
    
    /**
     * Uses the same fixed id 1 as downloadGeoLocationInfo.
     */
    public void cancelGeoLocationDownload() {
        if (getPendingJob(1) != null) {
            getJobScheduler().cancel(1);
            Logger.log("Pending geo-location-info-download job cancelled");
        }
    }
    
    /**
     * True while a geo-location download job with id 1 is still pending.
     */
    public boolean isGeoLocationJobPending() {
        return getPendingJob(1) != null;
    }

    /**
     * Static, so it counts scheduleJob calls across all instances. It is only written into crash
     * reports.
     */
    private static long jobCounter;


    /**
     * Same as findFreeJobId, but on a fresh list from the scheduler.
     */
    private int getNewJobId(int jobId) {
        List<JobInfo> jobs = getJobScheduler().getAllPendingJobs();
        return findFreeJobId(jobId, jobs);
    }

    /**
     * With a list, it returns the first id strictly above jobId that findPendingJob does not find.
     * For example, jobId 1 with 2 pending gives 3. A null list returns jobId unchanged. After 1000
     * taken candidates it throws.
     */
    public int findFreeJobId(int jobId, List<JobInfo> jobs) {
        if (jobs == null) {
            return jobId;
        }

        int n = 1000;
        for(int i = 0; i < n; i++) {
            jobId++;
            JobInfo j = findPendingJob(jobId, jobs);
            if (j == null) return jobId;
        }

        throw new RuntimeException("Too many jobs tried, n=" + n);
    }

    public JobInfo getPendingJob(int jobId) {
        List<JobInfo> jobs = getPendingJobs();
        if (jobs == null) return null;
        return findPendingJob(jobId, jobs);
    }

    /**
     * From API 24 the scheduler is asked directly and the list serves only for the null check.
     * Older versions scan the list by id.
     */
    public JobInfo findPendingJob(int jobId, List<JobInfo> jobs) {
        if (jobs == null) return null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            JobInfo j = null;
            try {
                j = getJobScheduler().getPendingJob(jobId);
            }
            catch (IllegalArgumentException e) {
                // The failure is reported and null is returned, so the caller treats the id as
                // free.
                Crashlytics.setInt("jobId", jobId);
                Crashlytics.logException(e);
            }
            return j;
        }

        for(JobInfo i: jobs) {
            if (i.getId() == jobId) return i;
        }
        return null;
    }

    /**
     * Schedules the built job and returns the scheduler's result code. The pending job seen before
     * the call is kept only for the failure report.
     */
    private int scheduleJob(int jobId, JobInfo.Builder builder, String contextString) {
        jobCounter++;

        JobInfo jobBefore = getPendingJob(jobId);
        int errorCode = JobScheduler.RESULT_SUCCESS;

        try {
            errorCode = getJobScheduler().schedule(builder.build());
        }
        catch (IllegalArgumentException e) {
            Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalArgumentException");
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.logException(e);
            // Exceptions are reported here and the code is then set to success, so the generic
            // failure report below is not sent as well.
            errorCode = JobScheduler.RESULT_SUCCESS;
        }
        catch (IllegalStateException e) {
            Crashlytics.setString("message", "JobsController.scheduleJob(), IllegalStateException");
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.logException(e);
            errorCode = JobScheduler.RESULT_SUCCESS;
        }

        String deviceName = Build.MODEL;
        // A result of zero or less counts as failure and is reported with the pending jobs and the
        // job found before and after. Failures on the device model "ZUK Z2121" are not reported.
        if (errorCode <= 0 && !"ZUK Z2121".equals(deviceName)) {
            JobInfo job = getPendingJob(jobId);

            Crashlytics.setString("deviceName", deviceName);
            Crashlytics.setString("allPendingJobs", "" + getPendingJobs());
            Crashlytics.setString("errorCode", "" + errorCode);
            Crashlytics.setString("jobId", "" + jobId);
            Crashlytics.setString("builder", "" + builder);
            Crashlytics.setString("ourJobCounter", "" + jobCounter);
            Crashlytics.setString("contextString", contextString);
            Crashlytics.setString("jobFound", job != null ? job.toString() : "null");
            Crashlytics.setString("jobFoundBefore", jobBefore != null ? jobBefore.toString() : "null");
            Crashlytics.setString("possibleCause", "Returned from schedule(JobInfo) when an invalid parameter was supplied.");
            Crashlytics.logException(new IllegalStateException("JobScheduler.schedule() error"));
        }
        return errorCode;
    }

    /**
     * Throws IllegalStateException if the host is not loaded yet. Otherwise it logs the caller's
     * stack to analytics and runs a full validation.
     */
    public void rescheduleJobs() {
        if (!Host.getInstance().isLoaded()) {
            throw new IllegalStateException("HostModel is not loaded yet");
        }
        Logger.analyticsAssertLabeled("Jobs.rescheduleJobs()", CoreUtil.currentStackTrace());
        validateJobs();
    }

    @Nullable
    private List<JobInfo> getPendingJobs() {
        try {
            return getJobScheduler().getAllPendingJobs();
        }
        catch (NullPointerException e) {
            Logger.analyticsAssertLabeled("JobsController.getAllPendingJobs(), NullPointerException, findPendingJob() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + CoreUtil.currentStackTrace() + ", caused by...\n" + CoreUtil.getStackTraceString(e) + "\nlog...\n" + Logger.getLogBuffer());
            return null;
        }
        catch (IllegalArgumentException e) {
            Logger.analyticsAssertLabeled("JobsController.getAllPendingJobs(), IllegalArgumentException, validateWeatherJobs() skipped", ", ourJobCounter=" + jobCounter + ", stack...\n" + CoreUtil.currentStackTrace() + ", caused by...\n" + CoreUtil.getStackTraceString(e) + "\nlog...\n" + Logger.getLogBuffer());
            return null;
        }
    }

    /**
     * One wanted periodic job. Two requests with the same location and request id share a key and
     * collapse into one map entry.
     */
    private static class JobRequest {
        private static final String CLIENT_ITEM_WIDGET = "widget";
        private static final String CLIENT_ITEM_WALLPAPER = "wallpaper";
        private static final String CLIENT_ITEM_NOTIFICATION = "notification";

        /**
         * A starting point, not an id itself: when the pending list is known, the first weather
         * job id tried is 2.
         */
        private static final int WEATHER_JOB_ID_MIN = 1;
        private final static String REQUEST_ID_WEATHER = "current";
        private final static String REQUEST_ID_FORECAST = "forecast";
        
        public String requestId;
        public String locationId;
        public String clientItem;
        
        public JobRequest(String locationId, String requestId, String clientItem)
        {
            this.locationId = locationId;
            this.requestId = requestId;
            this.clientItem = clientItem;
        }

        /**
         * For example, location "x" and request "forecast" give "x/forecast", the same shape
         * validateJobs builds from job extras.
         */
        public String getKey() {
            return locationId + "/" + requestId;
        }
    }

    /**
     * Looked up on each call instead of cached.
     */
    public JobScheduler getJobScheduler() {
        return (JobScheduler)Host.getInstance().getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /**
     * Reflects the last enabled validation and is not recomputed here.
     */
    public boolean hasWeatherJobs() {
        return hasWeatherJobs;
    }

    public boolean hasForecastJobs() {
        return hasForecastJobs;
    }
}
