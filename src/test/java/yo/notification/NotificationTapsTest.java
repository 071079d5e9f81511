/*
 * Enables the forecast in the ongoing notification, starts its service and inflates the big view
 * of notification 30 to act on it. Clicking the second forecast cell must move the highlight from
 * day 0 to day 1, and clicking configure must start the notification settings activity.
 */
package yo.notification;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import yo.app.R;
import yo.host.service.OngoingNotificationService;
import yo.host.ui.options.NotificationSettingsActivity;
import yo.widget.WidgetTestSupport;

public class NotificationTapsTest extends WidgetTestSupport {
    @Test
    public void forecastDayTapSelectsTheDayAndConfigureOpensTheSettings() throws Exception {
        loadWithHome(new JSONObject().put("notification", new JSONObject().put("enableForecast", true)));
        Robolectric.setupService(OngoingNotificationService.class);
        waitUntil(() -> bigView() != null && highlighted(bigView(), 0));

        ((ViewGroup) bigView().findViewById(R.id.forecast_row1)).getChildAt(1).performClick();
        waitUntil(() -> highlighted(bigView(), 1));
        assertEquals(false, highlighted(bigView(), 0));

        while (shadowOf(host).getNextStartedActivity() != null) ;
        bigView().findViewById(R.id.configure).performClick();
        waitUntil(() -> true);
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(NotificationSettingsActivity.class.getName(), started.getComponent().getClassName());
    }

    private View bigView() {
        Notification n = shadowOf((NotificationManager) host.getSystemService(NotificationManager.class)).getNotification(30);
        // Inflates a fresh view from the RemoteViews on every call, so each check reads the
        // notification as last posted; returns null while there is no notification or no big view.
        return n == null || n.bigContentView == null ? null : n.bigContentView.apply(host, null);
    }

    private static boolean highlighted(View big, int day) {
        View cell = ((ViewGroup) big.findViewById(R.id.forecast_row1)).getChildAt(day);
        // A cell counts as highlighted only if its background is a ColorDrawable of exactly that
        // color; any other drawable or color reads as not highlighted.
        return cell.getBackground() instanceof ColorDrawable && ((ColorDrawable) cell.getBackground()).getColor() == 0x21ffffff;
    }
}
