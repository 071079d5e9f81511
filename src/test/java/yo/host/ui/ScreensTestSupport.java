/*
 * Loads the app with empty options, then downloads the local server's first place and makes it the
 * home location, so screen tests start with a home already set. Subclasses call loadWithHome
 * first, because it fills locations and home, which download and the tests then use. open builds
 * an activity from an intent through Robolectric's full setup. savedOptions waits until
 * options.json contains the given text and then parses it. layout and row measure a view by hand
 * so that a list's children exist.
 */
package yo.host.ui;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import localserver.LocalServer;
import yo.host.HostTestSupport;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoDownloadTask;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.ServerLocationInfoRequest;

/**
 * Loads the app (Host, options.json pointing at the local server) with a home location, and opens
 * the screens as the main screen does: by intent, under Robolectric.
 */
public abstract class ScreensTestSupport extends HostTestSupport {
    /**
     * Set by loadWithHome and null until it runs.
     */
    protected LocalServer.Place home;
    /**
     * Set by loadWithHome before the first download, because the download task writes into this
     * manager.
     */
    protected LocationManager locations;

    protected void loadWithHome() throws Exception {
        writeOptions(new JSONObject());
        load();
        locations = host.getModel().getLocationManager();
        // The first place the local server lists becomes home, so that list must not be empty or
        // get(0) throws.
        home = LocalServer.getPlaces().get(0);
        locations.selectHomeLocation(download(home));
        locations.apply();
        waitUntil(() -> true);
    }

    /**
     * The place's info, downloaded from the local server into the location collection.
     */
    protected LocationInfo download(LocalServer.Place place) {
        // The task is given locations, which loadWithHome assigns before its call here, so
        // download must not run before that assignment.
        LocationInfoDownloadTask task = new LocationInfoDownloadTask(new ServerLocationInfoRequest(place.id), locations);
        task.start();
        // getInfo is read only after the task reports it has finished.
        waitUntil(task::isFinished);
        return task.getInfo();
    }

    protected <T extends Activity> ActivityController<T> open(Class<T> activityClass, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        waitUntil(() -> true);
        return controller;
    }

    /**
     * options.json as the next start reads it, once it holds the given text.
     */
    protected JSONObject savedOptions(String expected) {
        File file = new File(host.getFilesDir(), "options.json");
        // read gives an empty string for a missing or unreadable file, so an absent file only
        // fails the contains check and does not throw.
        waitUntil(() -> read(file).contains(expected));
        try {
            return new JSONObject(read(file));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static String read(File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Lays out a list (not attached to a real window under Robolectric) so its rows exist.
     */
    protected static void layout(View view) {
        // The width is exactly 1080 pixels and the height at most 4000; layout then uses whatever
        // height the measure produced.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    protected static View row(ViewGroup list, int index) {
        // The list is laid out on every call so that index refers to a laid-out child; getChildAt
        // returns null for an index past the last child.
        layout(list);
        return list.getChildAt(index);
    }
}
