/*
 * Holds a Signal that listeners subscribe to, and two listeners that dispatch on it. One forwards
 * any event straight to the Signal. The other also stops the DelayTimer and restarts it with
 * intervalMs (1000 ms), so the tick repeats.
 */
package yo.widget.clock;

import android.content.Context;

import rs.lib.App;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class ClockTicker {
	public Signal dispatcher = new Signal();
	private long intervalMs = 1000;
	private Context context = App.getInstance().getContext();
	private DelayTimer timer;

	private EventListener dispatchListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			dispatcher.dispatch(null);
		}
	};

	private EventListener timerListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			if (timer == null) {
				return;
			}
			timer.stop();
			dispatcher.dispatch(null);
			timer.setDelay(intervalMs);
			timer.start();
		}
	};
}
