/*
 * Moves the home to a location whose info is not yet in the collection, then downloads fresh info
 * for the former home; there is no assertion after the moves, so the test passes as long as
 * nothing throws while it waits.
 */
package yo.notification;

import static org.junit.Assert.assertNull;

import org.json.JSONObject;
import org.junit.Test;

import yo.activity.MainTestSupport;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class LandscapeNotificationUnknownHomeTest extends MainTestSupport {
    @Test
    public void homeMovesBeforeItsInfoIsKnown() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");

        // the home moves to Innsbruck before its info has come from the server
        LocationManager manager = host.getModel().getLocationManager();
        // Precondition: the new home's info must be absent, or the case under test would not
        // arise.
        assertNull(LocationInfoCollection.geti().get("gn:2775220"));
        manager.setFixedHomeId("gn:2775220");
        manager.apply();
        waitUntil(() -> true);

        // the info of the former home changes meanwhile
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest("2640729"), manager);
        task.start();
        waitUntil(task::isFinished);
        waitUntil(() -> true);
    }
}
