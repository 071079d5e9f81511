/*
 * Repeating timer that must be built on a thread with a current ThreadController and ticks on that
 * controller. start() posts a delayed task; if the task runs on some other thread, it is queued to
 * the controller's thread2. Each tick counts, stops at the repeat limit (0 means no limit),
 * dispatches onTick and reposts itself while still running.
 */
package rs.lib.util;

import rs.lib.Logger;
import rs.lib.app.ThreadController;
import rs.lib.app.ThreadManager;
import rs.lib.event.Signal;

public class DelayTimer {
    public String label;
    public int creationOrder = 0;
    public Signal onTick = new Signal();
    private static int ourCreationOrderCounter = 0;
    private ThreadController myThreadController = null;
    private boolean myIsRunning = false;
    private long myDelay;
    private int myRepeatLimit = 0;
    private int myTickCount;
    private long myStartTime = 0;

    public DelayTimer(long delay) {
        this(delay, 0);
    }

    public DelayTimer(long delay, int repeatLimit) {
        // A static counter gives each timer a sequence number at construction.
        creationOrder = ourCreationOrderCounter;
        ourCreationOrderCounter++;

        myThreadController = ThreadManager.current();
        if (myThreadController == null) {
            throw new RuntimeException("threadController is null, current thread=" + Thread.currentThread());
        }
        if (delay > Long.MAX_VALUE) {
            Logger.logSevere("Timer(), delay is too big, value=" + delay + ", shrinked");
            delay = Long.MAX_VALUE;
        }
        myIsRunning = false;
        myDelay = delay;
        myRepeatLimit = repeatLimit;
    }

    public void start() {
        if (myIsRunning) return;

        // The count is reset here only when a limit is set, but stop() always resets it to 0.
        if (myRepeatLimit != 0) {
            myTickCount = 0;
        }
        myIsRunning = true;
        myStartTime = System.currentTimeMillis();
        myThreadController.postDelayed(myTickTask, myDelay);

    }

    public void stop() {
        if (!myIsRunning) return;

        myIsRunning = false;
        myThreadController.removeCallbacks(myTickTask);
        myTickCount = 0;
    }

    public void cancel() {
        stop();
    }

    public void setRunning(boolean value) {
        if (myIsRunning == value) return;

        if (value) start();
        else stop();
    }

    public void setDelay(long delay) {
        if (myDelay == delay) return;

        if (delay > Long.MAX_VALUE) {
            Logger.logSevere("Timer.setDelay(), delay is too big, value=" + delay + ", shrinked");
            delay = Long.MAX_VALUE;
        }

        // A running timer restarts, so the new delay counts from now and the tick count and start
        // time reset.
        if (myIsRunning) {
            stop();
            myDelay = delay;
            start();
        } else {
            myDelay = delay;
        }

    }

    public long getDelay() {
        return myDelay;
    }

    public void setRepeatLimit(int repeatLimit) {
        myRepeatLimit = repeatLimit;
    }

    public int getTickCount() {
        return myTickCount;
    }

    public boolean isRunning() {
        return myIsRunning;
    }

    /**
     * Measured from the most recent start().
     */
    public long getElapsedTime() {
        return System.currentTimeMillis()-myStartTime;
    }

    private Runnable myTickTask = new Runnable() {
        @Override
        public void run() {
            // Ticks run only on the controller's thread2; from any other thread the task is queued
            // there.
            if (myThreadController.getThread2() == Thread.currentThread()) {
                tickOnce();
            } else {
                myThreadController.queueEvent(myTickTask);
            }
		}


        private void tickOnce() {
            // Dropping a task that arrives after stop() keeps stale queued runs from ticking.
            if (!myIsRunning) return;

            myTickCount++;
            // Stopping before the dispatch means listeners of the final tick see isRunning false
            // and a tick count of 0. Example: a limit of 3 stops on the third tick.
            if(myRepeatLimit!=0 && myTickCount >= myRepeatLimit) stop();

            onTick.dispatch(null);

            if (!myIsRunning) return;
            // Reposts only while running, so a listener that calls stop() ends the chain.
            myThreadController.postDelayed(this, myDelay);
		}
	};
}
