/*
 * Checks the Back button on the main screen. First it brings a dragged-away time back to live,
 * then it walks back through places opened from the organizer and from an intent, and finally it
 * finishes the activity. pick and waitShown drive a place switch and wait until it has settled.
 */
package yo.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;

import rs.lib.time.Moment;

import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;

public class BackTest extends MainTestSupport {
    @Test
    public void backReturnsToLiveTimeThenLeaves() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        Moment moment = fragment.getMainController().getModel().getMomentModel().moment;
        // A right-to-left drag across the landscape, from 270 to 90 px at y 384, moves the time
        // away from now.
        drag(WIDTH * 0.75f, HEIGHT * 0.6f, WIDTH * 0.25f, HEIGHT * 0.6f);
        assertFalse(moment.isLive());

        activity.onBackPressed();
        // The first Back only makes the moment live again; the activity stays.
        waitUntil(moment::isLive);
        assertFalse(activity.isFinishing());

        // places picked in the organizer go on the back stack; a place opened by an intent becomes the
        // root under them: Back pops the top (the place shown), then the stack runs down to the root
        pick("gn:2643743");
        pick("gn:2988507");
        controller.pause();
        // The intent is delivered between pause and resume, as Android does for a running
        // activity.
        controller.newIntent(new Intent().putExtra("locationId", "gn:2950159"));
        controller.resume();
        waitShown("gn:2950159");
        activity.onBackPressed();
        waitShown("gn:2643743");
        activity.onBackPressed();
        // The second pick is not shown again on the way back.
        waitShown("gn:2950159");

        // live and nothing open: the full edition shows no exit ad, Back leaves
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    /**
     * The place as the organizer's search returns it (request 14), its info downloaded as the search does.
     */
    private void pick(String id) {
        // The place's info is downloaded first, so the location manager knows the place before the
        // organizer's result names it.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), host.getModel().getLocationManager());
        task.start();
        waitUntil(task::isFinished);
        fragment.showLocationOrganizer();
        // One frame lets the organizer open before its result arrives.
        frame();
        fragment.onActivityResult(14, Activity.RESULT_OK, new Intent().putExtra("extraLocationId", id));
        waitShown(id);
    }

    /**
     * Waits until the place is shown and its switch is over (the wait screen's task finished).
     */
    private void waitShown(String id) {
        MainController c = fragment.getMainController();
        // The id alone can match before the switch is done, so the wait screen must also have
        // stopped.
        waitUntil(() -> id.equals(c.getModel().getLocation().getResolvedId()) && !c.getAppSession().getWaitScreenController().isRunning());
    }
}
