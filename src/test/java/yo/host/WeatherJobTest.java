/*
 * Activating the wallpaper makes the host schedule a periodic WeatherJobService job. The test
 * finds that job among the pending jobs by service class name and runs the service with the job's
 * id and extras. It then checks that the home's current weather entry in the WeatherManager cache
 * is updated, that no reschedule was asked for, and that the job is still pending.
 */
package yo.host;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import yo.host.job.WeatherJobService;
import yo.lib.model.location.Location;
import yo.lib.model.weather.WeatherManager;
import yo.lib.model.weather.cache.WeatherCacheEntity;

public class WeatherJobTest extends HostTestSupport {
    @Test
    public void periodicJobDownloadsHomeWeatherAndStaysScheduled() throws Exception {
        writeOptions(new JSONObject());
        load();
        // the wallpaper is a client of the home's weather, so the job controller schedules a job
        host.setWallpaperActive();
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = null;
        // If more than one pending job names WeatherJobService, the last one found is used.
        for (JobInfo j : scheduler.getAllPendingJobs()) {
            if (j.getService().getClassName().equals(WeatherJobService.class.getName())) job = j;
        }
        assertNotNull(job);
        assertTrue(job.isPeriodic());

        WeatherJobService service = Robolectric.setupService(WeatherJobService.class);
        service.onStartJob(jobParameters(job.getId(), job.getExtras()));
        waitForJob(service);

        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        WeatherCacheEntity entity = WeatherManager.geti().getCache().getEntity(
                host.getModel().getLocationManager().createWeatherRequest(Location.ID_HOME, "current"), false);
        assertNotNull(entity);
        assertTrue(entity.isUpdated());
        // A periodic job stays with the scheduler after a successful run, so it is still found
        // under the same id.
        assertNotNull(scheduler.getPendingJob(job.getId()));
    }
}
