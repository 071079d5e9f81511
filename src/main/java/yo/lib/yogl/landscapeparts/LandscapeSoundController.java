/*
 * Keeps landscape sounds in step with the stage model. It owns a sound context and a cricket
 * controller built on that context, and re-reads the model on changes that affect weather or
 * astronomy. start subscribes and does a first update. dispose unsubscribes, disposes the context
 * and nulls it, and the listener's null check then turns any stray event into a no-op.
 */
package yo.lib.yogl.landscapeparts;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import yo.lib.sound.CricketSoundController;
import yo.lib.sound.UniversalSoundContext;
import yo.lib.yogl.stage.model.YoStageModel;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class LandscapeSoundController {

	private EventListener changeListener = new EventListener () {

		@Override
		public void onEvent(Event event) {
			if (soundContext == null) return;
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			// A full or weather change refreshes at once; otherwise only the astro flag of the
			// moment delta does.
			if (delta.all || delta.weather) {
				update();
				return;
			}
			if (delta.momentModelDelta != null && delta.momentModelDelta.astro) {
				update();
				return;
			}
		}
	};
	
	private YoStageModel stageModel;
	private UniversalSoundContext soundContext;
	private CricketSoundController cricketController;
	
	public LandscapeSoundController (YoStageModel stageModel) {
		this.stageModel = stageModel; 
		soundContext = new UniversalSoundContext(stageModel.soundManager, stageModel);
		cricketController = new CricketSoundController(soundContext);
	}
	
	public void dispose() {
		stageModel.onChange.remove(changeListener);
		soundContext.dispose();
		soundContext = null;
	}
	
	public void start () {
		stageModel.onChange.add(changeListener);
		update();
	}
	
	private void update () {
		soundContext.readStageModel();
		cricketController.update();
	}
	
	public void setPlay(boolean val) {
		soundContext.setPlay(val);
	}
}
