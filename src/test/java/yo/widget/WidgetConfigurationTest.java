/*
 * Checks the mini widget's configuration screen as a launcher runs it. A widget is bound to home,
 * then the screen is opened with a configure intent for its id. A place picked and then abandoned
 * with Back leaves the saved config alone. A place picked and confirmed with Create Widget moves
 * the widget there, returns RESULT_OK with the id, and shows that place's temperature and title.
 * The saved background alpha carries over to a later run of the screen, where a theme choice
 * overwrites it.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import localserver.LocalServer;
import yo.app.R;
import yo.host.ui.location.LocationPickerActivity;
import yo.lib.model.location.Location;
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
        // The second place's info is downloaded before any screen opens, so the title check at the
        // end can read it from LocationInfoCollection.
        LocationInfoDownloadTask info = new LocationInfoDownloadTask(new ServerLocationInfoRequest(other.id), host.getModel().getLocationManager());
        info.start();
        waitUntil(info::isFinished);

        WidgetConfig config = host.getModel().getWidgetConfig();
        // The value is saved before the screens open; the alpha asserts further down compare
        // against it.
        config.setBackgroundAlpha(0.8f);

        // the launcher binds the id (its first update saves a home entry) and starts the provider's configure activity
        int id = widgets.createWidget(MiniWidgetProvider.class, R.layout.mini_widget_layout);
        // Waits for the widget's first update to save its config entry; until then getWidget(id)
        // is null, and the cancelled-screen check reads locationId from that entry.
        waitUntil(() -> config.getWidget(id) != null);
        Intent configure = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .setClass(host, MiniWidgetConfigurationActivity.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        // the dark themes' white labels sit on the dark theme's background; a place picked and then cancelled is not saved
        ActivityController<MiniWidgetConfigurationActivity> cancelled = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, configure).setup();
        // Both dark radios must carry exactly this colour, and the cast fails if either background
        // is not a plain ColorDrawable.
        for (int radio : new int[]{R.id.rb_theme_dark, R.id.rb_theme_dark_and_color}) {
            assertEquals(0xff02192e, ((ColorDrawable) cancelled.get().findViewById(radio).getBackground()).getColor());
        }
        pick(cancelled.get(), other);
        cancelled.get().onBackPressed();
        // The lifecycle is run through to destroy before the check, so a save made on pause, stop
        // or destroy would also show up as a changed location.
        cancelled.pause().stop().destroy();
        assertEquals(Location.ID_HOME, config.getWidget(id).locationId);

        Activity screen = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, configure).setup().get();
        ShadowActivity shadow = shadowOf(screen);
        pick(screen, other);
        screen.findViewById(R.id.create_widget_button).performClick();

        // A launcher keeps a newly configured widget only when its configure activity returns
        // RESULT_OK carrying the widget id.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(id, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        assertEquals(other.id, config.getWidget(id).locationId);
        // waitForTemperature runs the pending weather jobs first; serverTemperature(other) gives
        // the server's value for the current half hour, rounded the way the widget shows it.
        assertEquals(serverTemperature(other), number(waitForTemperature(id, R.id.temperature)));
        assertEquals(LocationInfoCollection.geti().get(other.id).formatTitle(), text(id, R.id.location_name));
        // the transparency slider left alone keeps the saved alpha; the Light theme gives its own 0.6
        assertEquals(0.8f, config.getBackgroundAlpha(), 0);
        // A third screen on the same id, with only the Light theme chosen, shows that the theme
        // sets the alpha itself.
        Activity light = Robolectric.buildActivity(MiniWidgetConfigurationActivity.class, configure).setup().get();
        light.findViewById(R.id.rb_theme_light).performClick();
        light.findViewById(R.id.create_widget_button).performClick();
        assertEquals(0.6f, config.getBackgroundAlpha(), 0);
    }

    /**
     * Opens the picker from the settings row, asserts that the started activity is
     * LocationPickerActivity, and returns RESULT_OK with the place id under "locationId".
     */
    private static void pick(Activity screen, LocalServer.Place place) {
        ShadowActivity shadow = shadowOf(screen);
        // the live preview above holds a location_name too
        screen.findViewById(R.id.location_property).findViewById(R.id.location_name).performClick();
        // This is the intent the click just started; receiveResult delivers the reply as if the
        // picker had finished.
        Intent picker = shadow.getNextStartedActivity();
        assertEquals(LocationPickerActivity.class.getName(), picker.getComponent().getClassName());
        shadow.receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("locationId", place.id));
    }
}
