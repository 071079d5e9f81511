/*
 * Checks that setThread makes a controller ThreadManager's current one and that dispose clears it
 * again.
 */
package rs.lib.app;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.RsTestSupport;

@RunWith(RobolectricTestRunner.class)
public class ThreadControllerBaseTest {

    @Test
    public void disposedControllerIsNoLongerCurrent() {
        RsTestSupport.initApp();
        // queueEvent is empty because only the thread registration is under test.
        ThreadControllerBase controller = new ThreadControllerBase() {
            @Override
            public void queueEvent(Runnable r) {
            }
        };
        controller.setThread(Thread.currentThread());
        assertSame(controller, ThreadManager.current());

        controller.dispose();
        assertNull(ThreadManager.current());
    }
}
