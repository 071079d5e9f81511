/*
 * Re-arms a DelayTimer after every tick. The listener stops the timer, dispatches tickEvent with
 * no payload, then restarts the timer with the current period of 1000.
 */
package yo.widget.clock;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class ClockTicker2 {
    public Signal tickEvent = new Signal();
    private long period = 1000;
    private DelayTimer ticker = new DelayTimer(this.period);
    private EventListener tickListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            ClockTicker2.this.ticker.stop();
            ClockTicker2.this.tickEvent.dispatch(null);
            // The period is reapplied before each start, so a changed period takes effect on the
            // next cycle.
            ClockTicker2.this.ticker.setDelay(ClockTicker2.this.period);
            ClockTicker2.this.ticker.start();
        }
    };

    public ClockTicker2() {
    }
}
