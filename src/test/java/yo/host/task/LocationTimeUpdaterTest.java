/*
 * Drives LocationTimeUpdater with Robolectric's virtual main-looper clock. It sets a non-home
 * location with a moment one hour in the past, in a time zone 5 hours off home. It then advances
 * time in steps and checks when the moment goes live, when counter 7 is cleared and when the
 * location returns home with the home time zone.
 */
package yo.host.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.time.Duration;

import localserver.LocalServer;
import rs.lib.time.Moment;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfoCollection;
import yo.widget.WidgetTestSupport;

public class LocationTimeUpdaterTest extends WidgetTestSupport {
    /**
     * A widget/wallpaper sets another location at a past time: 1 min after the last set the time
     * goes live again (selected forecast days cleared), 2 min after it the location goes home.
     * A new set (interaction) restarts both countdowns.
     */
    @Test
    public void returnsToLiveTimeAfterOneMinuteAndHomeAfterTwo() throws Exception {
        loadWithHome();
        LocationTimeUpdater updater = host.getLocationTimeUpdater();
        float homeZone = LocationInfoCollection.geti().get(host.getModel().getLocationManager().resolveHomeId()).getTimeZone();
        String other = LocalServer.getPlaces().get(1).id;
        Moment past = new Moment();
        past.setTimeZone(homeZone + 5);
        past.setGmt(System.currentTimeMillis() - 3600000);
        // Counter 7 is set to 3 so that its reset to 0 shows when the moment goes live.
        updater.setCounter(7, 3);

        updater.setLocation(other, past);
        idle(50);
        // The second set comes 50 s after the first and restarts both countdowns from here.
        updater.setLocation(other, past);
        idle(55);
        // 55 s after the restart the moment is still in the past.
        assertFalse(updater.getMoment().isLive());
        idle(10);
        // 65 s after the restart the one-minute limit has passed, so the moment is live.
        assertTrue(updater.getMoment().isLive());
        assertEquals(0, updater.getCounter(7));
        idle(10);
        // 75 s after the restart the location is still the other one.
        assertEquals(other, updater.getLocationId());
        idle(50);
        // 125 s after the restart the two-minute limit has passed, so the location is home again.
        assertEquals(Location.ID_HOME, updater.getLocationId());
        assertEquals(homeZone, updater.getMoment().getTimeZone(), 0f);
    }

    /**
     * idleFor moves the looper's virtual clock, so delayed posts run without real waiting.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }
}
