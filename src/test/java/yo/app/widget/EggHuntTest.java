/*
 * Pins the clock to noon GMT of a parsed day on which the egg hunt is enabled, and gives the home
 * location the Mediterranean landscape before launch. It checks that the hunt model, the
 * EggHuntGuide and an EggHuntWidget are all active. It then polls the stage tree for a visible
 * EggActor, waits two seconds, taps the actor's world position and expects exactly one egg to
 * count as found. findEgg does the tree search depth-first.
 */
package yo.app.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.time.TimeUtils;

import yo.activity.MainTestSupport;
import yo.activity.guide.EggHuntGuide;
import yo.host.build.settings.GeneralSettings;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.yogl.effects.eggHunt.EggActor;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.yogl.stage.YoStage;

public class EggHuntTest extends MainTestSupport {
    @After
    public void resetClock() {
        TimeUtils.setOverrideGmt(0);
    }

    /**
     * On Easter the hunt starts, and the egg of the home's landscape (the Mediterranean) is found by a tap.
     */
    @Test
    public void theEggHuntShowsOnEaster() throws Exception {
        // Easter Sunday 2026
        TimeUtils.setOverrideGmt(TimeUtils.parseDate("2026-04-05") + 12 * 3600 * 1000L);
        writeOptions(new JSONObject());
        setHome("2640729");
        // The landscape is set on the location info before launch so the stage starts with it; the
        // collection is keyed by "gn:" plus the home id.
        LocationInfoCollection.geti().get("gn:2640729").setLandscapeId(LandscapeIds.MEDITERRANEAN);
        GeneralSettings.setTutorialComplete(true);
        GeneralSettings.setTutorialInspectorComplete(true);
        launch(null);

        YoStage yoStage = fragment.getMainController().getView().screen.yoStage;
        EggHuntModel hunt = yoStage.getModel().eggHuntModel;
        assertTrue(hunt.isEnabled());
        assertTrue(fragment.getGuideManager().getCurrentGuide() instanceof EggHuntGuide);
        boolean widgetShown = false;
        for (Object child : fragment.getMainController().getView().screen.getWidgetContainer().children) {
            if (child instanceof EggHuntWidget) widgetShown = true;
        }
        assertTrue(widgetShown);

        final EggActor[] egg = new EggActor[1];
        waitUntil(() -> {
            // Each poll searches the stage again inside onGl and requires world visibility as well
            // as presence before the egg is tapped.
            onGl(() -> egg[0] = findEgg(yoStage));
            return egg[0] != null && egg[0].isWorldVisible();
        });
        // Before any tap, all EGG_COUNT eggs are still missing.
        assertEquals(EggHuntModel.EGG_COUNT, hunt.findMissingEggsCount());
        // the hunter looks around first: the sun is up, so the birds come meanwhile (BirdHost spawns one a second)
        long lookedAround = System.currentTimeMillis() + 2000;
        // The condition only watches the wall clock, so this just keeps idling the main looper for
        // about two seconds.
        waitUntil(() -> System.currentTimeMillis() > lookedAround);
        // Entries 2 and 5 of the world transform are used as the screen x and y of the egg actor.
        float[] at = egg[0].getWorldTransform();
        touch(MotionEvent.ACTION_DOWN, at[2], at[5]);
        touch(MotionEvent.ACTION_UP, at[2], at[5]);
        assertTrue(egg[0].getEgg().isFound());
        // A single tap finds exactly one egg, so the missing count drops from EGG_COUNT to
        // EGG_COUNT - 1.
        assertEquals(EggHuntModel.EGG_COUNT - 1, hunt.findMissingEggsCount());
    }

    /**
     * Depth-first search that returns the first EggActor in child order; a leaf that is not a
     * container gives null, and if there are several eggs the earliest one wins.
     */
    private static EggActor findEgg(DisplayObject dob) {
        if (dob instanceof EggActor) return (EggActor) dob;
        if (!(dob instanceof DisplayObjectContainer)) return null;
        for (DisplayObject child : ((DisplayObjectContainer) dob).children) {
            EggActor egg = findEgg(child);
            if (egg != null) return egg;
        }
        return null;
    }
}
