/*
 * Base class for boxes inside a Sky, which reach the SkyModel through the owning sky. Like Sky, it
 * listens to model changes only while its content is visible and passes each one to doSkyChange,
 * which subclasses override. getStageModel reaches the stage model by way of the sky model.
 */
package yo.lib.yogl.stage.sky;

import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.view.box.RsBox;

import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.sky.model.SkyModel;

public class SkyPartBox extends RsBox{
    protected Sky mySky;

    public SkyPartBox(Sky sky){
        mySky = sky;
    }

    @Override
    protected void setContentVisible(boolean value) {
        // The guard keeps the change listener from being added or removed twice.
        if(myIsContentVisible == value) return;
        super.setContentVisible(value);

        if(value){
            getSkyModel().onChange.addListener(onSkyModelChange);
        }
        else {
            getSkyModel().onChange.removeListener(onSkyModelChange);
        }
    }

    public SkyModel getSkyModel(){
        return mySky.getModel();
    }

    public YoStageModel getStageModel(){
        return getSkyModel().stageModel;
    }

    protected void doSkyChange(ObjectEvent e){

    }

    private EventListener onSkyModelChange = new EventListener() {
        @Override
        public void onEvent(Event event) {
            var e = (ObjectEvent)event;
            doSkyChange(e);
        }
    };

    /**
     * Stretches each RsBox child to this box's full size; other children are left alone.
     */
    protected void layoutExpandChildren() {
        for (DisplayObject dob : children) {
            if (!(dob instanceof RsBox)) continue;

            RsBox box = (RsBox) dob;

            box.setBounds(0, 0, getWidth(), getHeight());
        }
    }
}
