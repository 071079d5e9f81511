/*
 * Wraps a Runnable as a script: start runs the action at once, then finishes the script unless the
 * action cancelled it.
 */
package rs.lib.script;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

public class ActionScript extends Script {

	public Runnable action;
	private DelayTimer timer;
	private EventListener timerHandler;
	
	public ActionScript(Runnable action) {
		timerHandler = new EventListener() {
			@Override
			public void onEvent(Event event) {
				runAction();
			}
		};

		this.action = action;
	}
	
	protected void doStart() {
		if (timer == null) {
			runAction();
		} else {
			timer.cancel();
			timer.start();
		}
	}
	
	private void runAction() {
		if (this.action != null)
			this.action.run();
		// Skipping finish after a cancel avoids a second finish, because cancel already finishes a
		// running script.
		if (!myIsCancelled)
			finish();
	}

}
