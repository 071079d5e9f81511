/*
 * Base class for sky views that keep the stage and its SkyModel. It subscribes to the model's
 * change events only while its content is visible, and it forwards each event to doSkyModelChange
 * for subclasses. Disposing hides the content before clearing the references, so the listener
 * comes off the model first.
 */
package yo.lib.yogl.stage.sky;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.view.box.RsBox;

import yo.lib.yogl.stage.YoStage;
import yo.lib.yogl.stage.sky.model.SkyModel;

public class Sky extends RsBox {
    protected YoStage myYoStage;
    protected SkyModel myModel;

    public Sky(YoStage yoStage, SkyModel model) {
        myYoStage = yoStage;
        myModel = model;
    }

    @Override
    protected void doDispose() {
        super.doDispose();
        // This must come before myModel is nulled, because hiding removes the listener from the
        // model.
        setContentVisible(false);
        myYoStage = null;
        myModel = null;
    }

    @Override
    protected void setContentVisible(boolean value) {
        // Returning early on an unchanged value keeps the listener from being added or removed
        // twice.
        if (myIsContentVisible == value) return;
        super.setContentVisible(value);

        if(value){
            myModel.onChange.addListener(onSkyModelChange);
        }
        else {
            myModel.onChange.removeListener(onSkyModelChange);
        }
    }

    public YoStage getYoStage() {
        return myYoStage;
    }

    public SkyModel getModel() {
        return myModel;
    }

    private EventListener onSkyModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            var e = (ObjectEvent)event;
            doSkyModelChange(e);
        }
    };

    protected void doSkyModelChange(ObjectEvent e){
    }

    /**
     * Only RsBox children are resized; any other display object keeps its own size.
     */
    protected void layoutExpandChildren() {
        for (DisplayObject dob : children) {
            if (!(dob instanceof RsBox)) continue;

            RsBox box = (RsBox) dob;

            box.setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
