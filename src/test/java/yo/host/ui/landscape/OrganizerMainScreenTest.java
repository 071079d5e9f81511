/*
 * Drives the main screen through a landscape pick in the organizer and through a failed download.
 * pick opens the organizer from the fragment and builds the recorded activity with Robolectric. It
 * clicks the titled row once findItem finds it in the laid-out list, then hands the result code
 * and intent back to the main activity. shownId and contentTask read whatever landscape the stage
 * holds at the moment, so each wait polls what the scene really shows. For the failure, the server
 * is stopped and the cached files are deleted; failsAgain tells a new error from the last one by
 * comparing event identity.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

import localserver.LocalServer;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.task.CompositeTask;
import rs.lib.task.TaskEvent;
import rs.lib.ui.button.Button2;
import yo.activity.MainTestSupport;
import yo.app.R;
import yo.app.alarm.LandscapePanel;
import yo.lib.model.location.Location;
import yo.lib.model.server.LandscapeServer;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

/**
 * The main screen opens the organizer, the user picks a landscape there, and the main screen takes
 * the organizer's result: the location's landscape changes and the scene loads it. A nearby pick
 * gives the location its nearby (server) landscape; a landscape whose download fails leaves the
 * landscape panel with its Retry button, which loads it once the server is back.
 */
public class OrganizerMainScreenTest extends MainTestSupport {

    @Test
    public void pickInTheOrganizerIsLoadedByTheMainScreen() throws Exception {
        writeOptions(new JSONObject());
        // Innsbruck: its server info names a nearby photo landscape
        setHome("2775220");
        launch(null);
        // Before any pick the shown landscape must differ from Valley, or the wait after the first
        // pick would pass without the pick having any effect.
        assertNotEquals(LandscapeIds.VALLEY, shownId());

        pick("Valley");
        waitUntil(() -> LandscapeIds.VALLEY.equals(shownId()));
        // The pick is also stored in the model for the home location, not only shown on the stage.
        assertEquals(LandscapeIds.VALLEY, host.getModel().getLandscapeIdForLocation(Location.ID_HOME));

        // the nearby item comes back as a null id, which means the nearby landscape
        String nordkette = LandscapeServer.resolvePhotoLandscapeUrl("nordkette");
        pick("Nordkette");
        // The pick arrives as the resolved photo landscape URL, so both the stage and the model's
        // home entry carry that URL.
        waitUntil(() -> nordkette.equals(shownId()));
        assertEquals(nordkette, host.getModel().getLandscapeIdForLocation(Location.ID_HOME));

        // a landscape whose download fails (the server down): the panel offers Retry; a Retry, pressed or
        // timed, while the server is down fails again, and once the server is back a Retry loads it
        waitUntil(() -> !contentTask().isRunning());
        // Read before stopping the server: the text after the last colon is the port used to
        // restart it on the same address, e.g. a URL ending in ":8080" gives 8080.
        String url = LocalServer.getUrl();
        LocalServer.stop();
        // With the downloaded files gone, the next select must download again and, with the server
        // down, fail. listFiles returns null when the folder is absent, so this relies on the
        // earlier pick having created it.
        for (File file : LandscapeServer.resolveFile("landscape/nordkette").listFiles()) file.delete();
        // Selects the same landscape again through the main controller on the GL side, now with no
        // local files and no server.
        onGl(() -> fragment.getMainController().startLandscapeSelect(nordkette, true));
        DisplayObjectContainer flow = (DisplayObjectContainer) fragment.getMainController().getView().screen.getChildByName("info-flow");
        LandscapePanel panel = (LandscapePanel) flow.getChildByName("landscapePanel");
        // its children: the message, the progress bar and the Retry button
        Button2 retry = (Button2) panel.getContent().getChildAt(2);
        waitUntil(() -> panel.isVisible() && retry.isVisible());
        // First renewed failure, from a pressed Retry while the server is still down.
        failsAgain(() -> onGl(() -> retry.onClick.dispatch(null)), panel, retry);
        // An empty step, so the error awaited here must come from the code's own timed Retry, not
        // from a click.
        failsAgain(() -> {}, panel, retry);
        LocalServer.start(Integer.parseInt(url.substring(url.lastIndexOf(':') + 1)));
        // The server is back on its old port, so this pressed Retry should succeed.
        onGl(() -> retry.onClick.dispatch(null));
        // Taken after the Retry so it is the landscape object the stage holds now.
        PhotoLandscape landscape = (PhotoLandscape) fragment.getMainController().getView().screen.yoStage.getLandscape();
        // Done when the panel hides and the photo sprite, read through awaitGl on the surface
        // view's event queue, is no longer null.
        waitUntil(() -> !panel.isVisible() && awaitGl(surfaceView()::queueEvent, () -> landscape.getPhotoLand().getPhotoSprite(), () -> glError) != null);
        // The manifest's name shows the loaded content is the Nordkette package.
        assertEquals("Nordkette", landscape.info.getManifest().getName());
    }

    /**
     * Runs the step and waits for the content task's next error, which the panel shows with Retry.
     */
    private void failsAgain(Runnable step, LandscapePanel panel, Button2 retry) {
        // Captured before the step; the wait compares by reference, so the error left from the
        // previous failure cannot satisfy it.
        TaskEvent failed = contentTask().getErrorEvent();
        step.run();
        waitUntil(() -> contentTask().getErrorEvent() != failed && contentTask().getErrorEvent() != null && panel.isVisible() && retry.isVisible());
    }

    /**
     * Read fresh on each call, from whichever landscape the stage holds at that time.
     */
    private CompositeTask contentTask() {
        return fragment.getMainController().getView().screen.yoStage.getLandscape().getContentTask();
    }

    private String shownId() {
        return fragment.getMainController().getView().screen.yoStage.getLandscape().info.getId();
    }

    /**
     * Opens the organizer from the main screen, clicks the item with this title and hands the
     * organizer's result back to the main screen.
     */
    private void pick(String title) {
        fragment.openLandscapeOrganizer(null);
        // Robolectric records the started activity instead of launching it, so the test builds the
        // organizer itself from this intent.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LandscapeOrganizerActivity.class.getName(), started.intent.getComponent().getClassName());

        // setup runs create, start and resume with the main screen's intent, so the organizer gets
        // exactly the extras the main screen put in.
        ActivityController<LandscapeOrganizerActivity> organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, started.intent).setup();
        findItem(organizer.get(), title).performClick();
        // A click ends the organizer; its result can only be read once it is finishing.
        waitUntil(organizer.get()::isFinishing);

        // Delivers the organizer's result to the main activity as if the organizer had returned.
        shadowOf(activity).receiveResult(started.intent, shadowOf(organizer.get()).getResultCode(), shadowOf(organizer.get()).getResultIntent());
        // The organizer is torn down so the next pick starts a fresh one.
        organizer.pause().stop().destroy();
    }

    /**
     * The organizer's item with this title, once its list is there.
     */
    private View findItem(LandscapeOrganizerActivity organizer, String title) {
        // A one-element array lets the lambda store the found view, since it can capture only
        // effectively final locals.
        final View[] found = new View[1];
        waitUntil(() -> (found[0] = findItem((ViewGroup) organizer.findViewById(R.id.organizer_list), title)) != null);
        return found[0];
    }

    private static View findItem(ViewGroup view, String title) {
        if (view instanceof RecyclerView) {
            // A RecyclerView creates its rows only after layout: measured 1080 wide and up to 4000
            // tall, then laid out at its measured height so there are rows to search.
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 1080, view.getMeasuredHeight());
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            TextView text = child.findViewById(R.id.title);
            // A match must be a direct child of a RecyclerView, so a title elsewhere in the
            // hierarchy does not count; the search otherwise recurses into nested lists.
            if (text != null && title.contentEquals(text.getText()) && child.getParent() instanceof RecyclerView) return child;
            if (child instanceof ViewGroup) {
                View inner = findItem((ViewGroup) child, title);
                if (inner != null) return inner;
            }
        }
        // Null while no row has the title yet; the caller keeps waiting.
        return null;
    }
}
