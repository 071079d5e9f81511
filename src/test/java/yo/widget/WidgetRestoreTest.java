package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;

import org.junit.Test;

import yo.app.R;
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
        old.dispose();
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host, MiniWidgetProvider.class);
        widgets.addBoundWidget(id, info);
        assertNull(view(id));

        // the app starts a new widget host, which rebuilds the controllers from the saved config
        WidgetHost restored = new WidgetHost(host);
        restored.start();

        WeatherWidgetController2 controller = restored.getController(id);
        assertEquals(host.getModel().getWidgetConfig().getWidget(id).locationId, controller.getLocationController().getLocation().getId());
        assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));
    }
}
