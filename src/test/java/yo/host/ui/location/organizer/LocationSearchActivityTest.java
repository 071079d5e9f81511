/*
 * Opens LocationSearchActivity with the extras for a home search and drives its editor. A search
 * with no text shows the hint, and an unknown name shows the no-results message quoting the query.
 * Text typed without a search action is searched once the main looper advances half a second.
 * Clicking the single row finishes the activity with RESULT_OK, returning the place's id with a
 * "gn:" prefix and the initial-home flag, with the location now in LocationInfoCollection.
 */
package yo.host.ui.location.organizer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.TextView;

import org.junit.Test;

import java.time.Duration;

import localserver.LocalServer;
import yo.app.R;
import yo.host.ui.ScreensTestSupport;
import yo.lib.model.location.LocationInfoCollection;

/**
 * The location search screen as MainFragment.startLocationSearch opens it (request 2): an empty
 * search and a search without results show the code's messages; a search by name lists the place,
 * and picking it returns it (downloaded into the location collection).
 */
public class LocationSearchActivityTest extends ScreensTestSupport {

    @Test
    public void searchShowsMessagesAndReturnsThePickedPlace() throws Exception {
        loadWithHome();
        Intent intent = new Intent(host, LocationSearchActivity.class).setAction(Intent.ACTION_SEARCH)
                .putExtra("extraServerUrl", serverUrl).putExtra("extraLanguage", "en").putExtra("initialHomeSearch", true);
        LocationSearchActivity activity = open(LocationSearchActivity.class, intent).get();
        TextView editor = activity.findViewById(R.id.editor);

        // With no text, the search is refused and the hint asks for at least three characters.
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.hint_section).getVisibility());
        assertEquals("Enter at least 3 characters", ((TextView) activity.findViewById(R.id.hint)).getText().toString());

        editor.setText("Atlantis");
        editor.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        View noResults = activity.findViewById(R.id.no_results_section);
        // The no-results section shows only once the server has answered, so it is awaited.
        waitUntil(() -> noResults.getVisibility() == View.VISIBLE);
        assertEquals("Nothing was found for \"Atlantis\"", ((TextView) noResults.findViewById(R.id.message)).getText().toString());

        // typing searches after a pause of half a second
        editor.setText("Innsbruck");
        // Advancing the looper 500 ms lets the typing pause elapse, which starts the search.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        RecyclerView list = activity.findViewById(R.id.suggestion_list);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 1);
        // The place at index 8 of LocalServer's list is the expected single match.
        LocalServer.Place innsbruck = LocalServer.getPlaces().get(8);
        View row = row(list, 0);
        assertEquals(innsbruck.fullName, ((TextView) row.findViewById(R.id.title)).getText().toString());

        row.performClick();
        waitUntil(activity::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The returned id is the place's id with a "gn:" prefix.
        assertEquals("gn:" + innsbruck.id, result.getStringExtra("extraLocationId"));
        // The initial-home flag from the starting intent comes back in the result.
        assertTrue(result.getBooleanExtra("initialHomeSearch", false));
        assertNotNull(LocationInfoCollection.geti().get("gn:" + innsbruck.id));
    }
}
