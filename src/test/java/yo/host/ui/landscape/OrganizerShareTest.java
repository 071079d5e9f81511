/*
 * Opens the organizer, long-clicks the user's landscape and picks Share in action mode, then
 * inspects the intent the activity started. The chooser must wrap an ACTION_SEND_MULTIPLE intent
 * whose single stream is a content URI under the app's provider authority, ending in the zip's
 * file name.
 */
package yo.host.ui.landscape;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;

import java.util.ArrayList;

import yo.app.R;
import yo.lib.yogl.landscape.LandscapeIds;

/**
 * A landscape of the user's own is shared from action mode: the file goes out through the app's
 * FileProvider.
 */
public class OrganizerShareTest extends OrganizerTestSupport {

    @Test
    public void sharesThroughTheFileProvider() throws Exception {
        loadWithLandscapes();
        LandscapeOrganizerActivity activity = openOrganizer(LandscapeIds.VALLEY, false);

        actionModeItem(activity, item(activity, "user", "My garden"), R.id.organizer_share);

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The actual send intent travels inside the chooser as its EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        ArrayList<Uri> streams = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // One stream because one item was selected, even though the action is the multiple-send
        // one.
        assertEquals(1, streams.size());
        Uri uri = streams.get(0);
        assertEquals("content", uri.getScheme());
        assertEquals("yo.app.fileprovider", uri.getAuthority());
        assertEquals(userFile.getName(), uri.getLastPathSegment());
    }
}
