/*
 * Starts the ongoing notification service for the loaded home and compares the notification's
 * temperature with the local server's. It then moves the home to the server's second place and
 * waits until the title and the temperature follow it.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import localserver.LocalServer;
import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.widget.WidgetTestSupport;

public class OngoingNotificationTest extends WidgetTestSupport {
    @Test
    public void notificationShowsTheHomeWeatherAndFollowsIt() throws Exception {
        loadWithHome();
        Robolectric.setupService(OngoingNotificationService.class);
        // text returns an empty string while notification 30 is not posted, so waiting for a digit
        // also waits for the notification.
        waitUntil(() -> text(R.id.temperature).matches(".*\\d.*"));
        assertEquals(serverTemperature(), number(text(R.id.temperature)));

        // the home moves to another place: the notification follows the home's weather
        LocalServer.Place other = LocalServer.getPlaces().get(1);
        setHome(other);
        // && short-circuits, so number is reached only once the temperature text contains a digit.
        waitUntil(() -> text(R.id.top).contains(other.name) && text(R.id.temperature).matches(".*\\d.*")
                && number(text(R.id.temperature)) == serverTemperature(other));
    }

    private String text(int viewId) {
        Notification n = shadowOf((NotificationManager) host.getSystemService(NotificationManager.class)).getNotification(30);
        if (n == null) return "";
        // contentView is inflated anew on every call, so it reflects the latest posted
        // notification.
        View content = n.contentView.apply(host, null);
        return ((TextView) content.findViewById(viewId)).getText().toString();
    }
}
