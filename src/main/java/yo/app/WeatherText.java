/*
 * Builds a readable summary of the active unit system, and looks up Android system string
 * resources by name with a fallback.
 */
package yo.app;

import android.content.res.Resources;

import rs.lib.locale.RsLocale;
import rs.lib.unit.UnitAspects;
import rs.lib.unit.UnitManager;
import rs.lib.unit.UnitSystem;
import rs.lib.unit.Units;
import rs.lib.util.CoreUtil;

public class WeatherText {
	public static String describeWeather() {
		// Each unit aspect id except pressureLevel adds its localized unit name, with ", " placed
		// before every aspect except the one at index 0.
		String parameterNames[] = UnitAspects.ids;
		String text = "";
		UnitSystem reading = UnitManager.getInstance().getUnitSystem();
		for (int j = 0, count = parameterNames.length; j < count; j++) {
			String parameterName = parameterNames[j];
			if (CoreUtil.equalsNullSafe(parameterName, "pressureLevel")) continue;
			String value = reading.getUnit(parameterName);
			if (j != 0) text += ", ";
			text += RsLocale.localize(Units.getUnitName(value));
		}
		// A non-custom system is shown as its localized name followed by the unit list in
		// parentheses; a custom system returns the bare list.
		if (!CoreUtil.equalsNullSafe(reading.getId(), "custom")) {
			text = RsLocale.localize(reading.getName()) + " (" + text + ")";
		}
		return text;
	}
	
	public static String getResourceString(String name, String defaultValue) {
		Resources resources = Resources.getSystem();
		int resId = resources.getIdentifier(name, "string", "android");
		// getIdentifier returns 0 when no such string exists in the android package, so the
		// default is returned.
		if (resId == 0) return defaultValue;
		return resources.getString(resId);
	}
	
}
