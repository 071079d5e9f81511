/*
 * Opens TvSettingsActivity, waits for its first guided step and clicks the item whose text begins
 * with the Daydream line. The activity Robolectric records as started must be a MAIN intent aimed
 * at the system TV settings' daydream activity. A second read of the started activities must then
 * come back empty. daydreamItem walks the step's views depth first to find the item.
 */
package yo.tv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v17.leanback.app.GuidedStepFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import localserver.LocalServer;
import yo.tv.TvTestSupport;

/**
 * The "Daydream" item of the TV settings opens the daydream screen of the system's TV settings.
 */
public class TvDaydreamItemTest extends TvTestSupport {

    @Test
    public void daydreamItemOpensTheSystemDaydreamSettings() throws Exception {
        setHome(LocalServer.getPlaces().get(0));
        TvSettingsActivity settings = Robolectric.buildActivity(TvSettingsActivity.class).setup().get();
        // The guided step is added after setup returns, so the test waits until one is current.
        waitUntil(() -> GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager()) != null);
        View root = GuidedStepFragment.getCurrentGuidedStepFragment(settings.getFragmentManager()).getView();
        daydreamItem(root).performClick();

        // getNextStartedActivity takes the recorded intent off the list, which is why the later
        // call can show that nothing else was started.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertEquals("com.android.tv.settings", intent.getComponent().getPackageName());
        assertEquals("com.android.tv.settings.device.display.daydream.DaydreamActivity", intent.getComponent().getClassName());
        // started once
        assertNull(shadowOf(settings).getNextStartedActivity());
    }

    private static View daydreamItem(View view) {
        // Only a text whose first line is exactly Daydream and which has more lines matches; a
        // single-line Daydream would not.
        if (view instanceof TextView) return ((TextView) view).getText().toString().startsWith("Daydream\n") ? view : null;
        if (!(view instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
            View found = daydreamItem(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }
}
