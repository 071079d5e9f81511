/*
 * Pins the clock to noon GMT of a parsed day on which the ball widget is shown, marks both
 * tutorials complete, launches the main screen and taps the ball to open a FootballScreen game. It
 * then holds a touch under the falling ball, one frame per pass, until the score text leaves "0".
 * The clock override is set back to 0 after each test.
 */
package yo.app.widget;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.text.cache.TextField;
import rs.lib.time.TimeUtils;
import rs.lib.view.box.ActorSizer;

import yo.activity.MainTestSupport;
import yo.app.ballgame.physics.FootballScreen;
import yo.host.build.settings.GeneralSettings;

public class BallGameTest extends MainTestSupport {
    @After
    public void resetClock() {
        TimeUtils.setOverrideGmt(0);
    }

    @Test
    public void theBallStartsTheGameAndAKickScores() throws Exception {
        // during the World Cup of 2018
        TimeUtils.setOverrideGmt(TimeUtils.parseDate("2018-06-20") + 12 * 3600 * 1000L);
        writeOptions(new JSONObject());
        setHome("2640729");
        GeneralSettings.setTutorialComplete(true);
        GeneralSettings.setTutorialInspectorComplete(true);
        launch(null);
        DisplayObjectContainer widgets = fragment.getMainController().getView().screen.getWidgetContainer();
        DisplayObject ball = null;
        // If several WorldCupBall children exist the last one is kept; if there is none, ball
        // stays null and the assert fails.
        for (DisplayObject child : widgets.children) if (child instanceof WorldCupBall) ball = child;
        assertNotNull("the ball is out", ball);

        // Tapped at its centre: half its width and half its height in local coordinates, converted
        // to screen coordinates.
        tap(ActorSizer.localToGlobal(ball, new Point2(ActorSizer.getWidth(ball) / 2, ActorSizer.getHeight(ball) / 2)));
        waitUntil(() -> fragment.getMainController().getAppSession().hasGame());
        FootballScreen game = (FootballScreen) fragment.getMainController().getAppSession().getGame();

        // keep the shoe under the falling ball (it is drawn 0.1 inch left of and 0.4 inch above the finger)
        TextField score = (TextField) ((DisplayObjectContainer) game.getChildByName("bottomLeft")).getChildByName("score");
        boolean down = false;
        long end = System.currentTimeMillis() + 20000;
        // The loop ends when the score text is no longer "0" or after 20 s of wall-clock time, and
        // the assert below tells the two apart.
        while ("0".equals(score.getText()) && System.currentTimeMillis() < end) {
            // The game's ball or its sprite may be null on some frames; those frames only advance
            // the game without touching.
            DisplayObject sprite = game.ball == null ? null : game.ball.getSprite();
            if (sprite != null) {
                // The touch goes 0.1 inch right of and 0.4 inch below the sprite, which puts the
                // drawn shoe on the ball; at 160 dpi that is 16 px right and 64 px down.
                Point2 p = ActorSizer.localToGlobal(game, new Point2(sprite.getX() + ScreenInfo.dpi * 0.1f, sprite.getY() + ScreenInfo.dpi * 0.4f));
                // Only the first touch is ACTION_DOWN and every later one is ACTION_MOVE, so the
                // game sees one continuous drag; no ACTION_UP is ever sent.
                touch(down ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_DOWN, p.x, p.y);
                down = true;
            }
            frame();
        }
        assertTrue("scored", !"0".equals(score.getText()));
    }

    private void tap(Point2 p) {
        touch(MotionEvent.ACTION_DOWN, p.x, p.y);
        touch(MotionEvent.ACTION_UP, p.x, p.y);
    }
}
