/*
 * Batches box validation for one stage. scheduleValidation adds a box to a pending set and
 * schedules a single deferred task, which is created once and reused. When the task runs, it takes
 * the whole set and, for each box still in it, climbs to the topmost RsBox ancestor and validates
 * that tree parent first. Boxes reached during a tree walk leave the set, so a tree is validated
 * once per run even when several of its boxes were invalidated.
 */
package rs.lib.view.box;

import java.util.HashSet;

import rs.lib.Logger;
import rs.lib.app.DeferredTask;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;

public class RsBoxManager {
	private DeferredTask scheduledTask;
	private final Stage stage;
	private HashSet<RsBox> pendingBoxes;
		
	private Runnable validationRunnable = new Runnable() {
		@Override
		public void run () {
			if (!stage.getThreadController().isCurrentThread()) throw new RuntimeException("Bad thread");
				
			if (pendingBoxes == null) return;
				
			HashSet<RsBox> set = pendingBoxes;
			// The set is detached before work starts, so boxes invalidated during this pass go
			// into a fresh set and schedule another run.
			pendingBoxes = null;
				
			int startCount = set.size();
			// Each iteration removes at least one box and nothing adds to this local set, so the
			// loop ends within startCount iterations; the 200 cap and the startCount + 30 check
			// sit on top of that.
			int count = 200;
			while (!set.isEmpty()) {
				RsBox box = set.iterator().next();
				set.remove(box);
				
				RsBox topBox = findTopBox(box);
				validateBoxTree(set, topBox);
				
				count--;
				int idx = 200 - count;
				if (idx > startCount + 30) {
					Logger.failWith("RsBoxManager.validateAllControls(), too many iterations, count=" + idx
						+ ", startCount=" + startCount);
				}

				if (count == 0) {
					Logger.logSevere("RsBoxManager.validateAllBoxes(), infinite loop, after " + 200 + " attempts, terminated");
					break;
				}
			}
		}
	};
		
	public RsBoxManager (Stage stage) {
		super();
			
		this.stage = stage;
	}
		
	public void cancelScheduledValidation () {
		if (null != scheduledTask) {
			scheduledTask.dispose();
			scheduledTask = null;
		}
	}
		
	private RsBox findTopBox (RsBox box) {
		RsBox topBox = box;
			
		DisplayObjectContainer parent = box;
		while (null != parent) {
			parent = parent.parent;
				
			// Climbing stops at the first ancestor that is not an RsBox, including the null above
			// the root.
			if (!(parent instanceof RsBox)) break;
				
			topBox = (RsBox)parent;
		}
			
		return topBox;
	}
		
	private void validateBoxTree (HashSet<RsBox> set, RsBox parent) {
		set.remove(parent);

		System.currentTimeMillis();

		if (parent.isDisposed()) return;
				
		// A disposed or hidden box is skipped with its whole subtree, since a box under a hidden
		// box cannot be content visible.
		if (!parent.isContentVisible()) return;
				
		// The parent validates first, then each child box in order, so a parent's layout runs
		// before those of its child boxes.
		parent.validate();
			
		int len = parent.children.size();
		for (int i = 0; i < len; i++) {
			DisplayObject dob = parent.getChildAt(i);
			if (!(dob instanceof RsBox)) continue;
			RsBox box = (RsBox)dob;

			validateBoxTree(set, box);
		}
	}
		
	public void scheduleValidation (RsBox box) {
		// The thread check is skipped once the stage's thread controller is disposed.
		if (!stage.getThreadController().isDisposed()) {
			if (Thread.currentThread() != stage.getThreadController().getThread()) {
				throw new RuntimeException("Unexpected thread, myStage.thread=" + stage.getThreadController().getThread()
					+ ", Thread.currentThread()=" + Thread.currentThread());
			}
		}
			
		if (null == scheduledTask) {
			scheduledTask = new DeferredTask(validationRunnable, "RsBoxManager.validateAllBoxes()");
		}

		if (null == pendingBoxes) pendingBoxes = new HashSet<RsBox>();

		pendingBoxes.add(box);
		scheduledTask.schedule();
	}
}
