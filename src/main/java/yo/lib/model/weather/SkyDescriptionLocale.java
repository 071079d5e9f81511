/*
 * Translates comma-separated English sky-condition text into the current locale. Each token is
 * split into an optional intensity word, an optional descriptor word, a phenomenon, an optional
 * postfix and an optional "In Vicinity" suffix, and each part is localized through RsLocale before
 * the parts are joined again in the same order. get() keeps results per input string in a static
 * map. A listener registered on the first get() call clears that map whenever RsLocale signals a
 * locale change. The four lookup tables are built on first access and map English text to the key
 * passed to RsLocale.localize.
 */
package yo.lib.model.weather;

import java.util.HashMap;
import java.util.Map;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;

public class SkyDescriptionLocale {
	/**
	 * Registered only on the first get() call; before then nothing has been cached, so there is
	 * nothing a locale change would need to clear.
	 */
	private static EventListener onLocaleChange;
	public static String ourLastDescriptor = "In Vicinity";
	public static String ourLastDescriptorKey = "In Vicinity";
	private static Map<String, String> ourPrefix0 = null;
	private static Map<String, String> ourPrefix = null;
	private static Map<String, String> ourPostfix = null;
	private static Map<String, String> ourPhenom = null;
	/**
	 * Maps each raw description to its translated text; emptied on every locale change so that
	 * translations from the old locale are not returned.
	 */
	private static HashMap<String, String> ourTextToLocalMap = new HashMap<String, String>();
	
	public static String get(String skyDescription) {
		if (onLocaleChange == null) {
			onLocaleChange = new EventListener() {
				@Override
				public void onEvent(Event event) {
					ourTextToLocalMap.clear();
				}
			};
			RsLocale.observer.addListener(onLocaleChange);
		}
		
		// A null description misses the cache every time, because getImpl returns null for it and
		// that null is what gets stored.
		String result = ourTextToLocalMap.get(skyDescription);
		if (result == null) {
			result = getImpl(skyDescription);
			ourTextToLocalMap.put(skyDescription, result);
		}
		return result;
	}
	
	private static String getImpl(String skyDescription) {
		if (skyDescription == null) return skyDescription;
		// Each comma-separated token is translated on its own and the results are rejoined with ",
		// ", so "Fog, Light Rain" gives the localized "Fog", then ", ", then the localized "Light
		// Rain". No separator is added while the accumulated result is still empty.
		String[] tokens = skyDescription.split(",");
		String result = "";
		for (int i = 0; i < tokens.length; i++) {
			String t = getLocalToken(tokens[i]);
			if (!"".equals(result)) result += ", ";
			result += t;
		}
		return result;
	}
	
	// Token layout: [prefix0] [prefix] phenom [postfix] [last descriptor]
	private static String getLocalToken(String skyDescription) {
		String result = "";
		String middle = skyDescription.trim();
		String prefix0 = null;
		Map<String, String> prefix0Map = getPrefix0Map();
		// A key matches whenever the text starts with it, with no word-boundary check. The first
		// match in HashMap iteration order wins, and the key is removed along with the whitespace
		// after it. If localize returns null, the English key is kept.
		for (String key : prefix0Map.keySet()) {
			if (middle.indexOf(key) != 0) continue;
			prefix0 = RsLocale.localize(prefix0Map.get(key));
			if (prefix0 == null) prefix0 = key;
			middle = middle.substring(key.length()).trim();
			break;
		}
		
		String prefix = null;
		Map<String, String> prefixMap = getPrefixMap();
		for (String key : prefixMap.keySet()) {
			if (middle.indexOf(key) != 0) continue;
			prefix = RsLocale.localize(prefixMap.get(key));
			if (prefix == null) prefix = key;
			middle = middle.substring(key.length()).trim();
			break;
		}
	
		String postfix = null;
		String lastDescriptor = null;
		// For example, middle "Fog In Vicinity" has length 15 and the descriptor has length 11,
		// and lastIndexOf gives 4 = 15 - 11, so the suffix is split off and middle becomes "Fog".
		// The index != -1 test rejects a text one character shorter than the descriptor, where the
		// length difference is also -1.
		int index = middle.lastIndexOf(ourLastDescriptor);
		if ((float)index == middle.length() - ourLastDescriptor.length() && index != -1) {
			lastDescriptor = RsLocale.localize(ourLastDescriptorKey);
			middle = middle.substring(0, index).trim();
		}
		
		// "Snow Showers" is a phenomenon key in its own right, so its trailing "Showers" is left
		// in place.
		if (!"Snow Showers".equals(middle)) {
			for (String key : getPostfixMap().keySet()) {
				index = middle.lastIndexOf(key);
				// The key must end the text and must not start it, so a token that is just
				// "Showers" or "Drizzle" stays whole as the phenomenon. For example, "Rain
				// Showers" gives index 5 = 12 - 7, which leaves "Rain" with the localized "Shower"
				// postfix.
				if ((float)index != middle.length() - key.length() || index == -1 || index == 0) continue;
				postfix = RsLocale.localize(getPostfixMap().get(key));
				middle = middle.substring(0, index).trim();
				break;
			}
		}
		
		// The phenomenon must equal a table key exactly. An unknown one is logged and shown in
		// English, and so is a known one whose localization is null.
		String phenom = getPhenomMap().get(middle);
		String phenomLocal = null;
		if (phenom != null) {
			phenomLocal = RsLocale.localize(phenom);
			if (phenomLocal != null) {
				middle = phenomLocal;
			}
		}
		else {
			Logger.logSevere("LocalSkyDescription. Unexpected phenom: \"\", token: \"" + middle + "\", key=" + phenom);
		}
		
		// The parts that were found are joined with single spaces in layout order.
		if (prefix0 != null) {
			result += prefix0 + " ";
		}
		if (prefix != null) {
			result += prefix + " ";
		}
		result += middle;
		if (postfix != null) {
			result += " " + postfix;
		}
		if (lastDescriptor != null) {
			result += " " + lastDescriptor;
		}
		return result;
	}
	
	/**
	 * Intensity words are tested first in getLocalToken. Like the other tables, this one is built
	 * once and then shared.
	 */
	public static Map<String, String> getPrefix0Map() {
		if (ourPrefix0 == null) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Light", "Light");
			result.put("Heavy", "Heavy");
			ourPrefix0 = result;
		}
		
		return ourPrefix0;
	}
	
	/**
	 * Descriptor words are tested after the intensity word. "Low Drifting" is a two-word key and
	 * must lead the remaining text.
	 */
	public static Map<String, String> getPrefixMap() {
		if (ourPrefix == null) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Shallow", "Shallow");
			result.put("Partial", "Partial");
			result.put("Patches", "Patches");
			result.put("Freezing", "Freezing");
			result.put("Blowing", "Blowing");
			result.put("Low Drifting", "Low Drifting");
			ourPrefix = result;
		}
		
		return ourPrefix;
	}
	
	/**
	 * The values are localization keys, so "Showers" is localized through the singular key
	 * "Shower".
	 */
	public static Map<String, String> getPostfixMap() {
		if (ourPostfix == null) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Showers", "Shower");
			result.put("Drizzle", "Drizzle");
			ourPostfix = result;
		}
		
		return ourPostfix;
	}
	
	/**
	 * Several texts share one key: "Overcast" is shown as "Cloudy", and both "Thunderstorm Rain"
	 * and "Thunderstorms and Rain" are shown as "Rain And Thunder".
	 */
	public static Map<String, String> getPhenomMap() {
		if (ourPhenom == null) {
			HashMap<String, String> result = new HashMap<String, String>();
			result.put("Clear", "Clear");
			result.put("Fair", "Fair");
			result.put("Cloudy", "Cloudy");
			result.put("Overcast", "Cloudy");
			result.put("Rain", "Rain");
			result.put("Sleet", "Sleet");
			result.put("Snow", "Snow");
			result.put("Showers", "Shower");
			result.put("Hail", "Hail");
			result.put("Thunderstorm", "Thunderstorm");
			result.put("Fog", "Fog");
			result.put("Mist", "Mist");
			result.put("Smoke", "Smoke");
			result.put("Sand", "Sand");
			result.put("Haze", "Haze");
			result.put("Spray", "Spray");
			result.put("Drizzle", "Drizzle");
			result.put("Snow And Thunder", "Snow And Thunder");
			result.put("Thunderstorm Rain", "Rain And Thunder");
			result.put("Thunderstorms and Rain", "Rain And Thunder");
			result.put("Sleet Showers", "Sleet Showers");
			result.put("Snow Showers", "Snow Showers");
			result.put("Partly Cloudy", "Partly Cloudy");
			result.put("Mostly Cloudy", "Mostly Cloudy");
			result.put("Showers With Thunder", "Shower With Thunder");
			result.put("Rain And Thunder", "Rain And Thunder");
			result.put("Snow Grains", "Snow Grains");
			result.put("Ice Crystals", "Ice Crystals");
			result.put("Ice Pellets", "Ice Pellets");
			result.put("Small Hail", "Small Hail");
			result.put("Unknown Precipitation", "Unknown Precipitation");
			result.put("Volkanic Ash", "Volkanic Ash");
			result.put("Widespread Dust Haze", "Widespread Dust Haze");
			result.put("Well Developed Dust / Sand Whirls", "Sand Whirls");
			result.put("Scattered Clouds", "Scattered Clouds");
			ourPhenom = result;
		}
		
		return ourPhenom;
	}
}
