/*
 * Opens the organizer twice: first with the user's landscape as the editable selection, then on
 * the built-in valley. The first pass checks that the native group is not empty, that the user
 * item is marked and the first native item is not, and that the nearby item's thumbnail becomes a
 * bitmap. The second pass checks that only the valley is marked among the native and nearby items.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;

import yo.app.R;
import yo.lib.yogl.landscape.LandscapeIds;

/**
 * The organizer as the main screen's landscape button opens it: built-in, nearby (server) and the
 * user's own landscapes, the current one marked (a pick and its way back: OrganizerMainScreenTest).
 */
public class OrganizerListTest extends OrganizerTestSupport {

    @Test
    public void listsTheGroups() throws Exception {
        loadWithLandscapes();
        LandscapeOrganizerActivity activity = openOrganizer(userId(), true);

        RecyclerView natives = group(activity, "native");
        assertTrue(natives.getAdapter().getItemCount() > 0);
        View user = item(activity, "user", "My garden");
        assertTrue(shown(user, R.id.organizer_item_selected));
        View first = natives.getChildAt(0);
        assertFalse(shown(first, R.id.organizer_item_selected));

        // the nearby landscape of the place, its thumbnail from the (local) landscape server
        View near = item(activity, "near", place.landscapeName);
        assertNotNull(near);
        ImageView thumb = near.findViewById(R.id.organizer_item_thumb);
        // The thumbnail arrives later, so the check waits until the drawable becomes a
        // BitmapDrawable.
        waitWithClock(() -> thumb.getDrawable() instanceof BitmapDrawable);
        // The first activity is torn down before the second is opened, so controller then refers
        // to the new one.
        controller.pause().stop().destroy();

        // a built-in landscape is current (not editable, so only the selected id is given): it is marked, the nearby one not
        activity = openOrganizer(LandscapeIds.VALLEY, false);
        assertTrue(shown(item(activity, "native", "Valley"), R.id.organizer_item_selected));
        assertFalse(shown(item(activity, "near", place.landscapeName), R.id.organizer_item_selected));
    }
}
