/*
 * Checks SunRiseSetTime against known times. Each instance is built from an EarthPosition, a
 * moment in milliseconds, an hour offset and an event name such as "sun" or "civilianTwilight".
 * Event times are read either as milliseconds after local midnight, within three minutes, or as
 * fractional hours.
 */
package rs.lib.astro;

import static org.junit.Assert.assertEquals;
import static rs.lib.astro.SunMoonStateComputerTest.gmt;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SunRiseSetTimeTest {
	private static final long HOUR = 3600000L;

	@Test
	public void sunriseAndSunsetInLocalTimeAndPolarDays() {
		// London, 21 June 2024 in British summer time (+1): sunrise 04:43, sunset 21:21
		EarthPosition london = new EarthPosition(51.5074, -0.1278);
		SunRiseSetTime day = new SunRiseSetTime(london, gmt(2024, 6, 21, 12, 0) + HOUR, 1, "sun");
		// 04:43 is 283 minutes, or 16,980,000 ms; the delta of 180,000 ms allows three minutes.
		assertEquals((4 * 60 + 43) * 60000L, day.getSunrise(), 3 * 60000);
		assertEquals((21 * 60 + 21) * 60000L, day.getSunset(), 3 * 60000);
		// 43 minutes is 0.717 of an hour, so 4.72 within 0.05 h agrees with the millisecond value.
		assertEquals(4.72, day.getSunriseHour(), 0.05);
		// civil twilight ends when the sun is 6 degrees down: cos H = (sin -6 - sin 51.5 sin 23.44) / (cos 51.5 cos 23.44)
		// gives H = 136.7 degrees = 9 h 07 min after the solar noon of 13:02, so 22:09
		SunRiseSetTime dusk = new SunRiseSetTime(london, gmt(2024, 6, 21, 12, 0) + HOUR, 1, "civilianTwilight");
		assertEquals((22 * 60 + 9) * 60000L, dusk.getSunset(), 3 * 60000);

		// Tromso: midnight sun in June, polar night in December, no sunrise or sunset at all
		EarthPosition tromso = new EarthPosition(69.65, 18.96);
		SunRiseSetTime summer = new SunRiseSetTime(tromso, gmt(2024, 6, 21, 12, 0), 2, "sun");
		// With no sunrise or sunset, the millisecond getters give 0.
		assertEquals(0, summer.getSunrise());
		assertEquals(0, summer.getSunset());
		SunRiseSetTime winter = new SunRiseSetTime(tromso, gmt(2024, 12, 21, 12, 0), 1, "sun");
		assertEquals(0, winter.getSunrise());
		// JUnit counts NaN as equal to NaN here, so this asserts that the hour getter returns NaN
		// when there is no event.
		assertEquals(Double.NaN, winter.getSunsetHour(), 0);
	}
}
