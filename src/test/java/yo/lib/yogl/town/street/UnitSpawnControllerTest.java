/*
 * Checks that a spawn delay already counting down is not restarted when schedule is called again:
 * three 40 ms ticks against a 100 ms fixed delay must give exactly one spawn.
 */
package yo.lib.yogl.town.street;

import static org.junit.Assert.assertEquals;

import android.os.Handler;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.app.HandlerThreadController;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;

@RunWith(RobolectricTestRunner.class)
public class UnitSpawnControllerTest {

	/**
	 * The street reschedules on every moment change; a pending delay runs on and a unit spawns.
	 */
	@Test
	public void spawnsWhileScheduleIsCalledAgainDuringTheDelay() {
		// Constructed over a handler on the main looper and not kept; the ticker and the
		// controller are created after it.
		new HandlerThreadController(new Handler(Looper.getMainLooper()));
		Ticker ticker = new Ticker();
		UnitSpawnController controller = new UnitSpawnController(ticker);
		final int[] spawns = {0};
		controller.onSpawn.add(new EventListener() {
			@Override
			public void onEvent(Event e) {
				spawns[0]++;
			}
		});
		controller.fixedDelay = 100;
		controller.setExpectedUnitCount(1);
		// Each pass advances the ticker by 40 ms and then reschedules. After three passes 120 ms
		// have elapsed, which crosses the 100 ms delay once, so one spawn is expected; a delay
		// that restarted on every schedule call would only ever reach 40 ms and spawn nothing.
		for (int i = 0; i < 3; i++) {
			ticker.delta = 40;
			ticker.eventDispatcher.dispatch(null);
			controller.schedule();
		}
		assertEquals(1, spawns[0]);
	}
}
