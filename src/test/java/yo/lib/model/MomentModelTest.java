/*
 * Builds a MomentModel over a Location whose id is switched between places, with the clock fixed
 * through TimeUtils.setOverrideGmt. It checks that local time, night, sun height and season follow
 * each change of place or time. Each change is followed by apply, and a time set on the moment is
 * dispatched first.
 */
package yo.lib.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.time.TimeUtils;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.moment.MomentModel;

@RunWith(RobolectricTestRunner.class)
public class MomentModelTest {

    @After
    public void tearDown() {
        // Sets the time override to 0 after every test, because the test fixes the clock.
        TimeUtils.setOverrideGmt(0);
    }

    @Test
    public void momentModelFollowsTheSelectedLocationAndTime() throws Exception {
        ModelTestSupport.start();
        LocationManager manager = new LocationManager();
        // Tokyo's info is downloaded first so that it is known when the location switches to it
        // later.
        String tokyo = ModelTestSupport.downloadInfo(manager, "1850147").getId();
        long noonInOxford = TimeUtils.parseDateTime("2024-06-21T12:00:00Z");
        TimeUtils.setOverrideGmt(noonInOxford);

        Location location = new Location(manager, "test");
        location.setId("gn:2640729");
        MomentModel model = new MomentModel(location, "test");
        model.moment.goLive();
        model.apply();
        assertEquals(12, TimeUtils.getHour(model.moment.getCurrentLocalTime()));
        assertFalse(model.isNight());
        // the sun stands about 62 degrees high at midsummer noon in Oxford
        assertEquals(61.7, model.astro.sunMoonState.sunPoint.elevation, 1.5);
        assertEquals("summer", model.day.getSeasonId());

        // selecting Tokyo moves the moment to its time zone: 21:00 there, night
        location.setId(tokyo);
        model.apply();
        assertEquals(9f, model.moment.getTimeZone(), 0);
        assertEquals(21, TimeUtils.getHour(model.moment.getCurrentLocalTime()));
        assertTrue(model.isNight());

        // and the time: 15 hours on it is noon in Tokyo
        model.moment.setGmt(noonInOxford + 15 * 3600 * 1000L);
        model.moment.dispatchChange();
        model.apply();
        assertEquals(12, TimeUtils.getHour(model.moment.getCurrentLocalTime()));
        assertFalse(model.isNight());
        assertTrue(model.astro.sunMoonState.moonPhase >= 0 && model.astro.sunMoonState.moonPhase <= 1);

        // south of the equator the seasons are the other way round: winter in July in Sydney
        location.setId(ModelTestSupport.downloadInfo(manager, "2147714").getId());
        // Set and dispatched after the location change, so one apply takes in both.
        model.moment.setGmt(TimeUtils.parseDateTime("2024-07-15T02:00:00Z"));
        model.moment.dispatchChange();
        model.apply();
        assertEquals("winter", model.day.getSeasonId());
    }
}
