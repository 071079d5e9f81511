/*
 * Plays the first stride of a walk from standstill while sliding the horse sideways. doStart picks
 * a start track by head pose and leading leg and runs it through a TrackScript. A 33 ms DelayTimer
 * adds myDx to the horse's x on each tick, and runs only while the script is playing. When the
 * track ends the script finishes, and a normal finish stores the leading leg in the horse so the
 * gait can continue.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.Track;
import rs.lib.view.box.TrackScript;
import rs.lib.script.Script;

import yo.lib.yogl.animals.horse.Horse;

public class HorseStartScript extends HorseScript {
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
	private int myFirstLeg = 1;

	public HorseStartScript(Horse actor) {
		super(actor);
	}
	
	@Override 
	protected void doStart() {
		// A non-zero firstLeg means the horse is already mid-gait, so there is no start stride to
		// play.
		if (getHorse().firstLeg != 0) {
			finish();
			return;
		}
		float speed = (getHorse().getDirection() == 1) ? -10 : 10;
		speed *= getHorse().vectorScale;
		String trackName = "";
		if (getHorse().headDown) {
			if (myFirstLeg == 1) {
				trackName = "start_walk_head_down_left";
			}
			else {
				 trackName = "start_walk_head_down_right";
			}
		}
		else 
		{
			if (myFirstLeg == 1) {
				trackName = "start_walk_left";
			}
			else {
				 trackName = "start_walk_right";
			}
		}
		Track track = getHorse().getTrackStack().selectTrackByName(trackName);
		myTrackScript = new TrackScript(track);
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.setPlay(isPlay());
		myTrackScript.start();
		
		myTimer = new DelayTimer(33);
		// Per-tick offset: with vectorScale 1 and direction 2 this is 10 / 33 ≈ 0.30, then divided
		// by Logger.minScale.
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
		}
		// Only a completed start records the leading leg and calls controlPoint.
		if (isCancelled()) return;
		getHorse().firstLeg = myFirstLeg;
		getHorse().controlPoint();
	}
	


}
