/*
 * Spins a windmill wheel at a rate derived from the 2D wind speed and tints it by distance. The
 * constructor adds a static "house" child part at the same distance. On attach it listens to the
 * stage ticker, finds the "wheel" child and computes the speed. Each tick then adds speed times
 * elapsed seconds to the wheel's rotation, and detach removes that listener.
 */
package yo.lib.yogl.buildings;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.landscape.parts.StaticObjectPart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class WindmillPart extends LandscapePart {
    private DisplayObject wheel;
    private EventListener wheelTickListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            // The ticker delta is divided by 1000 to get seconds, so turning stays tied to elapsed
            // time and not to frame count.
            float timerSec = WindmillPart.this.getLandscape().getStageModel().ticker.delta / 1000.0F;
            float rotationIncrement = WindmillPart.this.rotationSpeed * timerSec;
            WindmillPart.this.wheel.setRotation(WindmillPart.this.wheel.getRotation() + rotationIncrement);
        }
    };
    private float distance = 0.0F;
    private float rotationSpeed = 0.0F;
    private float[] colorTransform = ColorTransforms.create();

    public WindmillPart(String linkage, float distance) {
        super(linkage);
        this.distance = distance;
        StaticObjectPart housePart = new StaticObjectPart("house", distance);
        this.add(housePart);
    }

    @Override
    protected void doAttach() {
        this.getLandscape().getStageModel().ticker.eventDispatcher.add(this.wheelTickListener);
        this.wheel = this.getContentContainer().getChildByName("wheel");
        this.updateWindSpeed();
    }

    @Override
    protected void doStageModelChange(YoStageModelDelta delta) {
        // A full or weather change recomputes speed, which also recolors; a light-only change just
        // recolors.
        if (!delta.all && !delta.weather) {
            if (delta.light) {
                this.updateColorTransform();
            }
        } else {
            this.updateWindSpeed();
        }

    }

    private void updateWindSpeed() {
        float speed2d = this.stageModel.getWindSpeed2d();
        // Speed is squared, then multiplied by π/180; for example, speed 3 gives 9 × π/180 ≈ 0.157
        // per second. Squaring drops the sign, which the next check restores.
        this.rotationSpeed = (float) ((Math.PI * (double) (speed2d * speed2d)) / 180.0d);
        if (speed2d < 0.0F) {
            this.rotationSpeed = -this.rotationSpeed;
        }
        // Runs after every speed update, including the first one from doAttach, so the wheel is
        // tinted once it is found.
        this.updateColorTransform();
    }


    private void updateColorTransform() {
        float[] transform = this.colorTransform;
        this.stageModel.findColorTransform(transform, this.distance);
        ColorTransforms.apply(this.wheel, transform);
    }

    @Override
    protected void doDetach() {
        this.getLandscape().getStageModel().ticker.eventDispatcher.remove(this.wheelTickListener);
        this.wheel = null;
    }
}
