package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import localserver.LocalServer;
import yo.activity.MainProxyActivity;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.widget.WidgetTestSupport;

public class LandscapeNotificationTest extends WidgetTestSupport {
    @Test
    public void newHomeLandscapesAreAnnouncedAndTheTapOpensTheOrganizer() throws Exception {
        LocalServer.routeServerHosts();
        loadWithHome();
        NotificationManager notifications = host.getSystemService(NotificationManager.class);

        // the home moves to Innsbruck, whose info comes with a photo landscape the app has not seen
        LocationManager manager = host.getModel().getLocationManager();
        manager.setFixedHomeId("gn:2775220");
        downloadInfo(manager, "gn:2775220");
        manager.apply();
        waitUntil(() -> true);
        // the next change of the home's info announces it
        downloadInfo(manager, "gn:2775220");
        // the thumbnail loader hands its results over in batches, after a short delay
        waitUntil(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            return shadowOf(notifications).getNotification(31) != null;
        });

        Notification n = shadowOf(notifications).getNotification(31);
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(MainProxyActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("yo.activity.ACTION_NEW_LANDSCAPES", tap.getAction());
    }

    private void downloadInfo(LocationManager manager, String id) {
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(id), manager);
        task.start();
        waitUntil(task::isFinished);
    }
}
