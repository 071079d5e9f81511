/*
 * Checks touch dispatch. The stage picks the deepest object under a point, and onMotion listeners
 * run from the nearest interactive ancestor outward while each one sets consumed. A log records
 * who heard each event and, for the panel, the name of the event's target at that moment.
 */
package rs.lib.display;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

import rs.lib.bitmap.IntBufferPixels;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

@RunWith(RobolectricTestRunner.class)
public class TouchDispatchTest {

    @Test
    public void touchReachesTheObjectUnderItAndBubblesWhileConsumed() {
        SceneRenderer renderer = SceneTestSupport.startRenderer(400, 400);
        Stage stage = renderer.stage;
        BaseTexture texture = renderer.createTexture();
        // 16 pixels for a 4x4 texture.
        texture.replaceData(IntBufferPixels.wrap(new int[16], 4, 4));

        final ArrayList<String> log = new ArrayList<String>();
        DisplayObjectContainer panel = new DisplayObjectContainer();
        panel.name = "panel";
        panel.setInteractive(true);
        // The panel's hit rectangle covers the whole 400x400 stage, so it is hit anywhere.
        panel.setHitRect(new Rectangle(0, 0, 400, 400));
        stage.addChild(panel);
        DisplayObjectContainer card = new DisplayObjectContainer();
        card.name = "card";
        card.setInteractive(true);
        card.setX(100);
        card.setY(100);
        // Only x is scaled, so the icon covers x 100 to 140 and y 100 to 120.
        card.setScaleX(2);
        panel.addChild(card);
        DisplayObject2 icon = new DisplayObject2(new TextureRegion(texture, new Rectangle(0, 0, 20, 20)));
        card.addChild(icon);

        panel.onMotion.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                // Logs the target's name; the log below shows it is "panel" by the time the panel
                // hears the event.
                log.add("panel:" + ((TouchInputEvent) e).target.name);
            }
        });
        card.onMotion.addListener(new EventListener() {
            @Override
            public void onEvent(Event e) {
                TouchInputEvent te = (TouchInputEvent) e;
                log.add("card");
                // a consumed event bubbles on to the parent
                te.consumed = true;
            }
        });

        // (130, 110) is inside the icon: card at 100 with scale 2 maps the 20 wide icon to 100..140
        SceneTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 130, 110);
        // The icon itself is picked, not the card that holds it.
        assertSame(icon, stage.getTouchManager().pickAt(130, 110));
        // The card hears first and consumes the event, then the panel hears it.
        assertEquals("[card, panel:panel]", log.toString());

        log.clear();
        // Up at the same point: the card, then the panel.
        SceneTestSupport.touch(stage, MotionEvent.ACTION_UP, 130, 110);
        // (300, 300) is outside the card but inside the panel's hit rectangle, so only the panel
        // hears it.
        SceneTestSupport.touch(stage, MotionEvent.ACTION_DOWN, 300, 300);
        assertEquals("[card, panel:panel, panel:panel]", log.toString());
    }
}
