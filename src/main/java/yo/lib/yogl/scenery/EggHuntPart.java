/*
 * Places two eggs from the stage's egg hunt model on the content container's "ground_mc" child at
 * attach, and takes them off again at detach.
 */
package yo.lib.yogl.scenery;

import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.effects.eggHunt.Egg;
import yo.lib.yogl.effects.eggHunt.EggActor;
import yo.lib.yogl.effects.eggHunt.EggHuntModel;
import yo.lib.yogl.stage.landscape.LandscapePart;

public class EggHuntPart extends LandscapePart {
    private EggActor myNearActor;
    private EggActor myFarActor;

    public EggHuntPart() {
        // The whole part scrolls as if at distance 1000.
        this.setParallaxDistance(1000.0F);
    }

    @Override
    protected void doAttach() {
        DisplayObjectContainer ground = (DisplayObjectContainer) this.getContentContainer().getChildByName("ground_mc");
        EggHuntModel model = this.stageModel.eggHuntModel;
        float scale = this.getVectorScale();
        Egg egg = model.getEgg(0);
        EggActor actor = new EggActor(egg, this.getLandscape());
        // Egg 0 is placed at vector coordinates within ground, which the actor converts using the
        // landscape.
        actor.setLandscapeVectorCoordinates(ground, 478.4F, 903.65F);
        // Both eggs share 0.65 × the landscape vector scale.
        float eggScale = 0.65F * scale;
        actor.setScale(eggScale);
        actor.setRotation(1.5707964F);
        // The near egg sits at distance 40 and the far one at 1000.
        actor.distance = 40.0F;
        ground.addChild(actor);
        myNearActor = actor;
        egg = model.getEgg(1);
        actor = new EggActor(egg, this.getLandscape());
        actor.setLandscapeVectorCoordinates(ground, 694.8F, 852.0F);
        actor.setScale(eggScale);
        actor.setRotation(0.0F);
        actor.distance = 1000.0F;
        ground.addChild(actor);
        myFarActor = actor;
    }

    @Override
    protected void doDetach() {
        DisplayObjectContainer ground = (DisplayObjectContainer) this.getContentContainer().getChildByName("ground_mc");
        // Null checks let detach run even if attach never set the actors.
        if (myNearActor != null) {
            ground.removeChild(myNearActor);
            myNearActor = null;
        }
        if (myFarActor != null) {
            ground.removeChild(myFarActor);
            myFarActor = null;
        }
    }
}
