/*
 * Runs queued scripts one after another, each optionally after its own delay on a shared
 * DelayTimer. doStart pulls the first item, each child's finish signal triggers runNext, and an
 * empty queue finishes the sequence. A child that ends cancelled cancels the whole sequence, and
 * cancelling the sequence detaches and cancels the current child.
 */
package rs.lib.script;

import java.util.ArrayList;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

public class SequenceScript extends Script {

	private ArrayList<SequenceItem> queue;
	private Script current;
	private DelayTimer timer;
	private EventListener delayHandler;
	private EventListener subScriptHandler;
	
	public SequenceScript() {
		queue = new ArrayList<SequenceItem>();
		delayHandler = new EventListener() {
			public void onEvent(Event event) {
				timer.onTick.removeListener(delayHandler);
				startCurrent();
			};
		};

		subScriptHandler = new EventListener() {

			@Override
			public void onEvent(Event event) {
				// Clearing current first makes doCancel do nothing, since this child has already
				// ended.
				if (((ScriptEvent)event).script.isCancelled()) {
					if (current != null) {
						current.onFinishSignal.removeListener(subScriptHandler);
						current = null;
					}
					cancel();
					return;
				}
				if (!myIsRunning) return;
				runNext();
			}
		};
	}
	
	protected void doStart() {
		runNext();
	}
	
	protected void doFinish() {
		if (timer != null) {
			timer.stop();
			timer.onTick.removeListener(delayHandler);
			timer = null;
		}
	}
	
	protected void doCancel() {
		if (current == null) return;
		current.onFinishSignal.removeListener(subScriptHandler);
		Script temp = current;
		current = null;
		temp.cancel();
	}
	
	protected void doPlay(boolean play) {
		if (timer != null) timer.setRunning(play);
		if (current != null) current.setPlay(play);
	}
	
	public void add(Script script) {
		add(script, 0);
	}
	
	public void add(Script script, long delay) {
		SequenceItem item = new SequenceItem(script, delay);
		queue.add(item);
	}
	
	private void runNext() {
		if (queue.size() == 0) {
			finish();
			return;
		}
		// Items are consumed as they run, so queueSize reports only what is left.
		SequenceItem item = queue.remove(0);
		current = item.script;
		long delay = item.delay;
		if (delay == 0) {
			startCurrent();
		} else {
			// The timer is made on the first delayed item and dropped in doFinish; the delay
			// handler removes itself when it fires, so it runs once per item.
			if (timer == null) timer = new DelayTimer(1000, 1);
			timer.onTick.addListener(delayHandler);
			timer.setDelay(delay);
			timer.cancel();
			timer.start();
		}
	}

	private void startCurrent() {
		// The child's play state is set before start, so a paused sequence starts its child
		// paused.
		current.setPlay(isPlay());
		current.onFinishSignal.addListener(subScriptHandler);
		current.start();
	}
	
	public int queueSize() {
		return queue.size();
	}

	private static class SequenceItem {

		public Script script;
		public long delay;

		public SequenceItem(Script script, long delay) {
			this.script = script;
			this.delay = delay;
		}
	}

}
