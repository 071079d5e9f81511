/*
 * Launches the main screen with a home and opens its location organizer. The editor and the first
 * recent row must reach a contrast ratio of at least 4.5 to 1 against the panel's color. A search
 * action records a started LocationSearchActivity intent, and the main controller pauses while the
 * test builds that activity from the same intent and clicks its one result. The result goes back
 * through receiveResult and the main controller resumes. The test then waits until the main
 * model's location resolves to the picked place's "gn:" id.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import localserver.LocalServer;
import yo.activity.MainTestSupport;
import yo.app.R;

/**
 * A search by name from the main screen's location organizer: the full search opens
 * LocationSearchActivity (request 14), the picked place comes back to the organizer and the main
 * screen switches to it.
 */
public class SearchFromMainScreenTest extends MainTestSupport {

    @Test
    public void pickedPlaceBecomesTheMainScreensLocation() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);

        fragment.showLocationOrganizer();
        frame();
        TextView editor = activity.findViewById(R.id.search_container).findViewById(R.id.editor);
        // the editor and the recent rows are readable on the panel
        int panel = ((ColorDrawable) activity.findViewById(R.id.location_search_view).getBackground()).getColor();
        // calculateContrast gives a ratio from 1 to 21 between the text color and the panel color;
        // 4.5 is the lower bound required.
        assertTrue(ColorUtils.calculateContrast(editor.getCurrentTextColor(), panel) >= 4.5);
        RecyclerView recents = activity.findViewById(R.id.search_container).findViewById(R.id.suggestion_list);
        waitUntil(() -> recents.getAdapter() != null && recents.getAdapter().getItemCount() > 0);
        // Measuring and laying out the recent list makes it create its first row, which is only
        // then readable.
        recents.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        recents.layout(0, 0, 1080, recents.getMeasuredHeight());
        TextView title = recents.getChildAt(0).findViewById(R.id.title);
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), panel) >= 4.5);
        editor.setText("Innsbruck");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        ShadowActivity main = shadowOf(activity);
        // The search screen is recorded, not launched, so the test builds it from this intent.
        Intent request = main.getNextStartedActivity();
        assertEquals(LocationSearchActivity.class.getName(), request.getComponent().getClassName());
        // Paused while the search screen is in front, and resumed only after its result is
        // delivered.
        controller.pause();

        LocationSearchActivity search = Robolectric.buildActivity(LocationSearchActivity.class, request).setup().get();
        RecyclerView list = search.findViewById(R.id.suggestion_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        list.getChildAt(0).performClick();
        waitUntil(search::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(search).getResultCode());

        // The result is paired with the request intent, as the main activity would receive it from
        // the search screen.
        main.receiveResult(request, Activity.RESULT_OK, shadowOf(search).getResultIntent());
        controller.resume();
        String innsbruck = "gn:" + LocalServer.getPlaces().get(8).id;
        waitUntil(() -> innsbruck.equals(fragment.getMainController().getModel().getLocation().getResolvedId()));
    }
}
