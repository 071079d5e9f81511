/*
 * Checks RsLocale: lookups in the current language's table, {n} placeholders filled by format, and
 * fallback to English and then to the key itself. It also checks right-to-left detection for
 * Arabic.
 */
package rs.lib.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class RsLocaleTest {
	@After
	public void tearDown() {
		// The locale is static, so it is reset to English for the tests that follow.
		RsLocale.setLocale("en");
	}

	@Test
	public void translatesFormatsAndFallsBack() throws Exception {
		RsTestSupport.initApp();
		RsLocale.addTranslations("en", new JSONObject().put("Network error", "Network error").put("{0} of {1}", "{0} of {1}"));
		RsLocale.addTranslations("de", new JSONObject().put("{0} of {1}", "{0} von {1}").put("Update error", "Aktualisierungsfehler"));
		RsLocale.setLocale("de");

		assertEquals("Aktualisierungsfehler", RsLocale.localize("Update error"));
		// The German pattern is looked up first, then {0} and {1} are filled in: "3 von 5".
		assertEquals("3 von 5", RsLocale.format("{0} of {1}", "3", "5"));
		// missing in German: English, then the key itself
		assertEquals("Network error", RsLocale.get("Network error"));
		assertEquals("Unknown key", RsLocale.localize("Unknown key"));

		RsLocale.setLocale("ar-EG");
		// A region-tagged Arabic code still sets isRtl.
		assertTrue(RsLocale.isRtl);
	}
}
