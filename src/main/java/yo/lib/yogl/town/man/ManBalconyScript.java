/*
 * Makes a man walk out along a balcony, wait, and walk back, as a small state machine driven by
 * sub-script finish events. doStart walks him to endX. onWalkFinish then starts a random wait, and
 * onWaitFinish walks him back to startX. The second walk's finish ends the script, and doFinish
 * then reports the man as exited unless the script was cancelled.
 */
package yo.lib.yogl.town.man;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.script.Script;

import yo.lib.yogl.town.creature.ProfileWalkScript;

public class ManBalconyScript extends ManScript {
	public int startX = 0;
	public int endX = 0;
	private DelayScript myWaitScript;
	private static final int ENTERING = 1;
	private static final int WATCHING = 2;
	private static final int EXITING = 3;
	private EventListener onWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event e) {
			Script walkScript = ((Script.ScriptEvent)e).script;
			walkScript.onFinishSignal.remove(onWalkFinish);
			
			// A cancelled walk leaves myState unchanged and never reaches the wait or finish().
			if (walkScript.isCancelled()) return;

			if (myState == ENTERING) {

				myState = WATCHING;
				
				// Usually the delay falls in [1000, 11000); for example, Math.random() 0.5 gives
				// 1000 + 5000 = 6000. About one time in a hundred it is replaced by a longer delay
				// in [10000, 110000).
				long delay = (long)(1000 + Math.random() * 10 * 1000);
				
				if (Math.random() < 0.01)
					delay = (long)(10000 + Math.random() * 100 * 1000);
				
				myWaitScript = new DelayScript(delay);
				myWaitScript.onFinishSignal.add(onWaitFinish);
				runSubScript(myWaitScript);

				return;
			}
			
			if (myState == EXITING) {
				finish();
				return;
			}
		}
	};
	
	private EventListener onWaitFinish = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			Script waitScript = ((Script.ScriptEvent)ev).script;
			if (waitScript.isCancelled()) return;
			
			myState = EXITING;

			myWaitScript.onFinishSignal.remove(onWaitFinish);
			myWaitScript = null;
			
			ProfileWalkScript s = new ProfileWalkScript(myMan);
			s.setTargetX(startX);
			s.checkTargetOnTick = true;
			s.onFinishSignal.add(onWalkFinish);
			runSubScript(s);
		}
	};
	private int myState = ENTERING;
	
	public ManBalconyScript (Man man) {
		super(man);
	}
	
	@Override
	protected void doStart() {
		myMan.getBody().selectArmature("Profile");
		myMan.setDirection(1);
		
		myState = ENTERING;

		ProfileWalkScript s = new ProfileWalkScript(myMan);
		s.setTargetX(endX);
		s.checkTargetOnTick = true;
		s.onFinishSignal.add(onWalkFinish);
		runSubScript(s);
	}
	
	@Override
	protected void doFinish() {
		if (myIsCancelled) return;

		myMan.exited();
	}
	
}
