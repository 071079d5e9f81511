/*
 * Moves the home to a new location and downloads its info twice, so the second change posts the
 * landscape notification. The test then follows that notification's tap through the proxy activity
 * to the main screen's guide button and on to the landscape organizer. Each asynchronous step is
 * awaited with waitUntil, and the main looper is advanced in 250 ms steps while the test polls for
 * the notification. The assertions check the tap intent's target and action, the proxy's forward
 * to MainActivity and the extra_show_new flag on the organizer's intent.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;

import yo.activity.MainActivity;
import yo.activity.MainProxyActivity;
import yo.activity.MainTestSupport;
import yo.app.alarm.GuideButton;
import yo.host.ui.landscape.LandscapeOrganizerActivity;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

public class LandscapeNotificationTest extends MainTestSupport {
    @Test
    public void newHomeLandscapesAreAnnouncedAndTheTapOpensTheOrganizer() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        NotificationManager notifications = host.getSystemService(NotificationManager.class);

        // the home moves to Innsbruck, whose info comes with a photo landscape the app has not seen
        LocationManager manager = host.getModel().getLocationManager();
        // The fixed home id is set before the first download, and apply follows it.
        manager.setFixedHomeId("gn:2775220");
        downloadInfo(manager, "gn:2775220");
        manager.apply();
        waitUntil(() -> true);
        // the next change of the home's info announces it
        downloadInfo(manager, "gn:2775220");
        // the thumbnail loader hands its results over in batches, after a short delay
        waitUntil(() -> {
            // Each poll moves the main looper's clock on by 250 ms so delayed batches are
            // delivered, then checks for the notification with id 31.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(notifications).getNotification(31) != null;
        });

        Notification n = shadowOf(notifications).getNotification(31);
        // getSavedIntent gives the intent the PendingIntent was built from, so its component and
        // action can be checked without firing it.
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainProxyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("yo.activity.ACTION_NEW_LANDSCAPES", tap.getAction());

        // the proxy passes the tap on to the main screen, whose NewLandscapesGuide points at the landscape button
        Intent main = shadowOf(Robolectric.buildActivity(MainProxyActivity.class, tap).setup().get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        launch(main);
        GuideButton button = fragment.getMainController().getView().screen.getPromptLayoutController().getGuideButton();
        waitUntil(() -> button.getGuideController() != null);
        // its tap opens the organizer with the new landscapes shown
        onGl(() -> button.getButton().onClick.dispatch(null));
        // peek does not consume the started intent, so the following getNextStartedActivity still
        // returns the organizer's intent.
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent organizer = shadowOf(activity).getNextStartedActivity();
        assertEquals(LandscapeOrganizerActivity.class.getName(), organizer.getComponent().getClassName());
        assertTrue(organizer.getBooleanExtra("extra_show_new", false));
    }

    /**
     * Starts an info download for the id into the manager and waits until it finishes; the
     * downloaded info itself is not read here.
     */
    private void downloadInfo(LocationManager manager, String id) {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
        task.start();
        waitUntil(task::isFinished);
    }
}
