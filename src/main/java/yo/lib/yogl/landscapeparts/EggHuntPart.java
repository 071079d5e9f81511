/*
 * On attach, takes egg 2 from the stage's egg hunt model and wraps it in an actor. It places the
 * actor at fixed vector coordinates inside the frontLand_mc/ground_mc container and scales it by
 * the landscape vector scale. The lookup depends on that path existing under this part's content
 * container.
 */
package yo.lib.yogl.landscapeparts;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.view.box.ActorSizer;
import yo.lib.yogl.effects.eggHunt.Egg;
import yo.lib.yogl.effects.eggHunt.EggActor;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {

    @Override
    protected void doAttach() {

        EggHuntModel m = stageModel.eggHuntModel;
        float scale = this.getVectorScale();
        DisplayObjectContainer landDob = this.getContentContainer();
        landDob = (DisplayObjectContainer) ActorSizer.findByPath(landDob, "frontLand_mc/ground_mc");
        Egg egg = m.getEgg(2);
        EggActor actor = new EggActor(egg, getLandscape());
        actor.setLandscapeVectorCoordinates(landDob, 503.7f, 891.35f);
        actor.setScale(0.65f * scale);
        actor.setRotation(0f);
        actor.distance = 200;
        // Index 0 puts the egg behind every existing child of the ground container.
        landDob.addChildAt(actor, 0);
    }

    @Override
    protected void doDetach() {
    }
}
