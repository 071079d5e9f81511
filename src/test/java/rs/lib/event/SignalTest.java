/*
 * Checks Signal listener rules during dispatch: once listeners, and removal or removeAll from
 * inside a listener. It also checks that EventDispatcher delivers an event sent from another
 * thread through the main thread controller on the test thread.
 */
package rs.lib.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.App;
import rs.lib.RsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class SignalTest {
	@Test
	public void onceListenersAndRemovalDuringDispatch() {
		final List<String> calls = new ArrayList<String>();
		final Signal signal = new Signal();
		final EventListener second = e -> calls.add("second");
		// Added first, so it is heard first, and dropped after one dispatch.
		signal.addOnce(e -> calls.add("once"));
		signal.add(e -> {
			calls.add("first");
			signal.remove(second);
		});
		signal.add(second);

		signal.dispatch(new Event("change"));
		// In the second dispatch only "first" remains, since once is gone and second was removed.
		signal.dispatch(new Event("change"));

		// the removed listener still hears the dispatch it was removed in, the once listener only the first
		assertEquals("[once, first, second, first]", calls.toString());
	}

	@Test
	public void removeAllDuringDispatch() {
		final List<String> calls = new ArrayList<String>();
		final Signal signal = new Signal();
		signal.add(e -> {
			calls.add("first");
			// Clears the list mid-dispatch; the dispatch under way still reaches "second", and the
			// next one reaches no one.
			signal.removeAll();
		});
		signal.add(e -> calls.add("second"));

		signal.dispatch(new Event("change"));
		signal.dispatch(new Event("change"));

		assertEquals("[first, second]", calls.toString());
	}

	@Test
	public void dispatcherQueuesTypedEventsOnTheControllerThread() throws Exception {
		RsTestSupport.initApp();
		final Thread main = Thread.currentThread();
		final List<Object> received = new ArrayList<Object>();
		EventDispatcher dispatcher = new EventDispatcher();
		dispatcher.addEventListener("data", e -> {
			// The listener runs on the test thread even though the event came from another thread.
			assertSame(main, Thread.currentThread());
			received.add(((ObjectEvent) e).payload);
		});
		// Dispatched from a new thread through the main thread controller, so delivery is queued
		// to that controller.
		new Thread(() -> dispatcher.dispatchEvent(new ObjectEvent("data", 42), App.getInstance().mainThreadController)).start();
		// No listener is registered for "other", so this adds nothing.
		dispatcher.dispatchEvent(new ObjectEvent("other", 1));

		// Waits until the queued event has arrived.
		RsTestSupport.waitFor(() -> !received.isEmpty());
		assertEquals("[42]", received.toString());
	}
}
