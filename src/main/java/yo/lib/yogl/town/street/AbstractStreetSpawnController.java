/*
 * Base for street spawners: start() hooks a DelayScript onto the stage ticker and adds a
 * stage-model listener. If doCanSpawn allows it, start then fills the street using
 * doProvideSaturateCount and begins a loop in which each finished delay spawns one unit from the
 * edge and schedules the next. Subclasses fill in the do* hooks and set myDelayRange before start,
 * since scheduleSpawn reads it.
 */
package yo.lib.yogl.town.street;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.script.DelayScript;
import rs.lib.time.Ticker;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.model.YoStageModelDelta;

public class AbstractStreetSpawnController {
	protected StreetLife myHost;
	
	protected DelayScript myDelayScript;
	
	public AbstractStreetSpawnController(StreetLife host) {
		myHost = host;
	}
	
	public void start() {
		doStart();
		
		Ticker ticker = myHost.getLandscape().getStageModel().ticker;
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.add(onDelay);
		myDelayScript.setPlay(true);
		
		myHost.getLandscape().getStageModel().onChange.add(onStageModelChange);
		
		if (doCanSpawn()) {
			saturate();
			scheduleSpawn();
		}
	}
	
	
	
	public void dispose() {
		doDispose();
		
		if (myDelayScript == null) return;
		
		myDelayScript.onFinishSignal.remove(onDelay);
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
			myDelayScript = null;			
		}

		myHost.getLandscape().getStageModel().onChange.remove(onStageModelChange);
	}
	
	protected void saturate() {
		int n = doProvideSaturateCount();
		for (int i = 0; i < n; i++) {
			spawn(false);
		}
	}
	
	public final void spawn(boolean fromEdge) {
		doSpawn(fromEdge);
	}
	
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event e) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)e).payload;
			// Only changes to the moment re-check spawning, so the limits in doCanSpawn are
			// applied again as time moves.
			if (delta.momentModelDelta != null && delta.momentModelDelta.moment) {
				validateScheduleSpawn();				
			}
			doStageModelChange(delta);
		}
	};
	
	protected Range myDelayRange = null;
	
	protected void validateScheduleSpawn() {
		boolean canSpawn = doCanSpawn();
		// Acts only on a transition: it starts scheduling when spawning becomes allowed and
		// cancels the pending delay when spawning stops being allowed.
		if (canSpawn != myDelayScript.isRunning()) {
			if (canSpawn) {
				scheduleSpawn();
			}
			else {
				myDelayScript.cancel();
			}
		}
	}

	private final EventListener onDelay = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// Ignores a finish from a cancelled delay; otherwise it spawns one unit at the street
			// edge and restarts the wait, which keeps the loop going.
			if (myDelayScript.isCancelled()) return;
			
			spawn(true);
			scheduleSpawn();
		}
	};
	
	protected void scheduleSpawn() {
		if (myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		
		// Each wait is drawn afresh from myDelayRange, for example 5000–120000 ms for bikes.
		long delay = RandomUtil.randomLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}
	
	protected boolean doCanSpawn() {
		return true;
	}
	
	protected void doSpawn(boolean fromEdge) {
	}
	
	protected int doProvideSaturateCount() {
		return 0;
	}
	
	protected void doStageModelChange(YoStageModelDelta delta) {
		
	}
	
	protected void doDispose() {
		
	}
	
	protected void doStart() {
		
	}

}
