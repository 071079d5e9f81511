/*
 * Covers the properties screen, both for a new photo and for a saved landscape. It checks that the
 * three text fields reach a contrast ratio of at least 4.5 against the screen background, that an
 * empty name is refused with a field error, and that saving writes the name, the trimmed author
 * and the description into a zip named after the landscape. It then reopens that file twice
 * through leaveProperties. The first time it renames by case only, which replaces the file. The
 * second time the temp folder is linked onto another file system, so the save fails and the
 * earlier file stays as it was.
 */
package yo.lib.skyeraser.ui.erase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.support.v4.graphics.ColorUtils;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import yo.lib.R;
import yo.lib.YoSession;
import yo.lib.skyeraser.SkyEraserTestSupport;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.yogl.stage.landscape.LandscapeManifest;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PropertiesFragmentTest {

    @Test
    public void emptyNameIsRefusedAndTheFieldsAreSavedWithTheLandscape() throws Exception {
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        SkyEraserActivity activity = t.startNewPhoto();
        t.waitForScreen(RotateFragment.class);
        // the step the crop screen completes
        activity.onAccept(1);
        View screen = t.waitForScreen(PropertiesFragment.class).getView();
        EditText name = (EditText) screen.findViewById(R.id.landscape_name);
        // The cast requires the screen background to be a plain ColorDrawable.
        int background = ((ColorDrawable) screen.getBackground()).getColor();
        for (int id : new int[] {R.id.landscape_name, R.id.author, R.id.description}) {
            // 4.5:1 is the usual minimum contrast for body text.
            assertTrue(ColorUtils.calculateContrast(((EditText) screen.findViewById(id)).getCurrentTextColor(), background) >= 4.5);
        }

        // The name is still empty, so saving sets an error on the name field and the activity
        // keeps running.
        t.click(screen, R.id.button);
        assertNotNull(name.getError());
        assertFalse(activity.isFinishing());

        name.setText("My garden");
        ((EditText) screen.findViewById(R.id.author)).setText("  Ann ");
        ((EditText) screen.findViewById(R.id.description)).setText("Morning");
        t.click(screen, R.id.button);
        // The save is written asynchronously, and the activity finishes once it is done.
        SkyEraserTestSupport.waitFor(activity::isFinishing);

        // the fields in the saved file (the save's way back to the main screen: SkyEraserMainScreenTest)
        LandscapeManifest manifest = manifest("My garden.yla");
        assertEquals("My garden", manifest.getName());
        // The author was entered as "  Ann " and is saved trimmed.
        assertEquals("Ann", manifest.getPhotoAuthor());
        assertEquals("Morning", manifest.getDescription());

        // opened again, a rename that only changes case is saved when the screen is left
        assertEquals(Activity.RESULT_OK, shadowOf(leaveProperties("My garden.yla", "My Garden", "Morning")).getResultCode());
        // The new file carries the new case in its name. The old name must no longer exist on its
        // own: on a case-sensitive file system both files could otherwise exist.
        assertEquals("My Garden", manifest("My Garden.yla").getName());
        assertFalse(new File(YoSession.getLandscapePath(), "My garden.yla").exists());

        // a save whose new file can't be moved in place (the temp folder on another file system)
        // keeps the earlier file and returns no landscape
        Path elsewhere = Files.createTempDirectory(Paths.get("/dev/shm"), "landscape_temp");
        // This guards the premise: if /dev/shm shared a file store with the landscape folder, the
        // move would succeed and the failure case would never be tested. /dev/shm must exist on
        // the host.
        assertNotEquals(Files.getFileStore(elsewhere), Files.getFileStore(Paths.get(YoSession.getLandscapePath())));
        File temp = new File(activity.getCacheDir(), "landscape_temp");
        // Anything already at the temp path is removed first, because createSymbolicLink refuses a
        // path that already exists.
        temp.delete();
        Files.createSymbolicLink(temp.toPath(), elsewhere);
        try {
            // With the move failing, the activity finishes with RESULT_CANCELED, and the file
            // still holds the earlier description.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(leaveProperties("My Garden.yla", "My Garden", "Evening")).getResultCode());
            assertEquals("Morning", manifest("My Garden.yla").getDescription());
        } finally {
            // Cleanup sits in finally so that the /dev/shm folder is emptied and removed even when
            // an assertion fails; its files go first because Files.delete refuses a non-empty
            // directory.
            for (File f : elsewhere.toFile().listFiles()) f.delete();
            Files.delete(elsewhere);
        }
    }

    /**
     * Opens a saved landscape's properties as the organizer does (its id, the file uri), sets its
     * name and description and goes back, which saves them.
     */
    private static SkyEraserActivity leaveProperties(String file, String name, String description) throws Exception {
        // Each call builds its own helper and activity, separate from the caller's.
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        SkyEraserActivity activity = t.start("yo.skyeraser.activity.ACTION_OPEN_PROPERTIES",
                Uri.parse("file://" + new File(YoSession.getLandscapePath(), file)));
        View screen = t.waitForScreen(PropertiesFragment.class).getView();
        ((EditText) screen.findViewById(R.id.landscape_name)).setText(name);
        ((EditText) screen.findViewById(R.id.description)).setText(description);
        // Going back leaves the properties screen, which triggers the save; the activity finishes
        // when that is done.
        activity.onBackPressed();
        SkyEraserTestSupport.waitFor(activity::isFinishing);
        return activity;
    }

    private static LandscapeManifest manifest(String file) throws Exception {
        // Both the zip and the entry stream are closed by try-with-resources, in reverse order of
        // opening.
        try (ZipFile zip = new ZipFile(new File(YoSession.getLandscapePath(), file));
             InputStream in = zip.getInputStream(zip.getEntry("landscape.ywlj"))) {
            return LandscapeManifest.loadJson(null, in);
        }
    }
}
