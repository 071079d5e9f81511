package yo.widget;

import static org.junit.Assert.assertEquals;

import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.widget.TextView;

import org.junit.Test;

import yo.app.R;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

public class WidgetRestoreTest extends WidgetTestSupport {
    @Test
    public void widgetsAreRestoredFromTheirConfig() throws Exception {
        loadWithHome();
        int id = addWidget(MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class, R.layout.mini_widget_layout);
        AppWidgetProviderInfo info = new AppWidgetProviderInfo();
        info.provider = new ComponentName(host, MiniWidgetProvider.class);
        widgets.putWidgetInfo(id, info);

        // after a reboot the controllers are gone and the widget shows no weather until a new
        // widget host rebuilds them from the saved config
        WeatherWidgetController2 old = host.getWidgetManager().getController(id);
        host.getWidgetManager().removeController(id);
        old.dispose();
        ((TextView) view(id).findViewById(R.id.temperature)).setText("");
        WidgetHost restored = new WidgetHost(host);
        restored.start();

        WeatherWidgetController2 controller = restored.getController(id);
        assertEquals(host.getModel().getWidgetConfig().getWidget(id).locationId, controller.getLocationController().getLocation().getId());
        assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));
    }
}
