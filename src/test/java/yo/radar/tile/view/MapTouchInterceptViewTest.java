/*
 * Checks MapTouchInterceptView's touch slop rule by feeding events straight into
 * onInterceptTouchEvent. setUp installs a listener that claims every event and counts each onTouch
 * call, so clicks tells how many tile clicks the view reported. send builds one event at height
 * 100 per call. One test drags far in small steps and expects no click; the other trembles a
 * little and expects one.
 */
package yo.radar.tile.view;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A touch on a tile's button is reported as a tile click on release only while the finger stays within the
 * touch slop of where it went down (as the radar map's intercept view in activity_map.xml sees it).
 */
@RunWith(RobolectricTestRunner.class)
public class MapTouchInterceptViewTest {
    private MapTouchInterceptView view;
    /**
     * The platform's scaled touch slop for this context, read so the steps scale with it.
     */
    private int slop;
    /**
     * Counts onTouch calls; JUnit makes a new instance per test, so it starts at 0 in each.
     */
    private int clicks;

    @Before
    public void setUp() {
        view = new MapTouchInterceptView(RuntimeEnvironment.getApplication(), null);
        slop = ViewConfiguration.get(RuntimeEnvironment.getApplication()).getScaledTouchSlop();
        view.setMapTouchInterceptionListener(new TouchTileProvider() {
            @Override
            public boolean onInterceptTouch(MotionEvent event) {
                return true;
            }

            @Override
            public boolean onTouch(MotionEvent event) {
                clicks++;
                return false;
            }
        });
    }

    @Test
    public void aSlowDragToTheRightIsNoTileClick() {
        send(MotionEvent.ACTION_DOWN, 100);
        // small steps, each under the slop, that add up to five slops
        for (int x = 100; x <= 100 + 5 * slop; x += slop / 2) send(MotionEvent.ACTION_MOVE, x);
        // Released at 100 + 5 slops. E.g. with a slop of 8 the moves step by 4 from 100 to 140,
        // each under 8. Only a distance kept from the down point at 100 rules out the click.
        send(MotionEvent.ACTION_UP, 100 + 5 * slop);
        assertEquals(0, clicks);
    }

    @Test
    public void aTapThatTremblesLessThanTheSlopToTheLeftIsATileClick() {
        send(MotionEvent.ACTION_DOWN, 100);
        send(MotionEvent.ACTION_MOVE, 100 - slop / 2);
        // A second move to the same point, still slop / 2 left of the down point and so under the
        // slop, so the release counts as a click.
        send(MotionEvent.ACTION_MOVE, 100 - slop / 2);
        send(MotionEvent.ACTION_UP, 100 - slop / 2);
        assertEquals(1, clicks);
    }

    private void send(int action, float x) {
        // Down time and event time are 0 and y is fixed at 100: only the action and x vary.
        MotionEvent event = MotionEvent.obtain(0, 0, action, x, 100, 0);
        view.onInterceptTouchEvent(event);
        // Returned to the pool once the call is done; the next send obtains a new event.
        event.recycle();
    }
}
