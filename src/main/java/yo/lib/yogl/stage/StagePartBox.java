/*
 * A base box for stage parts that listens to the stage model's onChange only while its content is
 * visible, and passes each change to the overridable doStageChange. The model and its sound
 * manager are reached through the owning YoStage.
 */
package yo.lib.yogl.stage;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.sound.SoundManager;
import rs.lib.view.box.RsBox;

import yo.lib.yogl.stage.model.YoStageModel;

public class StagePartBox extends RsBox {
    private EventListener onStageModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            doStageChange((ObjectEvent)event);
        }
    };
    protected YoStage myYoStage;

    public StagePartBox(YoStage yoStage) {
        myYoStage = yoStage;
    }

    @Override
    protected void setContentVisible(boolean value) {
        // With the early return, the listener is never added twice or removed while it is not
        // attached.
        if (myIsContentVisible == value) return;
        super.setContentVisible(value);
        if (value) {
            getModel().onChange.addListener(onStageModelChange);
        } else {
            getModel().onChange.removeListener(onStageModelChange);
        }
    }


    /**
     * Subclasses override this. Every model change arrives here as an ObjectEvent.
     */
    protected void doStageChange(ObjectEvent event) {
        // override
    }

    public SoundManager getSoundManager() {
        return getModel().soundManager;
    }

    public YoStageModel getModel() {
        return myYoStage.getModel();
    }
}
