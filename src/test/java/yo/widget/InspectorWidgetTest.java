/*
 * Checks the inspector widget for the home place: once its temperature matches the server's, the
 * widget must show a weather icon and humidity, pressure and wind texts that contain numbers.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

import yo.app.R;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

public class InspectorWidgetTest extends WidgetTestSupport {
    @Test
    public void inspectorShowsTemperatureAndDetails() throws Exception {
        loadWithHome();
        int id = addWidget(InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class, R.layout.inspector_widget_layout);

        assertEquals(serverTemperature(), number(waitForTemperature(id, R.id.temperature)));
        assertEquals(View.VISIBLE, view(id).findViewById(R.id.weather_icon).getVisibility());
        // Humidity must contain a number followed by a percent sign, while pressure and wind only
        // need some digit, which leaves their units free.
        assertTrue(text(id, R.id.humidity).matches(".*\\d+%.*"));
        assertTrue(text(id, R.id.pressure).matches(".*\\d.*"));
        assertTrue(text(id, R.id.wind).matches(".*\\d.*"));
    }
}
