/*
 * Makes the horse rise and fall under simple gravity until it reaches a ground line. After an
 * optional stop and head change, run as sub-scripts, a 33 ms timer integrates a vertical speed
 * into Y. wingsFlap gives an upward kick, and a running stride plays while the horse rises and is
 * stopped once it falls. Starting and stopping the stride are only flagged and then carried out at
 * the horse's next control point, though a flap on an idle horse starts the stride at once.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.TrackScript;

import yo.lib.yogl.animals.horse.Horse;

public class HorseFlyScript extends HorseScript {
	
	public int headDirection = 0;
	
	/**
	 * Negative speed moves the horse up, since landing is detected when Y grows past myGroundY;
	 * the start value gives an initial lift.
	 */
	private float myYSpeed = -2;
	private float myGroundY = 0;
	private long myLastTimer;
	private boolean myStopRequest = false;
	private boolean myRunRequest = false;
	private boolean myFly = false;
	private boolean myRun = false;
	private DelayTimer myTimer = new DelayTimer(33);
	private static final float GRAVITY_A = 9.8f;
	
	public HorseFlyScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		SequenceScript script = new SequenceScript();
		if(getHorse().firstLeg != 0){
			script.add(new HorseStopScript(getHorse()));
		}

		if(headDirection != 0){
			if(getHorse().headDown != (headDirection == 4)){
				HorseHeadScript headScript = new HorseHeadScript(getHorse());
				headScript.direction = headDirection;
				script.add(headScript);
			}
		}
		
		if(script.queueSize() != 0) {
			runSubScript(script, onSubScriptFinish);
		}
		else
			fly();
	}
	
	private ScriptFinishListener onSubScriptFinish = new ScriptFinishListener() {
		@Override
		public void onEvent(Script a_script) {
			fly();		
		}
	};
	
	private void fly(){
        myTimer.onTick.add(tick);
        validateTimer();
        // Resetting the clock here keeps the time spent in the preparing sub-scripts out of the
        // first tick's step.
        myLastTimer = System.currentTimeMillis();
        getHorse().onControlPoint.add(onControlPoint);
		myFly = true;
		run();
	}
	
	@Override
	protected void doFinish() {
		getHorse().onControlPoint.remove(onControlPoint);
		myTimer.onTick.remove(tick);
		myTimer.stop();
		myTimer = null;
	}
	
	@Override 
	protected void doPlay(boolean play){
		// On resume the clock restarts, so paused time is not integrated as one large step.
		if(play) myLastTimer = System.currentTimeMillis();
		validateTimer();
	}
	
	private EventListener onControlPoint = new EventListener() {
		public void onEvent(Event evt) {
			controlPoint();
		}
	};
	
	private void controlPoint(){
		if(myStopRequest){
			myStopRequest = false;
			stop();
		}
		if(myRunRequest){
			myRunRequest = false;
			run();
		}
	}

	private void validateTimer(){
		myTimer.setRunning(myIsPlay);
	}
	
	public void setGroundY(float value){
		myGroundY = value;
	}
	
	public void wingsFlap(){
		if(!myFly) return;
		myYSpeed = -5f;
		if(myRun) return;
		myRunRequest = true;
		if(myActor.isIdle()) controlPoint();
	}
	
	private void run(){
		if(myRun) return;
		SequenceScript script = new SequenceScript();
		script.add(new HorseStartScript(getHorse()));
		HorseStepScript runScript = new HorseStepScript(getHorse());
		runScript.setFps(100);
		runScript.setStepCount(-1);
		script.add(runScript);
		myRun = true;
		runSubScript(script);
	}
	
	private void stop(){
		if(!myRun) return;
		SequenceScript script = new SequenceScript();
		TrackScript stopTrackScript = getHorse().createStopTrackScript();
		stopTrackScript.onFinishCallback = onStopTrackFinish;
		script.add(stopTrackScript);
		script.add(new HorseStandIdleScript(getHorse()));
		myRun = false;
		runSubScript(script);
	}
	
	private ScriptFinishListener onStopTrackFinish = new ScriptFinishListener() {
		
		@Override
		public void onEvent(Script a_script) {
			// A cancelled stop leaves firstLeg as it was, so later scripts still add a stop step.
			if(!a_script.isComplete()) return;
			getHorse().firstLeg = 0;
		}
	};
	
	private EventListener tick = new EventListener() {
		@Override
        public void onEvent(Event evt) {
            long millis = System.currentTimeMillis();
            float seconds = (float)(millis - myLastTimer)/1000;
			myLastTimer = millis;
			// Per tick of about 0.033 s, speed grows by 9.8*0.033*0.1 ≈ 0.032; from a flap speed
			// of -5, Y changes by -5*0.033*20 ≈ -3.3.
			float speedA = GRAVITY_A*seconds;
			myYSpeed += speedA*0.1f;
			float dy = myYSpeed*seconds;
			dy *= 20;
			Horse horse = getHorse();
			horse.setY(horse.getY() + dy);
			// Downward motion while running requests a stop at the next control point.
			if(dy > 0 && myRun) {
				myStopRequest = true;
			}
			// Passing the ground snaps Y back onto it and ends the script.
			if(getHorse().getY() > myGroundY) {
				getHorse().setY(myGroundY);
				finish();
			}
        }
    };
}
