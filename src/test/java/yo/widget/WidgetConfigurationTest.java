package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import localserver.LocalServer;
import yo.app.R;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.ServerLocationInfoRequest;
import yo.widget.small.MiniWidgetConfigurationActivity;
import yo.widget.small.MiniWidgetProvider;

public class WidgetConfigurationTest extends WidgetTestSupport {
    @Test
    public void configurationScreenMovesTheNewWidgetToThePickedLocation() throws Exception {
        loadWithHome();
        LocalServer.Place other = LocalServer.getPlaces().get(1);
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(other.id), host.getModel().getLocationManager());
        info.start();
        waitUntil(info::isFinished);

        // the launcher binds the id and starts the provider's configure activity
        int id = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(host, MiniWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, configure).setup().get();
        ShadowActivity shadow = shadowOf(screen);

        // the live preview above holds a location_name too
        screen.findViewById(R.id.location_property).findViewById(R.id.location_name).performClick();
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("locationId", other.id));
        screen.findViewById(R.id.create_widget_button).performClick();

        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(other.id, host.getModel().getWidgetConfig().getWidget(id).locationId);
        assertEquals(serverTemperature(other), number(waitForTemperature(id, R.id.temperature)));
        assertEquals(LocationInfoCollection.geti().get(other.id).formatTitle(), text(id, R.id.location_name));
    }
}
