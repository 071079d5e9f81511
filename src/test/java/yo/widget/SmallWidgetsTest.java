/*
 * Checks the mini and nano widgets: both are added for the loaded home place and must show the
 * server's temperature, the home's formatted title and a visible weather icon.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;

import yo.app.R;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;
import yo.widget.small.NanoWidgetConfigurationActivity;
import yo.widget.small.NanoWidgetProvider;

public class SmallWidgetsTest extends WidgetTestSupport {
    @Test
    public void miniAndNanoShowTheHomeTemperatureAndIcon() throws Exception {
        loadWithHome();
        int mini = addWidget(MiniWidgetProvider.class, MiniWidgetConfigurationActivity.class, R.layout.mini_widget_layout);
        int nano = addWidget(NanoWidgetProvider.class, NanoWidgetConfigurationActivity.class, R.layout.nano_widget_layout);

        // The expected title comes from the info stored for the resolved home id, so each widget
        // is checked against the same formatting the app uses.
        String title = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId()).formatTitle();
        for (int id : new int[]{mini, nano}) {
            // The temperature is awaited separately for each widget, since it appears only once
            // that widget's weather has loaded.
            assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));
            assertEquals(title, text(id, R.id.location_name));
            assertEquals(View.VISIBLE, view(id).findViewById(R.id.weather_icon).getVisibility());
        }
    }
}
