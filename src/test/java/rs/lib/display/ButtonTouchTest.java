/*
 * Drives a Button2 on a test stage with synthetic touches: a press and release over it gives one
 * click, and a release away from it gives none. Also checks that fading to zero alpha hides it
 * from drawing and hit testing, and that a repeated fade-in leaves it shown.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.button.Button2;

@RunWith(RobolectricTestRunner.class)
public class ButtonTouchTest {

    @Test
    public void buttonIsPressedByTouchAndClicksOnlyWhenReleasedOverIt() {
        SceneRenderer renderer = SceneTestSupport.startRenderer(400, 400);
        Stage stage = renderer.stage;
        Button2 button = new Button2();
        button.setBounds(50, 50, 100, 50);
        stage.addChild(button);
        // One frame runs before any touch, so the button is laid out on the stage when it is
        // hit-tested.
        SceneTestSupport.frame(renderer);
        // A one-element array lets the anonymous listener change the count.
        final int[] clicks = {0};
        button.onClick.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                clicks[0]++;
            }
        });

        // (60, 60) lies inside the bounds, which span x 50 to 150 and y 50 to 100.
        SceneTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 60, 60);
        assertEquals(Button2.stateDown, button.getState());
        SceneTestSupport.touch(stage, MotionEvent.ACTION_UP, 60, 60);
        assertEquals(Button2.stateUp, button.getState());
        assertEquals(1, clicks[0]);

        // dragged off before release: back up, no click
        SceneTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 140, 90);
        // (300, 300) is outside the bounds, so the release does not count as a click.
        SceneTestSupport.touch(stage, MotionEvent.ACTION_UP, 300, 300);
        assertEquals(Button2.stateUp, button.getState());
        assertEquals(1, clicks[0]);
    }

    @Test
    public void fadedOutButtonIsHiddenAndNoLongerHit() {
        SceneRenderer renderer = SceneTestSupport.startRenderer(400, 400);
        Stage stage = renderer.stage;
        Button2 button = new Button2();
        button.setBounds(50, 50, 100, 50);
        stage.addChild(button);
        SceneTestSupport.frame(renderer);

        // A zero duration makes the fade finish within the next frame.
        button.setAlphaAnimationDuration(0);
        button.setTargetAlpha(0);
        SceneTestSupport.frame(renderer);
        assertFalse(button.isVisible());
        assertNotSame(button, stage.getTouchManager().pickAt(60, 60));

        // a fade-in asked for twice in a row keeps the button shown
        button.setAlphaAnimationDuration(500);
        button.setTargetAlpha(1);
        // The second call must not restart or undo the fade-in the first one began.
        button.setTargetAlpha(1);
        assertTrue(button.isVisible());
    }
}
