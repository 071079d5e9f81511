/*
 * Dispatches onTick whenever the Moment's local day changes. refresh runs on construction, on each
 * Moment change and on each timer fire. It reads the local time, re-arms the timer for just after
 * the next local midnight if the moment is live, and dispatches only when the day count differs
 * from lastTick. dispose detaches both listeners and stops the timer.
 */
package rs.lib.time;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class MomentTicker {
    private Moment moment;
    private DelayTimer timer;
    /**
     * Day count of the last tick; it starts at 0, so the first refresh with a set time dispatches.
     */
    private long lastTick;

    public Signal onTick;

    private EventListener momentListener =  new EventListener() {
        public void onEvent(Event event) {
            refresh();
        }
    };

    private EventListener timerListener = new EventListener() {
        public void onEvent(Event event) {
            refresh();
        }
    };

    public MomentTicker(Moment _moment) {
        onTick = new Signal();

        moment = _moment;
        moment.onChange.addListener(momentListener);

        timer = new DelayTimer(1000);
        timer.onTick.addListener(timerListener);

        refresh();
    }

    public void dispose() {
        moment.onChange.removeListener(momentListener);
        timer.onTick.removeListener(timerListener);
        timer.stop();
    }

    private void refresh() {
        long tims = moment.getCurrentLocalTime();
        // The timer is re-armed before the same-day check, so a Moment change that stays within
        // the day still moves the next wake-up.
        scheduleNext(tims);
        long nextTick = TimeUtils.toDayCount(tims);
        if (lastTick == nextTick) return;

        lastTick = nextTick;
        onTick.dispatch(null);
    }

    private void scheduleNext(long tims) {
        timer.stop();

        // only a live moment ticks
        if (!moment.isLive()) return;

        // delay until one second past the next local midnight
        long delay = millisToNextDay(tims);

        timer.setDelay(delay);
        timer.start();
    }

    private long millisToNextDay(long tims) {
        long dayStart = TimeUtils.floorToDay(tims);
        // One second past midnight makes sure the day count has already changed when the timer
        // fires; at 23:00 the delay is 3,601,000 ms.
        long delay = (dayStart +24*60*60*1000 + 1000)- tims;
        return delay;
    }

}
