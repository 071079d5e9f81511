/*
 * Checks how UnitManager formats the same weather values in metric and in imperial, when it fires
 * its change event, and how it looks up other unit systems. UnitManager is one shared instance, so
 * tearDown selects metric again for later tests.
 */
package rs.lib.unit;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class UnitManagerTest {
	@After
	public void tearDown() {
		UnitManager.getInstance().selectUnitSystem("metric");
	}

	@Test
	public void weatherValuesInThePickedUnitSystem() {
		UnitManager units = UnitManager.getInstance();
		final int[] changes = {0};
		units.onChange.addListener(new EventListener() {
			@Override
			public void onEvent(Event e) {
				changes[0]++;
			}
		});
		// data: 20 °C, 10 m/s, 1013.25 hPa, 10000 m visibility, 25.4 mm of rain
		units.selectUnitSystem("metric");
		// With the postfix flag set, the unit is appended. Pressure is rounded to a whole hPa, and
		// 10000 m is shown as 10 km.
		assertEquals("20", units.formatValue("temperature", 20, false));
		assertEquals("10", units.formatValue("wind_speed", 10, false));
		assertEquals("1013 hPa", units.formatValue("pressure", 1013.25f, true));
		assertEquals("10 km", units.formatValue("distance", 10000, true));
		assertEquals("25.4 mm", units.formatValue("rain", 25.4f, true));

		units.selectUnitSystem("imperial");
		// Only the switch to imperial is counted, because selecting metric above left the count at
		// 0.
		assertEquals(1, changes[0]);
		assertEquals("imperial", units.getUnitSystem().getId());
		// 20 °C is 20 × 9/5 + 32 = 68 °F. 10 m/s is about 22.4 miles per hour, shown as 22. 10000
		// m is about 6.21 mi, and 25.4 mm is exactly 1 in.
		assertEquals("68", units.formatValue("temperature", 20, false));
		assertEquals("22", units.formatValue("wind_speed", 10, false));
		assertEquals("29.92 in", units.formatValue("pressure", 1013.25f, true));
		assertEquals("6.2 mi", units.formatValue("distance", 10000, true));
		assertEquals("1.0 in", units.formatValue("rain", 25.4f, true));
		assertEquals("°F", Units.getPostfix(units.getUnitSystem().getUnit("temperature")));

		// as the status bar icon does: from the data's unit into the user's
		String data = units.findUnitSystem("cwf").getUnit("temperature");
		// The value 20 in the "cwf" system's temperature unit comes out as 68 in the imperial
		// unit, the same as 20 °C.
		assertEquals(68, UnitConverter.getInstance().convert(data, units.getUnitSystem().getUnit("temperature"), 20), 0.001);
		// an unknown system is ignored
		units.selectUnitSystem("nonsense");
		assertEquals("imperial", units.getUnitSystem().getId());
		// An unknown id changes neither the selection nor the event count.
		assertEquals(1, changes[0]);
	}
}
