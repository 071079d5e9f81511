/*
 * Sets Firebase Remote Config defaults before loading the host and checks that they reach the code
 * that reads them. The internet access lock must be set, and once the wallpaper is active the
 * first pending job must repeat at the configured interval.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Test;

import java.util.HashMap;
import java.util.Map;

import rs.lib.net.InternetAccessLock;

public class RemoteConfigTest extends HostTestSupport {
    @Test
    public void remoteValuesReachTheSettingsThatReadThem() throws Exception {
        Map<String, Object> values = new HashMap<>();
        values.put("internet_access_lock", true);
        values.put("job_controller_update_interval_minutes", 60L);
        FirebaseRemoteConfig.getInstance().setDefaults(values);
        writeOptions(new JSONObject());
        load();

        host.setWallpaperActive();

        assertTrue(InternetAccessLock.isAccessLocked());
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = scheduler.getAllPendingJobs().get(0);
        // 60 minutes times 60,000 ms is 3,600,000 ms.
        assertEquals(60 * 60 * 1000L, job.getIntervalMillis());
    }
}
