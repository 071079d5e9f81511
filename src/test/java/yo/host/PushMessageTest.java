/*
 * Sends YoFirebaseMessagingService a null message and then two message bundles. It checks that
 * notification 20 shows the later title and holds a main-activity intent with the origin extra.
 * Launching the main screen with that saved intent must start a VIEW intent for the later
 * message's url, so the earlier payload must not carry over to the tap.
 */
package yo.host;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import yo.activity.MainActivity;
import yo.activity.MainTestSupport;
import yo.host.service.YoFirebaseMessagingService;

public class PushMessageTest extends MainTestSupport {
    @Test
    public void notificationOpensTheAppWithThePayload() throws Exception {
        YoFirebaseMessagingService service = Robolectric.setupService(YoFirebaseMessagingService.class);
        // The null message must not throw, or the test fails here.
        service.onMessageReceived(null);
        // an earlier message, not tapped: the later one's tap must carry the later payload
        Bundle earlier = new Bundle();
        earlier.putString("gcm.notification.title", "Old news");
        earlier.putString("url", serverUrl + "/old");
        service.onMessageReceived(new RemoteMessage(earlier));
        Bundle message = new Bundle();
        message.putString("gcm.notification.title", "New landscapes");
        message.putString("gcm.notification.body", "Have a look");
        message.putString("origin", "firebase-notification");
        message.putString("url", serverUrl + "/news");

        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager manager = (NotificationManager) host.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only notification 20 is inspected; its title must be the later message's.
        Notification notification = shadowOf(manager).getNotification(20);
        assertEquals("New landscapes", notification.extras.getString(Notification.EXTRA_TITLE));
        // The saved intent is the one the notification's PendingIntent wraps, so it is what a tap
        // would deliver.
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("firebase-notification", intent.getStringExtra("origin"));

        // the tap: the main screen hands the intent to NotificationHandler, which opens the message's url
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(intent);
        // The opened url intent is read from the host application's shadow.
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(serverUrl + "/news", opened.getDataString());
    }
}
