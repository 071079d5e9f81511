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

import yo.activity.MainTestSupport;
import yo.app.R;
import yo.lib.model.location.Location;
import yo.lib.yogl.landscape.LandscapeIds;

/**
 * The main screen opens the organizer, the user picks a landscape there, and the main screen takes
 * the organizer's result: the location's landscape changes and the scene loads it.
 */
public class OrganizerMainScreenTest extends MainTestSupport {

    @Test
    public void pickInTheOrganizerIsLoadedByTheMainScreen() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        assertNotEquals(LandscapeIds.VALLEY, fragment.getMainController().getView().screen.yoStage.getLandscape().info.getId());

        fragment.openLandscapeOrganizer(null);
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(LandscapeOrganizerActivity.class.getName(), started.intent.getComponent().getClassName());

        ActivityController<LandscapeOrganizerActivity> organizer = Robolectric.buildActivity(LandscapeOrganizerActivity.class, started.intent).setup();
        View valley = findItem(organizer.get(), "Valley");
        valley.performClick();
        waitUntil(organizer.get()::isFinishing);

        shadowOf(activity).receiveResult(started.intent, shadowOf(organizer.get()).getResultCode(), shadowOf(organizer.get()).getResultIntent());
        waitUntil(() -> LandscapeIds.VALLEY.equals(fragment.getMainController().getView().screen.yoStage.getLandscape().info.getId()));
        assertEquals(LandscapeIds.VALLEY, host.getModel().getLandscapeIdForLocation(Location.ID_HOME));
        organizer.pause().stop().destroy();
    }

    /**
     * The organizer's item with this title, once its list is there.
     */
    private View findItem(LandscapeOrganizerActivity organizer, String title) {
        final View[] found = new View[1];
        waitUntil(() -> (found[0] = findItem((ViewGroup) organizer.findViewById(R.id.organizer_list), title)) != null);
        return found[0];
    }

    private static View findItem(ViewGroup view, String title) {
        if (view instanceof RecyclerView) {
            view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, 1080, view.getMeasuredHeight());
        }
        for (int i = 0; i < view.getChildCount(); i++) {
            View child = view.getChildAt(i);
            TextView text = child.findViewById(R.id.title);
            if (text != null && title.contentEquals(text.getText()) && child.getParent() instanceof RecyclerView) return child;
            if (child instanceof ViewGroup) {
                View inner = findItem((ViewGroup) child, title);
                if (inner != null) return inner;
            }
        }
        return null;
    }
}
