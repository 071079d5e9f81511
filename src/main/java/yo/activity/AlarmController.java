/*
 * handleIntent records the alarm instance id, queues the prompt onto the GL thread and starts the
 * timeout on the calling thread. The prompt's answer comes back through outcomeListener, which
 * captures the choice and posts the snooze or dismiss call to the main thread. hidePrompt, reached
 * from the timeout or from onActivityPaused, also goes through the GL queue. After stopProgram the
 * fragment is null, and every queued runnable returns without doing anything.
 */
package yo.activity;

import android.content.Intent;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;

import com.android.deskclock.alarms.AlarmStateManager;

import yo.app.alarm.AlarmPrompt;

/**
 * A ringing alarm (intent com.trigg.alarmclock.ACTION_ALARM_TRIGGERED) shows the Snooze / Dismiss prompt over
 * the landscape; the answer goes to the alarm engine. Unanswered, the prompt goes away after 10 minutes or when
 * the activity is left.
 */
public class AlarmController {
    /**
     * 10 minutes, or 600,000 ms.
     */
    private static final long TIMEOUT_MS = 10 * 60 * 1000L;
    private MainFragment fragment;
    private DelayTimer timeout;
    /**
     * -1 when the intent carries no instance id; each new alarm overwrites it.
     */
    private long instanceId = -1;
    private final EventListener timeoutListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            hidePrompt();
        }
    };
    private final EventListener outcomeListener = new EventListener() {
        @Override
        public void onEvent(Event event) {
            if (fragment == null) return;
            // The choice is read here and captured, so the main-thread task acts on the answer as
            // it stood at this moment.
            final int choice = fragment.getMainController().getView().screen.getAlarmPrompt().choice;
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    if (fragment == null) return;
                    // Any answer ends the timeout; choice 1 snoozes, 2 dismisses, and any other
                    // value does nothing further.
                    cancelTimeout();
                    if (choice == 1) AlarmStateManager.snooze(fragment.getActivity(), instanceId);
                    else if (choice == 2) AlarmStateManager.dismiss(fragment.getActivity(), instanceId);
                }
            });
        }
    };

    public AlarmController(MainFragment fragment) {
        this.fragment = fragment;
    }

    public void handleIntent(Intent intent) {
        instanceId = intent.getLongExtra(AlarmStateManager.EXTRA_INSTANCE_ID, -1);
        fragment.getMainController().glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (fragment == null) return;
                AlarmPrompt prompt = fragment.getMainController().getView().screen.getAlarmPrompt();
                // Removing the listener first keeps repeated alarms from adding it twice.
                prompt.outcome.removeListener(outcomeListener);
                prompt.outcome.addListener(outcomeListener);
                prompt.show();
            }
        });
        if (timeout == null) {
            timeout = new DelayTimer(TIMEOUT_MS, 1);
            timeout.onTick.addListener(timeoutListener);
        }
        // Each alarm restarts the full 10-minute count; the timer itself is built once and reused.
        timeout.cancel();
        timeout.start();
    }

    public void onActivityPaused() {
        // A running timeout means the prompt is still unanswered, so leaving the activity hides
        // it.
        if (timeout != null && timeout.isRunning()) hidePrompt();
    }

    public void cancelTimeout() {
        if (timeout != null) timeout.stop();
    }

    public void stopProgram() {
        cancelTimeout();
        if (timeout != null) timeout.onTick.removeListener(timeoutListener);
        timeout = null;
        fragment = null;
    }

    private void hidePrompt() {
        cancelTimeout();
        fragment.getMainController().glThreadController.queueEvent(new Runnable() {
            @Override
            public void run() {
                if (fragment == null) return;
                AlarmPrompt prompt = fragment.getMainController().getView().screen.getAlarmPrompt();
                // Only a prompt that is still on screen is reset.
                if (prompt.isShown()) prompt.reset();
            }
        });
    }
}
