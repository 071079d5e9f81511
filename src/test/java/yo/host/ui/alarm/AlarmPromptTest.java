/*
 * Runs the main screen with a home, taps the landscape clock and expects the alarm list among the
 * started activities. An alarm 30 minutes ahead is then fired, the alarm service is built from the
 * intent it received, and the notification's full-screen intent is handed to the main activity so
 * that it shows the alarm prompt. The prompt's two buttons, found by walking its display tree
 * inside onGl, are pressed in turn. Snooze must reschedule at least SNOOZE_MINUTES ahead, and
 * Dismiss must remove the instance and disable the alarm.
 */
package yo.host.ui.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import com.android.deskclock.alarms.AlarmService;
import com.android.deskclock.alarms.AlarmStateManager;
import com.android.deskclock.provider.Alarm;
import com.android.deskclock.provider.AlarmInstance;

import java.util.ArrayList;
import java.util.List;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.ui.button.Button2;

import yo.activity.MainTestSupport;
import yo.app.alarm.AlarmPrompt;
import yo.lib.yogl.stage.landscape.LandscapeHostEvent;

public class AlarmPromptTest extends MainTestSupport {
    @Test
    public void theLandscapeClockOpensTheListAndARingingAlarmShowsSnoozeAndDismiss() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);

        // the landscape's clock, tapped, asks for the alarm clock
        onGl(() -> fragment.getMainController().getView().screen.yoStage.getLandscape()
                .dispatchHostEvent(new LandscapeHostEvent(LandscapeHostEvent.OPEN_ALARM_CLOCK)));
        Intent started;
        // Other activities may have been started earlier, so started intents are skipped until the
        // alarm list's intent appears or none are left.
        do {
            started = shadowOf(host).getNextStartedActivity();
        } while (started != null && !AlarmListActivity.class.getName().equals(started.getComponent().getClassName()));
        assertTrue("the alarm list opens", started != null);

        // an alarm rings: its notification brings the main screen with the alarm prompt
        Alarm alarm = AlarmTestSupport.saveAlarmIn(host, 30);
        AlarmTestSupport.fireNext(host);
        idleMain();
        Intent serviceIntent = AlarmTestSupport.startedAlarmService(host);
        // Robolectric does not run started services by itself, so the service is built by hand
        // from the intent and its start command is run; this is what posts the foreground
        // notification.
        AlarmService service = Robolectric.buildService(AlarmService.class, serviceIntent).create().startCommand(0, 1).get();
        Intent open = shadowOf(shadowOf(service).getLastForegroundNotification().fullScreenIntent).getSavedIntent();
        // The new intent is delivered between pause and resume, as the system does for an activity
        // that is already running.
        controller.pause();
        controller.newIntent(open);
        controller.resume();
        AlarmPrompt prompt = fragment.getMainController().getView().screen.getAlarmPrompt();
        waitUntil(prompt::isShown);
        List<Button2> buttons = new ArrayList<>();
        onGl(() -> collectButtons(prompt.getPrompt(), buttons));
        // Buttons come in display-tree order, which must put Snooze before Dismiss.
        assertEquals(2, buttons.size());
        assertEquals("Snooze", buttons.get(0).getLabel().getText());
        assertEquals("Dismiss", buttons.get(1).getLabel().getText());

        // Snooze: the prompt goes, the alarm rings again SNOOZE_MINUTES later
        long before = System.currentTimeMillis();
        // The click is dispatched through the button's onClick signal with a null argument, not
        // through a touch.
        onGl(() -> buttons.get(0).onClick.dispatch(null));
        waitUntil(() -> AlarmInstance.getInstances(host.getContentResolver(), null).get(0).state == AlarmInstance.STATE_SNOOZED);
        assertFalse(prompt.isShown());
        // before is read ahead of the click, so the trigger time must be at least before plus
        // SNOOZE_MINUTES times 60000 ms; if SNOOZE_MINUTES were 10, that would be 600000 ms past
        // before.
        assertTrue(AlarmTestSupport.nextScheduled(host).triggerAtTime >= before + AlarmStateManager.SNOOZE_MINUTES * 60000L);

        // it rings again; Dismiss: the one-time alarm is disabled, nothing left to ring
        AlarmTestSupport.fireNext(host);
        idleMain();
        controller.pause();
        controller.newIntent(open);
        controller.resume();
        waitUntil(prompt::isShown);
        // The buttons collected on the first showing are pressed again, so the prompt must reuse
        // the same Button2 objects when it is shown the second time.
        onGl(() -> buttons.get(1).onClick.dispatch(null));
        waitUntil(() -> AlarmInstance.getInstances(host.getContentResolver(), null).isEmpty());
        assertFalse(prompt.isShown());
        assertFalse(Alarm.getAlarm(host.getContentResolver(), alarm.id).enabled);
    }

    /**
     * Walks the tree depth first. A Button2 is taken and its children are not searched, containers
     * are searched in child order, and any other object is ignored.
     */
    private static void collectButtons(DisplayObject object, List<Button2> buttons) {
        if (object instanceof Button2) {
            buttons.add((Button2) object);
        } else if (object instanceof DisplayObjectContainer) {
            for (DisplayObject child : ((DisplayObjectContainer) object).children) collectButtons(child, buttons);
        }
    }
}
