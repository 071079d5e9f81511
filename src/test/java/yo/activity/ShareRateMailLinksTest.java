/*
 * Triggers the share, store, feedback and social-link actions of the main screen, and checks the
 * Intent each one leaves in Robolectric's started-activity queue. Each getNextStartedActivity call
 * takes one intent off the queue, so the actions must run in the same order as their checks. The
 * social link is hit with real touch events at a point worked out from its display object, not
 * through a direct call.
 */
package yo.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import android.view.MotionEvent;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.view.box.ActorSizer;

import yo.lib.model.location.Location;

public class ShareRateMailLinksTest extends MainTestSupport {
    @Test
    public void menuAndLinksSendTheirIntents() throws Exception {
        writeOptions(new JSONObject());
        setHome("2640729");
        launch(null);
        Location location = fragment.getMainController().getModel().getLocation();
        waitUntil(() -> location.weather.current.weather.have);

        fragment.getStartupController().select(StartupController.ITEM_SHARE);
        // Sharing goes through a chooser, and its EXTRA_INTENT wraps the ACTION_SEND intent that
        // carries the text.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Oxford, "));

        fragment.openStore();
        assertEquals(Intent.ACTION_VIEW, shadowOf(activity).getNextStartedActivity().getAction());

        fragment.getStartupController().select(StartupController.ITEM_FEEDBACK);
        Intent mail = shadowOf(activity).getNextStartedActivity();
        // Any action that starts with the SEND prefix passes, and so does a chooser, so the check
        // holds whichever of these forms the feedback path builds.
        assertTrue(mail.getAction(), mail.getAction().startsWith("android.intent.action.SEND") || Intent.ACTION_CHOOSER.equals(mail.getAction()));

        // the social link under the landscape
        DisplayObjectContainer links = (DisplayObjectContainer) fragment.getMainController().getView().screen.getChildByName("socialLinks");
        DisplayObject link = links.getChildByName("socialLink");
        // The point is 4 units in from the link's left edge at half its height, converted to
        // screen coordinates so that the down/up pair lands on the link.
        Point2 p = ActorSizer.localToGlobal(link, new Point2(4, rs.lib.view.box.ActorSizer.getHeight(link) / 2));
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
        idleMain();
        // This intent is read from the application's shadow, not the activity's as above.
        Intent open = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
    }
}
