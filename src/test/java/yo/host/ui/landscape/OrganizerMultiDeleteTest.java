/*
 * Deletes two user landscapes in one action mode. A long click on one row starts action mode and
 * selects it, and a plain click adds the second. The delete item is invoked through the mode's
 * menu, and the confirm dialog's positive button performs the deletion. The test then waits for
 * the user group to empty and checks that both zip files are gone.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.ActionMode;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;

import yo.app.R;
import yo.lib.yogl.landscape.LandscapeIds;

/**
 * Two landscapes of the user's own, selected together in action mode, are deleted at once.
 */
public class OrganizerMultiDeleteTest extends OrganizerTestSupport {

    @Test
    public void deletesTwoUserLandscapes() throws Exception {
        loadWithLandscapes();
        File pond = makeUserLandscape("My pond");
        LandscapeOrganizerActivity activity = openOrganizer(LandscapeIds.VALLEY, false);

        item(activity, "user", "My garden").performLongClick();
        waitUntil(() -> true);
        item(activity, "user", "My pond").performClick();
        waitUntil(() -> true);
        // actionMode is a private field of the fragment, read by reflection to reach the mode's
        // menu.
        Field field = LandscapeOrganizerFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(activity.getHostedFragment());
        assertTrue(mode.getMenu().findItem(R.id.organizer_delete).isVisible());
        mode.getMenu().performIdentifierAction(R.id.organizer_delete, 0);
        waitUntil(() -> true);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Waits on the adapter count rather than asserting at once, since the group empties only
        // after the confirmation is handled.
        waitUntil(() -> group(activity, "user").getAdapter().getItemCount() == 0);
        assertFalse(userFile.exists());
        assertFalse(pond.exists());
    }
}
