/*
 * Holds the app's locale state as static fields: the chosen locale, the system locale, RTL flags
 * and per-language translation maps. The maps are filled from JSON assets by loadTranslations or
 * addTranslations. localize looks a key up in the current locale's map, then in "en", and finally
 * returns the key itself. format builds on localize and substitutes {n} placeholders. setLocale
 * and setSystemLocale must both run before localize or format, because localize throws while
 * either value is null. setLocale also updates the RTL flags and notifies listeners on observer.
 */
package rs.lib.locale;

import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.LocaleSettings;
import rs.lib.event.Event;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

public class RsLocale {

	static public Signal observer;
	/**
	 * Keyed by the exact string passed to addTranslations, and looked up with the full locale
	 * string. Keys must therefore match what setLocale receives.
	 */
	static private HashMap<String, Map<String, String>> translations;
	static public LocaleSettings settings;
	static private String systemLocale;
	static private String locale;

	static public boolean isRtl, isRtlLocale;
	
	static {
		observer = new Signal();
		locale = null;
		systemLocale = null;
		translations = new HashMap<String, Map<String, String>>();
		isRtl = false;
		isRtlLocale = false;
	}
	
	/**
	 * An empty translation counts as missing, so the key itself is returned instead of an empty
	 * string.
	 */
	static public String localize (String key) {
		
		if (locale == null) throw new IllegalStateException("ourLocale is null");
		if (systemLocale == null) throw new IllegalStateException("ourSystemLocale is null");

		String s = null;

		String result = findTranslation(key);
		
		if (!TextUtils.isEmpty(result)) s = result;
		if (s == null) s = key;
		
		return s;
	}
	
	static public String findTranslation(String key) {

		String result = null;
		Map<String, String> map = translations.get(locale);
		if (map != null) {
			result = map.get(key);
		}
		
		if (TextUtils.isEmpty(result)) {
			// and use English as a fallback
			map = translations.get("en");
			if (map != null) {
				result = map.get(key);
			}
		}
		
		return result;
	}

	/**
	 * Copies the localized template character by character, replacing each {n} with args[n]. For
	 * example, "{0} of {1}" with "3" and "5" gives "3 of 5". A non-digit after "{" cancels the
	 * placeholder, so "{a}" becomes "a}". An out-of-range index is logged as severe and emits
	 * nothing.
	 */
	static public String format(String value, String ...args) {
		String key = value;
		value = localize(value);
		int len = value.length();
		String trg = "";
		String n = "";
		boolean inSharp = false;
		for (int i = 0; i < len; i++) {
			String c = value.substring(i, i+1);
			int iCharNum = -1;
			try {
				iCharNum = Integer.parseInt(c);
			} catch (NumberFormatException e) {
				// not number
			}
			if (inSharp) {
				if (iCharNum != -1) {
					n += iCharNum;
					continue;
				} else if ("}".equals(c)) {
					int idx = -1;
					try {
						idx = Integer.parseInt(n);
					} catch (NumberFormatException e) {
						// not valid number
					}
					if (idx >= 0 && idx + 1 <= args.length) {
						trg += args[idx];
						n = "";
						inSharp = false;
						continue;
					} else {
						Logger.logSevere("Unexpected index value, index=" + idx + ", arguments.length=" + args.length + ", key=" + key);
						inSharp = false;
						continue;
					}
				}
			}
			if ("{".equals(c)) {
				inSharp = true;
			} else {
				trg += c;
				inSharp = false;
			}
		}
		return trg;
	}

	static private boolean localeSet = false; // set once setLocale() has been called

	/**
	 * The RTL flags are set before observer dispatches, so listeners see the new values. For
	 * example, "fa-IR" shortens to "fa" and turns RTL on.
	 */
	static public void setLocale (String locale) {
		Logger.logFormatted("RSLocale", "setLocale: %s", locale);
		RsLocale.locale = locale;
		localeSet = true;
		String code = toLanguageCode(locale);
		isRtlLocale = CoreUtil.equalsNullSafe(code, "ar") || CoreUtil.equalsNullSafe(code, "fa");
		isRtl = isRtlLocale;
		observer.dispatch((Event) null);
	}
	
	@WorkerThread
	static public void loadTranslations (String path, String langCode) {
		JSONObject translations = null;
		try {
			translations = JsonUtil.readAsset(path);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (translations == null) {
			Logger.logSevere("locale was not found, path=" + path);
			return;
		}
		try {
			RsLocale.addTranslations(langCode, translations);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	static public String getLocale() { return RsLocale.locale; }

	static public void setSystemLocale(String loc) {
		RsLocale.systemLocale = loc;
	}
	static public String getSystemLocale() { return RsLocale.systemLocale; }
	
	/**
	 * Strips the region only when the hyphen is at index 2. For example, "pt-BR" becomes "pt",
	 * while "fil-PH" and "chs" are returned unchanged.
	 */
	static public String toLanguageCode (String langCode) {
		if (langCode == null || langCode.equals("")) return langCode;
		int i = langCode.indexOf("-");
		if (i == 2) {
			return langCode.substring(0, 2);
		}
		return langCode;
	}
	
	/**
	 * Replaces any map already stored for langCode rather than merging into it.
	 */
	static public void addTranslations (String langCode, JSONObject obj) throws JSONException {
		Map<String, String> map = RsLocale.parseTranslations(obj);
		translations.put(langCode, map);
	}

	static private Map<String, String> parseTranslations (JSONObject obj) throws JSONException {
		Map<String, String> map = new HashMap<String, String>();
		
		Iterator<String> it = obj.keys();
		while (it.hasNext()) {
			String key = it.next();
			Object o = obj.get(key);
			if (!(o instanceof String)) continue; // skip translations in non-string format
			map.put(key, (String)o);
		}
		return map;
	}

	static public boolean isUsEnglish () {
		String lang = RsLocale.getSystemLocale();
		return "en-US".equals(lang);
	}
	
	/**
	 * Accepts both "en-UK" and "en-GB" as the system locale.
	 */
	static public boolean isUkEnglish () {
		String lang = RsLocale.getSystemLocale();
		return "en-UK".equals(lang) || "en-GB".equals(lang);
	}
	
	static public boolean isRussianOrUkrainian() {
		String s = RsLocale.toLanguageCode(RsLocale.getSystemLocale());
		if (s == null) return false;
		s = s.toLowerCase(Locale.getDefault());
		return "ru".equals(s) || "uk".equals(s);
	}

	static public boolean isFinnish () {
		String s = RsLocale.toLanguageCode(RsLocale.getSystemLocale());
		if (s == null) return false;
		s = s.toLowerCase(Locale.getDefault());
		return "fi".equals(s);
	}

	static public boolean isLocaleSet () {
		return localeSet;
	}

	/**
	 * English locales always get "Done". Elsewhere, a localized "Done" that differs from the key
	 * means a translation exists; otherwise the localized "Finish" is used.
	 */
	static public String getDoneText() {
		String lang = RsLocale.toLanguageCode(RsLocale.getLocale());
		if ("en".equals(lang)) return "Done";
		String s = RsLocale.localize("Done");
		if (!CoreUtil.equalsNullSafe(s, "Done")) return s;
		return RsLocale.localize("Finish");
	}

	/**
	 * Joins language and country with a hyphen and then maps a few codes. For example, zh_TW
	 * becomes "zh-TW" and then "cht", "in-ID" becomes "id", and a locale with no country such as
	 * "fi" stays "fi".
	 */
	public static String getLocaleCode(java.util.Locale locale) {
		String language = locale.getLanguage();
		String country = locale.getCountry();
		if (country != null && !CoreUtil.equalsNullSafe(country, "")) {
			language += "-" + country;
		}
		if ("zh-CN".equals(language)) language = "chs";
		if ("zh-HK".equals(language)) language = "cht";
		if ("zh-TW".equals(language)) language = "cht";
		if ("nb-NO".equals(language)) {
			language = "no-NO";
		}
		if ("in-ID".equals(language)) language = "id";
		return language;
	}


	/**
	 * Same as localize(key).
	 */
	static public String get(String key) {
		return localize(key);
	}
}
