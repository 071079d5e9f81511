/*
 * Grants location permissions, enables geo location in options, and feeds the shadow
 * LocationManager a network fix at a local-server place. The download job with id 1 is only
 * scheduled, so the test starts DownloadGeoLocationInfoJobService itself with the job's extras.
 * After that, home must resolve to the place's normalized id. A second fix made while internet
 * access is locked must end its job with a reschedule request. Disposing the location manager must
 * then remove the pending job.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import localserver.LocalServer;
import rs.lib.net.InternetAccessLock;
import yo.host.job.DownloadGeoLocationInfoJobService;
import yo.lib.model.location.LocationUtil;

public class HomeFollowsLocationTest extends HostTestSupport {
    @Test
    public void homeMovesToTheNewDeviceLocation() throws Exception {
        shadowOf(host).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // the user chose "home follows my location"
        writeOptions(new JSONObject().put("locationManager", new JSONObject().put("geoLocationEnabled", true)));
        load();
        // Entries 2 and 3 of the server's list are used as two distinct places.
        LocalServer.Place place = LocalServer.getPlaces().get(2);

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(place.lat);
        fix.setLongitude(place.lon);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The condition holds at once, so this only idles the main looper once and lets work
        // posted by the fix run.
        waitUntil(() -> true);

        // in the background the location info is downloaded by a job
        JobInfo job = ((JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertNotNull(job);
        DownloadGeoLocationInfoJobService service = Robolectric.setupService(DownloadGeoLocationInfoJobService.class);
        service.onStartJob(jobParameters(1, job.getExtras()));
        waitForJob(service);

        // The place id goes through LocationUtil.normalizeId before it is compared with the
        // resolved home id.
        assertEquals(LocationUtil.normalizeId(place.id), host.getModel().getLocationManager().resolveHomeId());

        // the device moves on while the internet is locked: the failed job still ends, to be run again
        InternetAccessLock.setAccessLocked(true);
        LocalServer.Place other = LocalServer.getPlaces().get(3);
        fix.setLatitude(other.lat);
        fix.setLongitude(other.lon);
        shadowOf((LocationManager) host.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitUntil(() -> true);
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        DownloadGeoLocationInfoJobService failing = Robolectric.setupService(DownloadGeoLocationInfoJobService.class);
        failing.onStartJob(jobParameters(1, scheduler.getPendingJob(1).getExtras()));
        waitForJob(failing);
        // A reschedule request means the job ended through jobFinished with reschedule set,
        // instead of hanging.
        assertTrue(shadowOf(failing).getIsRescheduleNeeded());

        // disposing the location manager disposes both downloaders: the pending background job is cancelled
        host.getModel().getLocationManager().dispose();
        assertNull(scheduler.getPendingJob(1));
    }
}
