/*
 * Checks that Logger writes plain, formatted and exception lines into its buffer when
 * bufferEnabled is set, and that failWith throws when throwOnError is set.
 */
package rs.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
	/**
	 * Logger's switches and buffer are static, so they are reset after each test so that other
	 * tests do not see them.
	 */
	@After
	public void tearDown() {
		Logger.bufferEnabled = false;
		Logger.throwOnError = false;
		Logger.logBuffer.setLength(0);
	}

	@Test
	public void logsIntoTheBufferAndFailsWhenAsked() {
		RsTestSupport.initApp();
		Logger.bufferEnabled = true;
		Logger.log("plain line");
		// %d and %.1f turn 3 and 1.5f into "3" and "1.5", so the buffer must hold the formatted
		// text, not the pattern.
		Logger.log("Task", "loaded %d items in %.1f s", 3, 1.5f);
		Logger.log("failed", new IllegalStateException("boom"));

		String buffer = Logger.getLogBuffer();
		assertTrue(buffer, buffer.contains("plain line\n"));
		assertTrue(buffer, buffer.contains("loaded 3 items in 1.5 s"));
		assertTrue(buffer, buffer.contains("java.lang.IllegalStateException: boom"));

		Logger.throwOnError = true;
		try {
			// With throwOnError set, failWith must throw a RuntimeException carrying the given
			// message. Reaching fail() means it returned normally.
			Logger.failWith("broken");
			fail();
		} catch (RuntimeException e) {
			assertEquals("broken", e.getMessage());
		}
	}
}
