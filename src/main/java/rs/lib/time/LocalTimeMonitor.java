/*
 * Tracks which entry of a list of hour-of-day states the Moment's local time is in, and dispatches
 * a LocalTimeMonitorEvent on onChange when that entry changes. update finds the current index;
 * scheduleTick then arms a DelayTimer to fire when the next state's hour begins, so a live moment
 * is rechecked at the boundaries instead of being polled. Each change of the Moment also runs
 * update and reschedules. dispose detaches both listeners and stops the timer.
 */
package rs.lib.time;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class LocalTimeMonitor {
    private Moment moment;
    private DelayTimer timer;
    private List<LocalTimeMonitorEvent> states;
    /**
     * Where the last search stopped; findStateIndex walks from here, so lookups for nearby times
     * take few steps.
     */
    private int searchIndex = 0;
    /**
     * Starts at -1 on a new monitor, so the first state found is always dispatched as a change.
     */
    private int currentIndex = -1;
    public Signal onChange;
    private String monitorName;

    private EventListener momentListener = new EventListener() {

        public void onEvent(Event event) {
            LocalTimeMonitor.this.update();
            LocalTimeMonitor.this.scheduleTick();
        }
    };


    private EventListener timerListener = new  EventListener() {
        public void onEvent(Event event) {
            LocalTimeMonitor.this.update();
        }
    };

    public LocalTimeMonitor() {
        this(null);
    }

    public LocalTimeMonitor(Moment moment) {
        if (moment != null) {
            this.moment = moment;
            moment.onChange.addListener(momentListener);
        }

        // The 1000 ms is only an initial value; scheduleTick sets the real delay before each
        // start.
        timer = new DelayTimer(1000);
        timer.onTick.addListener(timerListener);

        states = new ArrayList<LocalTimeMonitorEvent>();
        // With no states yet this just stops the timer.
        scheduleTick();
        onChange = new Signal();
    }

    public void dispose() {
        timer.stop();
        timer.onTick.removeListener(timerListener);
        if (moment != null) {
            moment.onChange.removeListener(momentListener);
        }

    }

    private void update() {
        // Without a moment or states currentIndex is left unchanged and nothing is dispatched.
        if (moment==null) return;
        if (states.size() == 0) return;

        // The next tick is re-armed after the search, using the new currentIndex.
        int nextIndex = findStateIndex();
        boolean changed = currentIndex != nextIndex;
        currentIndex = nextIndex;
        // Only a live moment moves by itself and needs re-arming.
        if (moment.isLive()) scheduleTick();
        if (!changed) return;

        LocalTimeMonitorEvent state = states.get(currentIndex);

        // A new event is dispatched, so listeners never receive the stored list entry itself.
        LocalTimeMonitorEvent event = new LocalTimeMonitorEvent(state.realHour, state.state);
        onChange.dispatch(event);
    }

    /**
     * find the last time entry that is not after the current hour. so if
     * states is (6, 12, 18) and the current time is 12:30 then the index of 12 will be returned.
     * if the current hour is before the first entry, the last entry is returned.
     * @return index of the time entry found
     */
    private int findStateIndex() {
        // Steps up from searchIndex while the following entry is not after the hour, or down while
        // the current entry is after it. For example, with (6, 12, 18), searchIndex 0 and hour
        // 19.5, it steps to 1, then 2, and stops because 2 is the last index. The counter j caps
        // the total steps at 1000; if that cap is hit, it logs and returns 0.
        float tims = moment.getLocalRealHour();
        int len = states.size();
        int j = 1000;
        do {
            if (tims >= states.get(searchIndex).realHour) {
                do {
                    if (searchIndex == len-1) return searchIndex;
                    searchIndex++;
                    if (tims < states.get(searchIndex).realHour) {
                        searchIndex--;
                        return searchIndex;
                    }

                    j--;
                    if (j == 0) {
                        Logger.logSevere("Infinite loop in LocalTimeMonitor");
                        return 0;
                    }

                } while (true);

            } else {
                // An hour before the first entry still belongs to the last state, which began the
                // previous evening; for example, hour 3 with (6, 12, 18) gives 18.
                if (searchIndex == 0) return len-1;
                searchIndex--;
            }

            j--;
            if (j == 0) {
                Logger.logSevere("Infinite loop in LocalTimeMonitor");
                return 0;
            }
        } while (true);


    }

    public void setStates(List<LocalTimeMonitorEvent> states) {
        // Sorts the caller's list in place and keeps that same list, so later edits to it affect
        // the monitor.
        sortStates(states);
        this.states = states;
        // The old search position may lie beyond the end of the new list.
        searchIndex = 0;
        // Without a moment the states are stored only.
        if (moment==null) return;
        update();
    }

    public static void sortStates(List<LocalTimeMonitorEvent> states) {
        Collections.sort(states, new Comparator<LocalTimeMonitorEvent>() {

            @Override
            public int compare(LocalTimeMonitorEvent o1, LocalTimeMonitorEvent o2) {
                        // Ascending by hour, which the step-up and step-down search depends on.
                        int comp = Float.compare(o1.realHour, o2.realHour);
                        return comp;
                    }
        });
    }

    public void setMoment(Moment moment) {
        if (moment==null) {
            Logger.logSevere("LocalTimeMonitor.setMoment(), moment is undefined");
            return;
        }

        // Same instance: its listener is already attached.
        if (moment == this.moment) return;

        if (this.moment != null) {
            this.moment.onChange.removeListener(momentListener);
        }

        this.moment = moment;
        this.moment.onChange.addListener(momentListener);

        update();
        scheduleTick();
    }

    private void scheduleTick() {
        // The timer runs only with a live moment and at least one state; in every other case it is
        // stopped.
        boolean isLiveTick = moment != null && moment.isLive() && states.size() != 0;
        if (!isLiveTick) {
            timer.stop();
            return;
        }

        long delay = computeDelay();
        timer.setDelay(delay);
        timer.start();
    }

    private long computeDelay() {
        float tims = moment.getLocalRealHour();

        // the state that follows the current one
        int i = (currentIndex + 1) % states.size();
        float st = states.get(i).realHour;
        float delta = st - tims;
        if (delta < 0) {
            // A next state whose hour is earlier than now comes tomorrow; for example, at 20.0
            // with next state 6, delta is -14, then 10 hours, so the delay is 36,000,000 ms.
            delta += 24;
        }

        long delay = (long) (delta * 60 * 60 * 1000);
        if (delay < 0) {
            Logger.logSevere("LocalTimeMonitor.scheduleLiveTick, delay < 0, set to 1 second, name=" + monitorName);
            delay = 0;
        }

        return delay;
    }

    public LocalTimeMonitorEvent getCurrentState() {
        // -1 means update has not yet found a state; the index can also be past the end after
        // setStates shortens the list without running update.
        if (currentIndex == -1) return null;
        if (currentIndex > states.size()-1) return null;
        return states.get(currentIndex);
    }

    public String getCurrentStateName() {
        final LocalTimeMonitorEvent state = getCurrentState();
        if (state==null) return null;
        return state.state;
    }


}
