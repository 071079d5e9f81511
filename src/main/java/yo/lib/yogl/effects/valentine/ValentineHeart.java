/*
 * Shows a heart clip as lit or unlit depending on whether the stage's light is dark for a human,
 * and tints the shown parts with the stage's "light" color transform for the heart's distance.
 * attach finds three named children in the given container and subscribes one listener to the
 * stage model's change event. detach unsubscribes it, and the listener must not run before attach
 * because it uses the children found there.
 */
package yo.lib.yogl.effects.valentine;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.stage.model.YoStageModel;

public class ValentineHeart {

    private YoStageModel myStageModel;
    public DisplayObjectContainer container;
    private DisplayObject myOn;
    private DisplayObject myOff;
    private DisplayObject myGlow;
    /**
     * When it is dark, the "light_on" clip and the glow are shown and share one transform taken
     * from the on clip. Otherwise only the off clip is shown and tinted. The event argument is
     * never read, which is why attach can call this with null.
     */
    private EventListener onStageModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            boolean isOn = myStageModel.light.isDarkForHuman();
            myOn.setVisible(isOn);
            myGlow.setVisible(isOn);
            myOff.setVisible(isOn == false);
            float[] colorTransform;
            if (isOn) {
                colorTransform = myOn.requestColorTransform();
                // findColorTransform fills the requested array for this heart's distance, and that
                // same array is then set on the glow, so both clips always get the same tint.
                myStageModel.findColorTransform(colorTransform, myDistance, "light");
                myOn.setColorTransform(colorTransform);
                myOn.applyColorTransform();
                myGlow.setColorTransform(colorTransform);
                myGlow.applyColorTransform();
            }
            else {
                colorTransform = myOff.requestColorTransform();
                myStageModel.findColorTransform(colorTransform, myDistance, "light");
                myOff.setColorTransform(colorTransform);
                myOff.applyColorTransform();
            }

        }
    };
    /**
     * Depth passed to findColorTransform. It is fixed at construction and read on every stage
     * change.
     */
    private float myDistance;

    public ValentineHeart(YoStageModel stageModel, float distance) {
        myStageModel = stageModel;
        myDistance = distance;
    }

    /**
     * The container is expected to hold children named "light_on", "light_off" and "glow", since
     * the listener calls methods on all three.
     */
    public void attach(DisplayObjectContainer container) {
        this.container = container;
        myOn = container.getChildByName("light_on");
        myOff = container.getChildByName("light_off");
        myGlow = container.getChildByName("glow");
        // The listener is run here once, so the clips show the current light state before the first
        // stage change.
        myStageModel.onChange.add(onStageModelChange);
        onStageModelChange.onEvent(null);
    }


    /**
     * Only the subscription and the container are cleared. The child references stay set, but
     * stage changes no longer update them.
     */
    public void detach() {
        myStageModel.onChange.remove(onStageModelChange);
        container = null;
    }


}
