package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.json.JSONObject;
import org.junit.Test;

import java.time.Duration;

import yo.activity.guide.TimeSwipeGuide;

public class FirstTutorialTest extends MainTestSupport {
    @Test
    public void theTimeSwipeTutorialShowsAtTheFirstStart() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        assertTrue(fragment.getGuideManager().getCurrentGuide() instanceof TimeSwipeGuide);
        int children = fragment.getMainController().getView().screen.children.size();

        // the guide waits 5 s (main looper clock), then the finger, the arrow and the hint come over the landscape
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        waitUntil(() -> fragment.getMainController().getView().screen.children.size() >= children + 3);
        // the finger is drawn at its own size times the ui scale (1 at mdpi), up to 1.3 while it presses
        assertEquals(1.15f, fragment.getMainController().getView().screen.children.get(children).getScaleX(), 0.15f);
    }
}
