/*
 * Checks sun and moon positions and the moon phase for London at chosen GMT times against known
 * sky values. SunMoonStateComputer takes a time through setTime first. It then either fills a
 * SunMoonState with computeState or returns a single position with getSunPosition. One computer
 * and one state are reused across all the checks.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunMoonStateComputerTest {
	/**
	 * Latitude then longitude in degrees; the negative longitude lies west of Greenwich.
	 */
	private static final EarthPosition LONDON = new EarthPosition(51.5074, -0.1278);

	/**
	 * The month is 1-based here and is turned into Calendar's 0-based month. clear() zeroes
	 * seconds and milliseconds, so the result is the exact minute in GMT.
	 */
	static long gmt(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
		c.clear();
		c.set(year, month - 1, day, hour, minute);
		return c.getTimeInMillis();
	}

	@Test
	public void sunAndMoonForAPlaceAndTime() {
		SunMoonStateComputer computer = new SunMoonStateComputer();
		SunMoonState state = new SunMoonState();
		// midsummer noon in London: the sun stands south, 90 - 51.5 + 23.44 = 61.9 degrees high
		computer.setTime(gmt(2024, 6, 21, 12, 0));
		computer.computeState(LONDON, state);
		assertEquals(61.9, state.sunPoint.elevation, 0.3);
		// Azimuth 180 is due south. The 2-degree tolerance covers the small gap between 12:00 GMT
		// and the moment the sun crosses south.
		assertEquals(180, state.sunPoint.azimuth, 2);
		// a few hours before midnight the sun is down
		computer.setTime(gmt(2024, 6, 21, 23, 0));
		assertTrue(computer.getSunPosition(LONDON).elevation < 0);

		// full moon of 23 April 2024 (23:49 GMT): lit all over, stands south, low in the sky
		computer.setTime(gmt(2024, 4, 23, 23, 49));
		computer.computeState(LONDON, state);
		// A phase of 1 means fully lit and 0.5 half lit, as the two checks here expect.
		assertEquals(1, state.moonPhase, 0.01);
		assertEquals(180, state.moonPoint.azimuth, 5);
		assertEquals(23, state.moonPoint.elevation, 2);
		// first quarter (15 April 2024): half lit, growing
		computer.setTime(gmt(2024, 4, 15, 19, 13));
		computer.computeState(LONDON, state);
		assertEquals(0.5, state.moonPhase, 0.03);
		assertTrue(state.angle < 0);
	}
}
