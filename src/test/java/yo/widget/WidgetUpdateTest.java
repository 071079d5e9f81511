/*
 * Checks that one onUpdate call for two bound mini widgets without controllers builds the one it
 * can. The id whose config points at home gets a controller and its weather, while the id whose
 * place has no location info is left for later. Config listeners must be notified exactly once for
 * the whole update.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

import org.junit.Test;

import localserver.LocalServer;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.widget.small.MiniWidgetProvider;

public class WidgetUpdateTest extends WidgetTestSupport {
    @Test
    public void updateBuildsEveryWidgetItCan() throws Exception {
        loadWithHome();
        // two bound widgets without controllers; the first one's place has no location info yet
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host, MiniWidgetProvider.class);
        int waiting = 41, ready = 42;
        widgets.addBoundWidget(waiting, info);
        widgets.addBoundWidget(ready, info);
        WidgetConfig config = host.getModel().getWidgetConfig();
        config.addWidget(new WidgetInfo(waiting, 1, LocalServer.getPlaces().get(8).id));
        config.addWidget(new WidgetInfo(ready, 1, Location.ID_HOME));
        int[] notified = {0};
        // Counts dispatches from the config; the assert expects one for the update, not one per
        // widget.
        config.dispatcher.add(e -> notified[0]++);

        new MiniWidgetProvider().onUpdate(host, AppWidgetManager.getInstance(host), new int[]{waiting, ready});
        waitUntil(() -> true);

        assertNotNull(host.getWidgetManager().getController(ready));
        assertEquals(1, notified[0]);
        assertEquals(serverTemperature(), number(waitForTemperature(ready, R.id.temperature)));
    }
}
