/*
 * Test helpers: initApp sets up App and, once, an English locale; waitFor runs the Robolectric
 * main looper until a condition holds or ten seconds pass.
 */
package rs.lib;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * Sets up the library's App (and the locale, as the host does) on the test's main thread and runs the main looper until a condition holds.
 */
public class RsTestSupport {
	public static void initApp() {
		App.init(RuntimeEnvironment.getApplication());
		// The locale is set only when none is set yet, so repeated initApp calls from many tests
		// keep the first one.
		if (!rs.lib.locale.RsLocale.isLocaleSet()) {
			rs.lib.locale.RsLocale.setSystemLocale("en");
			rs.lib.locale.RsLocale.setLocale("en");
		}
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			ShadowLooper.idleMainLooper();
			// Each round runs queued main-looper work and then sleeps 5 ms so that work on other
			// threads can move on. The assert fails the test after 10,000 ms.
			Thread.sleep(5);
		}
	}
}
