/*
 * Checks CompositeTask. Children added as SUCCESSIVE run one after another off the test thread,
 * and the finish callback comes on the test thread. A child removed before start never starts. A
 * child's error ends the composite with that error before later children start.
 */
package rs.lib.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.LoadError;
import rs.lib.RsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class TaskTest {
	/**
	 * The test thread, captured when the test instance is built.
	 */
	private final Thread main = Thread.currentThread();
	/**
	 * Written from worker threads, so adds are synchronized on it.
	 */
	private final List<String> log = new ArrayList<String>();

	@Before
	public void setUp() {
		RsTestSupport.initApp();
	}

	/**
	 * Builds a task that asserts it is off the test thread, logs its name and sets the name as its
	 * result.
	 */
	private Task<String> step(final String name) {
		Task<String> t = new Task<String>() {
			protected void doRun() {
				assertNotSame(main, Thread.currentThread());
				synchronized (log) { log.add(name); }
				setResult(name);
			}
		};
		t.setName(name);
		return t;
	}

	@Test
	public void sequenceRunsChildrenInOrderAndFinishesOnItsThread() throws Exception {
		CompositeTask sequence = new CompositeTask();
		sequence.add(step("a"), false, CompositeTask.SUCCESSIVE);
		sequence.add(step("b"), false, CompositeTask.SUCCESSIVE);
		final Thread[] finishThread = new Thread[1];
		// Records which thread the finish callback runs on.
		sequence.onFinishCallback = new BaseTask.FinishListener() {
			public void onFinish(TaskEvent event) {
				finishThread[0] = Thread.currentThread();
			}
		};
		sequence.start();
		RsTestSupport.waitFor(sequence::isFinished);

		assertTrue(sequence.isSuccess());
		// b ran after a.
		assertEquals("[a, b]", log.toString());
		assertSame(main, finishThread[0]);
	}

	@Test
	public void removedQueuedChildIsNotStarted() throws Exception {
		CompositeTask sequence = new CompositeTask();
		sequence.add(step("a"), false, CompositeTask.SUCCESSIVE);
		final Task<String> b = step("b");
		sequence.add(b, false, CompositeTask.SUCCESSIVE);
		// Removed while still queued, before the composite starts.
		sequence.remove(b);
		sequence.start();
		RsTestSupport.waitFor(sequence::isFinished);

		assertTrue(sequence.isSuccess());
		assertEquals("[a]", log.toString());
		assertFalse(b.isStarted());
	}

	@Test
	public void childErrorFinishesCompositeWithThatError() throws Exception {
		CompositeTask composite = new CompositeTask();
		composite.add(new CallbackTask(new CallbackTask.Callback2() {
			public void invoke(CallbackTask task) {
				// The callback ends its task at once with a "noConnection" error.
				task.errorFinish(new LoadError("noConnection", "No connection"));
			}
		}));
		final Task<String> never = step("never");
		// Queued after the failing child.
		composite.add(never, false, CompositeTask.SUCCESSIVE);
		final boolean[] finished = new boolean[1];
		// The finish signal fires even when the composite fails.
		composite.onFinishSignal.add(e -> finished[0] = true);
		composite.start();
		RsTestSupport.waitFor(composite::isFinished);

		assertTrue(finished[0]);
		assertFalse(composite.isSuccess());
		// The composite carries the child's error id.
		assertEquals("noConnection", composite.getError().getId());
		assertFalse(never.isStarted());
	}
}
