/*
 * Drives a browsing cycle with no end of its own: the horse grazes, then walks, then by chance
 * turns, walks again or grazes. Each step runs as a sub-script, and that sub-script's finish
 * listener picks the next step. At each of the horse's control points it forces a turn once the
 * horse has passed an edge while still heading outward.
 */
package yo.lib.yogl.animals.horse.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;
import rs.lib.script.SequenceScript;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.animals.horse.Horse;

public class HorseBrowseScriptAlpha extends HorseScript{
	/**
	 * NaN disables an edge; with leftEdge set, a horse with direction 1 that is past it turns, and
	 * rightEdge does the same for direction 2.
	 */
	public float leftEdge = Float.NaN;
	public float rightEdge = Float.NaN;
	
	private EventListener onControlPoint = new EventListener() {
		public void onEvent(Event evt) {
			if(needTurn()){
				turn(); return;
			}
		}
	};
	
	private Script.ScriptFinishListener onGrazeFinish = new Script.ScriptFinishListener() {
		public void onEvent(Script script) {
			// Nine walks in ten are two-legged.
			boolean doTwoLegged = !(Math.random() < 0.1f);
			go(doTwoLegged); 
		}
	};
	
	private Script.ScriptFinishListener onGoFinish = new Script.ScriptFinishListener() {
		public void onEvent(Script script) {
			Horse horse = getHorse();
			// Turn 2.5% of the time; otherwise walk again with a 5% chance, otherwise graze.
			if(Math.random() < 0.025f) turn(); 
			else 
			if(Math.random() < 0.05f) go(false); else 
			graze();
		}
	};
	
	private Script.ScriptFinishListener onTurnFinish = new Script.ScriptFinishListener() {
		public void onEvent(Script script) {
			if(Math.random() < 0.5) graze(); else go(false);
		}
	};

	public HorseBrowseScriptAlpha(Horse actor) {
		super(actor);
	}
	
	@Override
	protected void doStart() {
		graze();
		getHorse().onControlPoint.add(onControlPoint);
	}

	@Override
	protected void doFinish() {
		getHorse().onControlPoint.remove(onControlPoint);
	}

	private void graze(){
		HorseGrazeScript grazeScript = new HorseGrazeScript(getHorse());
		// The cast truncates the random seconds to a whole value; about one graze in forty draws
		// 20 to 30 seconds instead.
		grazeScript.setLifeDelaySec((long)RandomUtil.randomFloat(2, 5));
		if(Math.random() < 0.025f) grazeScript.setLifeDelaySec((long)RandomUtil.randomFloat(20, 30));
	    runSubScript(grazeScript, onGrazeFinish);
	}
	
	private void go(boolean isTwoLegged){
	    int stepCount = 0;
	    if(isTwoLegged) stepCount = RandomUtil.randomInt(1, 7); else 
	    stepCount = RandomUtil.randomInt(2, 20);
	    SequenceScript sequence = new SequenceScript();
	    Horse horse = getHorse();
	    HorseHeadScript horseHeadScript = new HorseHeadScript(horse);
	    // Two-legged walks first lower the head (direction 4) and draw a step count from 1–7; the
	    // others raise it (direction 3) and draw from 2–20.
	    horseHeadScript.direction = isTwoLegged ? 4 : 3;
	    sequence.add(horseHeadScript);
	    HorseWalkScript horseWalkScript = new HorseWalkScript(horse);
	    horseWalkScript.setStepCount(stepCount);		
	    sequence.add(horseWalkScript);
	    runSubScript(sequence, onGoFinish);
	}
	
	private boolean needTurn(){
		Horse horse = getHorse();
		if(!Float.isNaN(leftEdge) && horse.getX() < leftEdge && horse.getDirection() == 1) return true;
		if(!Float.isNaN(rightEdge) && horse.getX() > rightEdge && horse.getDirection() == 2) return true;
		return false;
	}
	
	private void turn(){
	    HorseTurnScript horseTurnScript = new HorseTurnScript(getHorse());
	    runSubScript(horseTurnScript, onTurnFinish);		
	}
	
}
