/*
 * Landscape part that attaches a Clock to its content container and passes the part's play state
 * to it. It also recolours the clock face and hands from the stage model, based on the part's
 * distance.
 */
package yo.lib.yogl.town.clock;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class ClockPart extends LandscapePart {
	private Clock myClock;
	
	public ClockPart (String id, float distance) {
		super(id);
		myDistance = distance;
	}
	
	@Override
	protected void doAttach () {
		DisplayObjectContainer container = getContentContainer();
		
		// Gives the container a hit rect from its bounds if it has none, so taps can reach the
		// clock.
		if (container.getHitRect() == null) {
			container.setHitRect(ActorSizer.computeBounds(container));
		}
		
		myClock = new Clock(myLandscape, container);
		// A new Clock starts with play off, so the current play state is passed to it at once.
		myClock.setPlay(isPlay());
		
		update();
	}
	
	@Override
	protected void doDetach () {
		myClock.dispose();
	}
	
	@Override
	protected void doPlay (boolean value) {
		myClock.setPlay(value);
	}
	
	@Override
	protected void doStageModelChange (YoStageModelDelta delta) {
		// Full or moment changes refresh both clock and light; light-only changes skip the clock.
		if (delta.all || delta.momentModelDelta != null) {
			update();
		}
		else if (delta.light) {
			updateLight();
		}
	}
	
	private void update () {
		myClock.update();
		updateLight();
	}
	
	private void updateLight () {
		boolean isLight = !stageModel.light.isDarkForHuman();
		
		DisplayObjectContainer container = getContentContainer();
		float[] tm = Stage.getInstance().tempTransform;
		stageModel.findColorTransform(tm, myDistance);
		
		float[] ltm = Stage.getInstance().tempLightTransform;
		stageModel.findColorTransform(ltm, myDistance, "light");
		
		DisplayObject faceDob = container.getChildByName("face");
		DisplayObject hourDob = container.getChildByName("hour_handle");
		DisplayObject minuteDob = container.getChildByName("minute_handle");
		
		// In daylight the face uses the distance transform; when it is dark for humans the face
		// takes the "light" variant, while the hands keep the plain one.
		faceDob.setColorTransform(isLight ? tm : ltm);
		hourDob.setColorTransform(tm);
		minuteDob.setColorTransform(tm);
	}
}
