/*
 * Checks that a new WidgetHost rebuilds controllers from the saved widget config after a simulated
 * reboot. The first widget's controller is removed and disposed, and its id is bound again with no
 * view. A second id is bound with a config entry whose place has no downloaded info. Starting the
 * host must restore the first at once, with its saved location and weather. It must restore the
 * second only after its info arrives, with a weather job for its place.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.job.JobScheduler;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;

import org.junit.Test;

import localserver.LocalServer;
import yo.app.R;
import yo.lib.model.location.LocationUtil;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

public class WidgetRestoreTest extends WidgetTestSupport {
    @Test
    public void widgetsAreRestoredFromTheirConfig() throws Exception {
        loadWithHome();
        int id = addWidget(MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class, R.layout.mini_widget_layout);

        // after a reboot no controller is left and the launcher has the widget bound with no view yet
        WeatherWidgetController2 old = host.getWidgetManager().getController(id);
        host.getWidgetManager().removeController(id);
        // Removed and disposed, so any controller this id gets later can only come from the new
        // host.
        old.dispose();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host, MiniWidgetProvider.class);
        widgets.addBoundWidget(id, info);
        assertNull(view(id));
        // a second widget's place has no location info yet
        LocalServer.Place place = LocalServer.getPlaces().get(4);
        int waiting = id + 1;
        widgets.addBoundWidget(waiting, info);
        // The entry is saved straight into the config, with no configuration screen, just as a
        // saved widget would be found after a reboot.
        host.getModel().getWidgetConfig().addWidget(new WidgetInfo(waiting, 1, place.id));

        // the app starts a new widget host, which rebuilds the controllers from the saved config
        WidgetHost restored = new WidgetHost(host);
        restored.start();
        // Null right after start: the host must skip an entry whose location info is missing
        // rather than build a controller for it.
        assertNull(restored.getController(waiting));

        WeatherWidgetController2 controller = restored.getController(id);
        // The restored controller must follow the location saved in the config, not a default.
        assertEquals(host.getModel().getWidgetConfig().getWidget(id).locationId, controller.getLocationController().getLocation().getId());
        assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));

        // the skipped widget is restored, and gets its weather job, once its info arrives
        waitUntil(() -> restored.getController(waiting) != null);
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Job extras hold the normalized location id, so place.id is normalized through
        // LocationUtil before the comparison.
        assertTrue(scheduler.getAllPendingJobs().stream().anyMatch(j -> LocationUtil.normalizeId(place.id).equals(j.getExtras().getString("locationId"))));
        assertEquals(serverTemperature(place), number(waitForTemperature(waiting, R.id.temperature)));
    }
}
