/*
 * Runs the whole path from the main screen into the sky eraser and back in one Robolectric test. A
 * view intent for the test's photo makes the main activity start the eraser for a result. The test
 * builds that eraser from the captured intent, skips to the properties screen, names the landscape
 * and saves it, then hands the eraser's result back to the main activity. It waits until the stage
 * shows a landscape with the id carried in the result and that landscape's photo sprite is loaded.
 * The main activity's controller, activity and fragment are inherited from MainTestSupport.
 */
package yo.lib.skyeraser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import yo.activity.MainTestSupport;
import yo.lib.R;
import yo.lib.skyeraser.activity.SkyEraserActivity;
import yo.lib.skyeraser.ui.erase.PropertiesFragment;
import yo.lib.skyeraser.ui.erase.RotateFragment;
import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.landscape.photo.PhotoLandscape;

/**
 * A photo opened with the app goes from the main screen to the sky eraser; the landscape saved
 * there comes back to the main screen, which shows it.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SkyEraserMainScreenTest extends MainTestSupport {

    @Test
    public void savedLandscapeIsShownByTheMainScreen() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        SkyEraserTestSupport t = new SkyEraserTestSupport();
        // The ACTION_VIEW intent goes to the already running main activity as a new intent; the
        // png type matches the file that makePhoto writes.
        controller.newIntent(new Intent(Intent.ACTION_VIEW).setDataAndType(SkyEraserTestSupport.makePhoto(), "image/png"));
        // Robolectric records activities started for a result instead of launching them, so the
        // test reads the eraser's intent here and must build the eraser itself.
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(SkyEraserActivity.class.getName(), started.intent.getComponent().getClassName());

        // The eraser is built from the exact intent the main screen sent, so it gets the same
        // action and data. The controller goes into the helper so that waitForScreen and click
        // work on this activity.
        t.controller = Robolectric.buildActivity(SkyEraserActivity.class, started.intent);
        // The theme must be set before setup creates the views, as start() also does.
        t.controller.get().setTheme(R.style.SkyEraserTheme);
        SkyEraserActivity eraser = t.controller.setup().get();
        t.waitForScreen(RotateFragment.class);
        // the step the crop screen completes
        eraser.onAccept(1);
        View properties = t.waitForScreen(PropertiesFragment.class).getView();
        ((EditText) properties.findViewById(R.id.landscape_name)).setText("My garden");
        t.click(properties, R.id.button);
        // Saving happens after the click returns, so the test polls until the activity finishes,
        // which it does once the result is set.
        waitUntil(eraser::isFinishing);

        Intent result = shadowOf(eraser).getResultIntent();
        // The extra marks that a landscape was written; the false default makes a missing extra
        // fail the test.
        assertTrue(result.getBooleanExtra("param_landscape_updated", false));
        // receiveResult passes the eraser's result code and intent to the main activity as the
        // answer to the captured request; without this step the main screen never learns of the
        // save.
        shadowOf(activity).receiveResult(started.intent, shadowOf(eraser).getResultCode(), result);
        YoStage stage = fragment.getMainController().getView().screen.yoStage;
        // The main screen must switch to the landscape whose info id equals the result's data
        // string; it loads asynchronously, so the test polls.
        waitUntil(() -> result.getDataString().equals(stage.getLandscape().info.getId()));
        // the saved photo is loaded into the scene
        waitUntil(() -> ((PhotoLandscape) stage.getLandscape()).getPhotoLand().getPhotoSprite() != null);
        // Ends the eraser's lifecycle so that its activity does not outlive this test.
        t.controller.pause().stop().destroy();
    }
}
