/*
 * Walks the horse toward a target x or for a number of steps. doStart builds a DelayTimer from the
 * step script's fps and decides whether a turn and a start stride must first run as a sub-script.
 * startTrack then runs the owned HorseStepScript and computes the per-tick offset. Each tick moves
 * the horse by myDx, and after each step checkTargetX finishes the walk once the target is passed.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.Track;

import yo.lib.yogl.animals.horse.Horse;

/**
 * Script to move horse to the desired location
 *
 */
public class HorseWalkScript extends HorseScript {
	

	private EventListener tick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Horse horse = getHorse();
			if (horse.isDisposed()) {
				Logger.failWith("disposed, horse.script=" + horse.getScript() + ", myTimer="+ myTimer);
				return;
			}
			Track track = myTrackScript.getTrack();
			// The animation rate follows speedFactor on every tick, so changes to it take effect
			// mid-walk.
			track.setFps((int)(speedFactor * 30));
			
			int frame = track.getAnimation().getFrameIndex();
			
			// the grazing foal stands still on these frames
			if (horse.getRole() == 1 && horse.headDown) {
				if (
						frame < 15 || (frame >= 40 && frame <= 62) ||
						(frame >= 90)
						) {
					return;
				}
			}
			
			horse.setX(horse.getX() + myDx);
		}
	};
	private DelayTimer myTimer;
	private ScriptFinishListener onTrackScriptFinish = new ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			if (!myIsRunning) return;

			finish();
		}
	};
	private Script.ScriptFinishListener onSubScriptFinish = new Script.ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			startTrack();
		}

	};
	private Script.ScriptFinishListener handleStep = new Script.ScriptFinishListener() {

		@Override
		public void onEvent(Script script) {
			checkTargetX();
		}
	};
	public int direction = 0; // 0 - same as last, 1 - left, 2 - right
	public float speedFactor = 1;
	private float myDx = 1;
	private float myTargetX = Float.NaN;
	private HorseStepScript myTrackScript = new HorseStepScript(getHorse());
	
	public HorseWalkScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		Horse horse = getHorse();
		if (horse.isDisposed()) {
			Logger.failWith("disposed, horse.script=" + horse.getScript() + ", myTimer=" + myTimer);
			return;
		}
		
		
		// With speedFactor 1 and 30 fps the delay is 1000 / 30, truncated to 33 ms.
		myTimer = new DelayTimer((long)(1000/(speedFactor*myTrackScript.getFps())));
		myTimer.onTick.add(tick);
		
		SequenceScript sequenceScript = new SequenceScript();
		boolean turn = false;
		// Turn when an explicit direction differs from the current one; otherwise turn when the
		// target lies behind, e.g. facing 2 (right) with a target x below the horse's x.
		if (direction != 0 && horse.getDirection() != direction) turn = true;
		else if (!Float.isNaN(myTargetX)) {
			if (horse.getDirection() == 2 && myTargetX < horse.getX()) {
				turn = true;
			}
			if (horse.getDirection() == 1 && myTargetX > horse.getX()) {
				turn = true;
			}
		}

		if (turn) {
			sequenceScript.add(new HorseTurnScript(getHorse()));
			sequenceScript.add(new HorseStartScript(getHorse()));
		}
		else if (getHorse().firstLeg == 0){
			sequenceScript.add(new HorseStartScript(horse));
		}
		if (sequenceScript.queueSize() != 0) {
			runSubScript(sequenceScript, onSubScriptFinish);
		}
		else startTrack();
	}
	
	private void startTrack() {
		Horse horse = getHorse();
		float speed = 22;
		if (horse.getRole() == 1) speed = 15;
		if (horse.headDown) {
			
			speed = 4f;
		}
		
		// Direction 1 is left, so the speed is negated; e.g. role 0 walking right with a 33 ms
		// delay gives 22 × vectorScale / 33 ≈ 0.67 per tick at scale 1, before Logger.minScale.
		speed = (horse.getDirection() == 1) ? -speed : speed;

		speed *= horse.vectorScale;
		myTrackScript.onFinishCallback = onTrackScriptFinish;
		myTrackScript.onStep = handleStep;
		myTrackScript.setPlay(isPlay());

		myTrackScript.start();
		
		myDx = speed / myTimer.getDelay()/Logger.minScale;
		validateTimer();
	}
	
	private void checkTargetX() {
		if (Float.isNaN(myTargetX)) return;
		Horse horse = getHorse();
		// The target is checked for being passed, not for equality, because x moves in fractional
		// amounts and is only checked after each step.
		if (horse.getDirection() == 1) {
			if (horse.getX() < myTargetX) finish();
		}
		else {
			if (horse.getX() > myTargetX) finish();
		}
	}
	

	@Override
	protected void doPlay(boolean value) {
		// While the turn or start sub-script runs, the step script has not started, so the timer
		// is left alone.
		if (!myTrackScript.isRunning()) return;
		myTrackScript.setPlay(value);
		validateTimer();
	}
	
	private void validateTimer() {
		myTimer.setRunning(myIsPlay);
	}

	@Override
	protected void doFinish() {
		if (myTimer != null) {
			myTimer.onTick.remove(tick);
			myTimer.stop();
			myTimer = null;
		}
		if (myTrackScript.isRunning()) {
			myTrackScript.cancel();
		}
	}
	
	public void setStepCount(int count) {
		myTrackScript.setStepCount(count);
	}
	
	public void setTargetX(float value) {
		myTargetX = value;
	}
	
	public void setTargetScreenX(float x) {
		setTargetX(x/myActor.getZScale());
	}


}
