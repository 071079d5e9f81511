/*
 * Checks that Moment shifts a fixed GMT instant by its time zone, reports a change once per
 * applied edit, and reads the clock again when it goes live. TimeUtils holds the clock override
 * statically, so tearDown sets it back to 0 for the tests that follow.
 */
package rs.lib.time;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MomentTest {
	@After
	public void tearDown() {
		TimeUtils.setOverrideGmt(0);
	}

	@Test
	public void localTimeFollowsTimeZoneAndChangesAreNotifiedOnce() {
		long gmt = TimeUtils.parseDateTime("2024-03-10T22:30:00");
		assertEquals("2024-03-10T22:30:00", TimeUtils.formatDateTime(gmt));

		Moment moment = new Moment();
		final int[] changes = new int[1];
		moment.onChange.add(e -> changes[0]++);
		moment.setTimeZone(3);
		moment.setGmt(gmt);
		moment.apply();
		// The second apply has no pending edit, so the count stays at one.
		moment.apply();

		assertEquals(1, changes[0]);
		assertFalse(moment.isLive());
		// 22:30 GMT plus a zone of 3 gives 01:30 on the next day, which is why getLocalRealHour is
		// 1.5 and daysBetween is 1.
		assertEquals("2024-03-11T01:30:00", TimeUtils.formatDateTime(moment.getLocalTime()));
		assertEquals(1.5f, moment.getLocalRealHour(), 0.001f);
		assertEquals(1, TimeUtils.daysBetween(moment.getLocalTime(), gmt));

		// live again: the moment reads the clock, here fixed by the override
		TimeUtils.setOverrideGmt(TimeUtils.parseDateTime("2024-06-01T12:00:00"));
		moment.goLive();
		assertTrue(moment.isLive());
		assertEquals(2, changes[0]);
		// The overridden 12:00 GMT plus the zone of 3 gives 15:00.
		assertEquals("2024-06-01T15:00:00", TimeUtils.formatDateTime(moment.getCurrentLocalTime()));
		assertEquals("2024-06-01", TimeUtils.formatDate(TimeUtils.floorToDay(moment.getLocalNow())));
	}
}
