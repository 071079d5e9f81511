/*
 * Brings the horse to a standstill: it stops any stride and, if headDirection is set, moves the
 * head, then marks the horse idle. With delay set, a one-shot timer clears the idle flag and
 * finishes the script; otherwise nothing in this script ends the idle state.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.DelayTimer;

import yo.lib.yogl.animals.horse.Horse;

public class HorseStandIdleScript extends HorseScript {
	
	/**
	 * Milliseconds, passed straight to DelayTimer, which is the unit HorseGrazeScript converts to;
	 * -1 means no timer. A headDirection of 0 leaves the head as it is, 4 lowers it, and any other
	 * value raises it.
	 */
	public long delay = -1;
	public int headDirection = 0;
	private DelayTimer myTimer;

	public HorseStandIdleScript(Horse horse) {
		super(horse);
	}

	@Override
	protected void doStart() {
		SequenceScript script = new SequenceScript();
		Horse horse = getHorse();
		if(horse.firstLeg != 0){
			script.add(new HorseStopScript(horse));
		}

		if(headDirection != 0){
			if(horse.headDown != (headDirection == 4)){
				HorseHeadScript headScript = new HorseHeadScript(horse);
				headScript.direction = headDirection;
				script.add(headScript);
			}
		}
		
		if(script.queueSize() != 0) {
			runSubScript(script, onSubScriptFinish);
		}
		else startIdle();
	}
	
	private ScriptFinishListener onSubScriptFinish = new ScriptFinishListener() {
		@Override
		public void onEvent(Script script) {
			startIdle();
		}
	};
	
	private void startIdle(){
        getHorse().setIdle(true);
		if(delay != -1){
			myTimer = new DelayTimer(delay, 1);
			myTimer.onTick.add(tickIdle);
			validateTimer();
		}
	}
	
	@Override 
	protected void doPlay(boolean play){
		validateTimer();
	}
	
	private void validateTimer(){
		if(myTimer == null) return;
		myTimer.setRunning(myIsPlay);
	}
	
	@Override
	protected void doFinish(){
		if(myTimer != null){
			myTimer.stop();
			myTimer.onTick.remove(tickIdle);
			myTimer = null;
		}
	}
	
	private EventListener tickIdle = new EventListener(){ public void onEvent(Event event){
        Horse horse = getHorse();
        horse.setIdle(false);
        finish();
	}};
		
}
