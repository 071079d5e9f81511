/*
 * Shared setup for the widget tests. loadWithHome writes options, loads the host, makes the first
 * local-server place home and captures the shadow AppWidgetManager. It must run first, because the
 * other helpers read home, host or widgets. Widgets get weather only after runWeatherJobs runs the
 * queued WeatherJobService jobs. The expected temperature is computed from the local server for
 * the same half-hour slot.
 */
package yo.widget;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAppWidgetManager;

import localserver.LocalServer;
import yo.app.R;
import yo.host.HostTestSupport;
import yo.host.job.WeatherJobService;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Loads the app with a home location from the local server, and adds widgets as a launcher does:
 * the widget id is bound, then the kind's configuration screen runs and "Create Widget" is tapped.
 * The widget's views are read back from Robolectric's AppWidgetManager.
 */
public abstract class WidgetTestSupport extends HostTestSupport {
    /**
     * Set by setHome and read by serverTemperature(); null until loadWithHome runs.
     */
    protected LocalServer.Place home;
    /**
     * Shadow of the host's AppWidgetManager; it binds widget ids and holds the views the widgets
     * render.
     */
    protected ShadowAppWidgetManager widgets;

    protected void loadWithHome() throws Exception {
        loadWithHome(new JSONObject());
    }

    protected void loadWithHome(JSONObject options) throws Exception {
        writeOptions(options);
        load();
        setHome(LocalServer.getPlaces().get(0));
        widgets = shadowOf(AppWidgetManager.getInstance(host));
    }

    /**
     * Makes the place the home location, downloading its info from the local server first.
     */
    protected void setHome(LocalServer.Place place) {
        home = place;
        LocationManager manager = host.getModel().getLocationManager();
        // When the place is already the resolved home, nothing is downloaded or applied, though
        // home was still set above.
        if (place.id.equals(manager.resolveHomeId())) return;
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), manager);
        task.start();
        waitUntil(task::isFinished);
        manager.selectHomeLocation(task.getInfo());
        manager.apply();
        waitUntil(() -> true);
    }

    /**
     * Adds a widget of the provider's kind and runs its configuration screen to the end.
     */
    protected int addWidget(Class<? extends AppWidgetProvider> provider, Class<? extends Activity> configuration, int layout) {
        // The shadow manager binds the id and runs the provider's first update; the configure
        // intent then needs only the id extra.
        int id = widgets.createWidget(provider, layout);
        Intent intent = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
        Activity activity = Robolectric.buildActivity(configuration, intent).setup().get();
        activity.findViewById(R.id.create_widget_button).performClick();
        // Fails at once if the screen did not finish with RESULT_OK, which a launcher needs in
        // order to keep the widget.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return id;
    }

    protected View view(int widgetId) {
        // Null for an id that is bound but has no view yet, as the restore test relies on.
        return widgets.getViewFor(widgetId);
    }

    protected String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId).findViewById(viewId)).getText().toString();
    }

    /**
     * Runs the pending weather jobs as the system's job scheduler would: widgets get their weather
     * from the cache the jobs fill.
     */
    protected void runWeatherJobs() {
        JobScheduler scheduler = (JobScheduler) host.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Each pending WeatherJobService job runs on a new service instance, one after another;
        // jobs for other services are skipped.
        for (JobInfo job : scheduler.getAllPendingJobs()) {
            if (!job.getService().getClassName().equals(WeatherJobService.class.getName())) continue;
            WeatherJobService service = Robolectric.setupService(WeatherJobService.class);
            service.onStartJob(jobParameters(job.getId(), job.getExtras()));
            waitForJob(service);
        }
    }

    /**
     * Waits until the widget shows a temperature, that is once the weather has come from the server.
     */
    protected String waitForTemperature(int widgetId, int viewId) {
        runWeatherJobs();
        // Matches once any digit appears, so a placeholder with no digit keeps it waiting; the
        // text is read again to return the final string.
        waitUntil(() -> text(widgetId, viewId).matches(".*\\d.*"));
        return text(widgetId, viewId);
    }

    /**
     * The current temperature the local server reports for the home (observed at the last half
     * hour), as the widgets round it.
     */
    protected int serverTemperature() {
        return serverTemperature(home);
    }

    protected static int serverTemperature(LocalServer.Place place) {
        // Divides, then multiplies, by 1,800,000 ms (30 minutes) to floor to the half hour:
        // 2,700,000 (0:45) gives 1,800,000 (0:30). Math.round rounds halves up, so 21.5 gives 22
        // and -3.5 gives -3.
        long observed = System.currentTimeMillis() / 1800000L * 1800000L;
        return Math.round(LocalServer.temperature(place, observed));
    }

    protected static int number(String text) {
        // Keeps only digits and minus signs: "-3°" gives -3 and "21°C" gives 21. A hyphen
        // elsewhere in the text would join the number, and text with no digit throws
        // NumberFormatException.
        return Integer.parseInt(text.replaceAll("[^-0-9]", ""));
    }
}
