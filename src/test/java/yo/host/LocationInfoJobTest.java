/*
 * Starts DownloadLocationInfoJobService with a resolved id and a client item in its extras. It
 * checks that the job downloads the info of a local-server place the collection did not have, ends
 * without asking for a reschedule, and stores the place's name.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.os.PersistableBundle;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import localserver.LocalServer;
import yo.host.job.DownloadLocationInfoJobService;
import yo.lib.model.location.LocationInfoCollection;

import static org.robolectric.Shadows.shadowOf;

public class LocationInfoJobTest extends HostTestSupport {
    @Test
    public void jobFillsMissingLocationInfo() throws Exception {
        writeOptions(new JSONObject());
        load();
        LocalServer.Place place = LocalServer.getPlaces().get(2);
        // The info must be absent before the job runs, so the name checked at the end can only
        // come from the job.
        assertNull(LocationInfoCollection.geti().get(place.id));

        PersistableBundle extras = new PersistableBundle();
        extras.putString("resolvedId", place.id);
        extras.putString("clientItem", "test");
        DownloadLocationInfoJobService service = Robolectric.setupService(DownloadLocationInfoJobService.class);
        // Job id 3 is handed straight to the service; no scheduler is involved.
        service.onStartJob(jobParameters(3, extras));
        waitForJob(service);

        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertEquals(place.name, LocationInfoCollection.geti().get(place.id).getName());
    }
}
