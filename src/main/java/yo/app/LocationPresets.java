/*
 * Holds a lazily built, shared list of per-locale presets and applies one preset to the app's
 * locale, unit system and clock format. getPresets builds the list on its first call and returns
 * the same list afterwards. applyPresetLocale loads a translation file, switches the locale,
 * resets date names, selects units and sets the time pattern. Callers index the list by shot step,
 * and index each preset's arrays by scene index.
 */
package yo.app;

import java.util.ArrayList;

import rs.lib.locale.DateNames;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeFormat;
import rs.lib.unit.UnitManager;
import rs.lib.util.CoreUtil;

public class LocationPresets {

	/**
	 * Null until the first getPresets call; after that the same list object is returned every
	 * time.
	 */
	private static ArrayList<LocationPreset> presetCache;

	public static ArrayList<LocationPreset> getPresets() {
		if (presetCache == null) {
			presetCache = buildPresets();
		}
		return presetCache;
	}

	private static ArrayList<LocationPreset> buildPresets() {
		ArrayList<LocationPreset> list = new ArrayList<LocationPreset>();
		LocationPreset st = null;
		// An entry is added only when the current locale is right-to-left; otherwise the returned
		// list is empty.
		if (RsLocale.isRtlLocale) {
			st = new LocationPreset();
			list.add(st);
			st.locale = "ar";
			// Slots left unset stay null, and ScreenshotController then falls back to the scene's
			// own name or a default value.
			st.localizedNames[0] = "أكسفورد";
			st.localizedNames[3] = "شرم الشيخ";
			st.localizedNames[4] = "طوكيو";
			st.localizedNames[5] = "براغ";
			st.localizedNames[6] = "انسبروك";
			st.localizedNames[8] = "Dubai";
			
			st.localizedValues[8] = "1910";
		}
		return list;
	}

	public static void applyPresetLocale(LocationPreset preset) {
		// A set language overrides locale for both the translation file and the active locale; for
		// example, locale "ar" with no language loads lang/ar.js.
		String locale = (preset.language == null) ? preset.locale : preset.language;
		RsLocale.loadTranslations("lang/" + locale + ".js", locale);
		RsLocale.setLocale(locale);
		DateNames.reset();
		// A null units field falls back to the metric system.
		String unitSystem = (preset.units == null) ? "metric" : preset.units;
		UnitManager.getInstance().selectUnitSystem(unitSystem);
		
		TimeFormat timeFormat = TimeFormat.parse("H:mm:ss");
		// Only a preset whose locale (not language) is en_us gets the 12-hour pattern; every other
		// preset keeps H:mm:ss.
		if (CoreUtil.equalsNullSafe(preset.locale, "en_us")) {
			timeFormat = TimeFormat.parse("h:mm:ss");
		}
		rs.lib.App.getInstance().setTimeFormat(timeFormat);
		
	}

	public static class LocationPreset {
		/**
		 * Its length sizes both arrays below, so index i of localizedNames and of localizedValues
		 * refers to screenshot scene i.
		 */
		private static String[] cityNames = new String[]{"Oxford", "Oxford", "New York", "Bali", "Tokyo", "Prague", "Mansfield", "Innsbruck", "New York"};
		
		public String locale;
		public String language;
		public String units;
		public String[] localizedNames = new String[cityNames.length];
		public String[] localizedValues = new String[cityNames.length];
	}
}
