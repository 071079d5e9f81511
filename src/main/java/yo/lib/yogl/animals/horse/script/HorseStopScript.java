/*
 * Plays the stop animation while sliding the horse forward, ending the gait. A TrackScript from
 * createStopTrackScript plays the animation. A 33 ms DelayTimer moves the horse by myDx per tick
 * while playing. When the track ends, a normal finish sets firstLeg to 0 and calls controlPoint.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.TrackScript;
import rs.lib.script.Script;

import yo.lib.yogl.animals.horse.Horse;

public class HorseStopScript extends HorseScript {
	private DelayTimer myTimer;
	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			horse.setX(horse.getX() + myDx);
		}
	};
	private TrackScript myTrackScript;
	private ScriptFinishListener onTrackScriptFinish = new ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;
			finish();
		}
	};
	private float myDx = 1;

	public HorseStopScript(Horse actor) {
		super(actor);
	}
	
	@Override 
	protected void doStart() {
		// firstLeg 0 means the horse is already standing, so there is nothing to stop.
		if (getHorse().firstLeg == 0) {
			finish();
			return;
		}
		// Slide speed is 25 by default, 10 for role 1 and 8 with the head down, negated for
		// direction 1; e.g. 25 / 33 ≈ 0.76 per tick before dividing by Logger.minScale.
		float speed = 25;
		if (getHorse().getRole() == 1) speed = 10;
		if (getHorse().headDown) {
			speed = (getHorse().getRole() == 0) ? 8 : 8;
		}
		
		speed = (getHorse().getDirection() == 1) ? -speed : speed;
		myTrackScript = getHorse().createStopTrackScript();
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		myTimer = new DelayTimer(33);
		myDx = speed / myTimer.getDelay()/Logger.minScale;
		myTimer.onTick.add(tick);
		validateTimer();
	}
	
	@Override
	protected void doPlay(boolean value) {
		if (myTrackScript == null) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}
	
	private void validateTimer() {
		myTimer.setRunning(myIsPlay);
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.stop();
			myTimer.onTick.remove(tick);
			myTimer = null;
		}
		if (myTrackScript != null) {
			myTrackScript.cancel();
			myTrackScript = null;
		}
		if (isCancelled()) return;
		getHorse().firstLeg = 0;
		getHorse().controlPoint();
	}
	


}
