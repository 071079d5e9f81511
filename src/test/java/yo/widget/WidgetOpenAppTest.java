/*
 * Checks the inspector widget's tap path. A click on its root starts MainProxyActivity with the
 * widget's location id. The proxy, once created, starts MainActivity with the same id and the same
 * intent action.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;

import yo.activity.MainActivity;
import yo.activity.MainProxyActivity;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.widget.inspector.InspectorWidgetConfigurationActivity;
import yo.widget.inspector.InspectorWidgetProvider;

public class WidgetOpenAppTest extends WidgetTestSupport {
    @Test
    public void tappingTheWidgetOpensTheAppAtItsLocation() throws Exception {
        loadWithHome();
        int id = addWidget(InspectorWidgetProvider.class, InspectorWidgetConfigurationActivity.class, R.layout.inspector_widget_layout);
        waitForTemperature(id, R.id.temperature);
        while (shadowOf(host).getNextStartedActivity() != null) ;

        view(id).findViewById(R.id.root).performClick();
        waitUntil(() -> true);

        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(MainProxyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(Location.ID_HOME, started.getStringExtra("locationId"));

        // Only create() is run, so the proxy must start MainActivity already in onCreate for the
        // next read to find it.
        MainProxyActivity proxy = Robolectric.buildActivity(MainProxyActivity.class, started).create().get();
        Intent main = shadowOf(proxy).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Location.ID_HOME, main.getStringExtra("locationId"));
        assertEquals(started.getAction(), main.getAction());
    }
}
