/*
 * Runs a keep-up football mini-game in which a touch-driven shoe (VelocityTracker) plays against a
 * BallPhysics ball. onGoal and onBallMissed are public hooks that raise the score or spend one of
 * three lives. onStart builds the shoe and the first ball and starts a 16 ms DelayTimer, whose
 * frameListener steps the ball physics, respawns the ball and spins the life icons. Losing the
 * last life runs endGame, which shows Start and Share buttons; Start resets score and lives and
 * schedules a respawn. onStop stops the timer and tweens everything out, and runNow holds back a
 * callback until those tweens finish.
 */
package yo.app.ballgame.physics;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;

import com.google.android.gms.analytics.HitBuilders;

import java.util.ArrayList;

import rs.lib.ScreenInfo;
import rs.lib.display.ColoredQuad;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.sound.SoundPool;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.ActorTween;
import rs.lib.view.box.RsBox;
import rs.lib.texture.TextureAtlas;
import rs.lib.ui.button.Button2;
import rs.lib.ui.button.RootContainer;
import rs.lib.ui.button.UiManager;

import yo.activity.MainFragment;
import yo.activity.ShareService;
import yo.app.App;
import yo.app.PermissionCallback;
import yo.app.stage.SplashHero;
import yo.app.ballgame.AbstractMiniGame;
import yo.host.Host;
import yo.host.build.HostConfig;
import yo.host.build.settings.FootballStorage;
import yo.lib.YoSession;

public class FootballScreen extends AbstractMiniGame {

	public BallPhysics ball;
	private ColoredQuad background;
	private Button2 exitButton;
	private RsBox bottomPanel;
	private TextField scoreText;
	private Button2 startButton;
	public FootballLevel level = new FootballLevel();
	public VelocityTracker shoe;
	/**
	 * Life icons shown in the bottom panel under the score.
	 */
	private SpinningBall[] spinningBalls = new SpinningBall[3];
	private DelayTimer ticker;
	private long lastFrameTime;
	/**
	 * Widgets tweened in together by onStart and out by onStop; runNow waits on exactly this list.
	 */
	private ArrayList<ActorTween> sprites = new ArrayList<ActorTween>();
	private boolean gameOver = false;
	private long score = 0;
	private long highScore = 0;
	private boolean highScoreBeaten = false;
	private ActorTween startButtonSprite;
	private int lives = 3;
	/**
	 * Wall-clock time in ms at which updateFrame creates a new ball; -1 means no respawn is
	 * pending.
	 */
	private long ballRespawnTime = -1;
	private TextField highScoreText;
	private Button2 shareButton;
	private ActorTween shareButtonSprite;
	private ActorTween shoeSprite;
	private Point2 touchPoint = new Point2();
	public float density;

	/**
	 * Builds the widgets once. The Share and Start buttons are created here but added as children
	 * only in endGame.
	 */
	public FootballScreen(App app) {
		super(app);

		TextureAtlas yoAtlas = YoSession.getCurrent().uiAtlas;
		UiManager uiManager = app.getView().getStage().getUiManager();
        density = uiManager.qualityScale;

		setInteractive(true);

		background = new ColoredQuad();
		background.setColor(0x222222);
		background.setAlpha(0.4f);
		addChild(background);

        Button2 button = new Button2();
        button.active = false;
        button.name = "game-button";
        button.setText(RsLocale.localize("Exit"));
        button.validate();
        button.onClick.addListener(exitListener);
        exitButton = button;
		addChild(exitButton);

        button = new Button2();
        button.active = false;
        button.name = "game-button";
        button.setText(RsLocale.localize("Share"));
        button.validate();
        button.onClick.addListener(shareListener);
        shareButton = button;
		shareButtonSprite = new ActorTween(shareButton);

		button = new Button2();
        button.active = false;
        button.name = "game-button";
        button.setText(RsLocale.localize("Start"));
        button.onClick.addListener(startListener);
        startButton = button;
		startButtonSprite = new ActorTween(startButton);
		
        bottomPanel = new RsBox();
        bottomPanel.name = "bottomLeft";
        FontStyle style = uiManager.rootContainer.getFontStyle();

        TextField tf = new TextField(style);
        tf.setInteractive(false);
        tf.setText("0");
        tf.name = "score";
        tf.alignment = 0;
        tf.setColor(0xffffff);
        scoreText = tf;
		bottomPanel.addChild(scoreText);
		
		// Places the three life icons left to right, each centered at x + w / 2, then advances x
		// by w + gap. The row sits just below the score text. Each icon gets a random start angle
		// and a spin speed between 0.001 and 0.0015 per ms.
		float gap = density * 8;
		float x = 0;
		float h = 0;
		for (int i = 0; i < 3; i++) {
			SpinningBall spinningBall = new SpinningBall();
			DisplayObject2 b = new DisplayObject2(yoAtlas.createTextureRegion("soccer-ball"));
			b.setPivotX(b.getWidth() / 2);
			b.setPivotY(b.getHeight() / 2);
			b.setScaleX(0.4f);
			b.setScaleY(0.4f);
			
			float w = b.getWidth();
			h = b.getHeight();
			spinningBalls[i] = spinningBall;
			b.setX(x + w / 2);
			b.setY(scoreText.getTextHeight() + h / 2 + gap);
			b.setRotation((float) (Math.random() * Math.PI * 2));
			x += w + gap;
			bottomPanel.addChild(b);
			spinningBall.ball = b;
			spinningBall.spinSpeed = (float) (0.001f + Math.random() * 0.0005f);
		}
		// Panel height stacks score text, gap, icon height and gap; the width is fixed at 150 *
		// density.
		bottomPanel.setSize(150 * density, scoreText.getTextHeight() + gap + h + gap);
		
		// Lives is still 3 here, so icons 0 and 1 are shown.
		updateLives();
		addChild(bottomPanel);

		TextField highScoreText = new TextField(style);
		highScoreText.setInteractive(false);
        highScoreText.setText("");
        highScoreText.name = "score";
        highScoreText.alignment = 0;
        highScoreText.setColor(0xffffff);
		highScoreText.setScaleX(0.6f);
		highScoreText.setScaleY(0.6f);
        this.highScoreText = highScoreText;
		addChild(highScoreText);
	}
	
	@Override
	protected void onStart() {
		// Sends a start event to analytics. On phones it then locks portrait orientation through a
		// runnable posted to the main thread.
		Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("game_football")
					.setAction("start")
					.build());

		if (ScreenInfo.isPhone) {
			rs.lib.App.getInstance().mainThreadController.post(new Runnable() {

				@Override
				public void run() {
					// The runnable runs later, so it checks again that the screen, the app and its
					// fragment still exist before touching the activity.
					if (myIsDisposed)
						return;
					if (app.isDisposing())
						return;
					if (app.getFragment() == null)
						return;
					app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
				}
			});
		}
		
		float qualityScale = app.getView().getStage().getUiManager().qualityScale;
		TextureAtlas yoAtlas = YoSession.getCurrent().uiAtlas;

		DisplayObject2 ballImage = new DisplayObject2(yoAtlas.createTextureRegion("soccer-ball"));
		float ballW = ballImage.getWidth();
		float ballH = getHeight();


		// Intro popup announcing the 100-point target; it grows to scale 3 over 5000 ms.
		SplashHero hero = createPopup();
		hero.setEndScale(3);
		hero.setDurationMs(5000);
		hero.getHero().setText(RsLocale.format("Score {0} points", new String[]{"100"}));
		hero.start();
		
		background.setAlpha(0.4f);
		onMotion.addListener(motionListener);

		// lastFrameTime is set just before the timer starts, so the first frame's dt stays small.
		ticker = new DelayTimer(16);
		lastFrameTime = System.currentTimeMillis();
		ticker.onTick.addListener(frameListener);
		ticker.start();

		ballImage = new DisplayObject2(yoAtlas.createTextureRegion("soccer-shoe"));
		ballImage.setInteractive(false);
		addChild(ballImage);
		shoe = new VelocityTracker(this, ballImage);
		shoe.velocityX = 15 * qualityScale;
		
		ballImage.setPivotX(ballImage.getWidth() / 2);
		ballImage.setPivotY(shoe.velocityX);
        shoeSprite = new ActorTween(shoe.getTarget());

        // The stored high score is loaded before play, because onGoal and endGame compare the
        // current score against it.
        highScore = FootballStorage.getHighScore();
		updateScore();
		
		// Layout is applied before resetBall, which centers the new ball using getWidth().
		invalidate();
		apply();
		
		resetBall();

		sprites.add(new ActorTween(exitButton));
		sprites.add(new ActorTween(bottomPanel));
		sprites.add(new ActorTween(highScoreText));
        sprites.add(shoeSprite);
        sprites.add(startButtonSprite);
        sprites.add(shareButtonSprite);
        // Every collected sprite is attached and played in mode 1, which tweens it in; onStop
        // plays the same sprites in mode 2.
        int n = sprites.size();
        for (int i = 0; i < n; i++) {
			ActorTween sprite = sprites.get(i);
			sprite.attach(this);
			sprite.setMode(1);
			sprite.play();
		}
	}
	@Override
	protected void onStop() {
        startButton.onClick.removeListener(exitListener);
        shareButton.onClick.removeListener(exitListener);
        exitButton.onClick.removeListener(exitListener);
        // On phones, returns orientation control to the user with the same guarded main-thread
        // post as onStart.
        if (ScreenInfo.isPhone) {
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {

                @Override
                public void run() {
                    if (myIsDisposed)
                        return;
                    if (app.isDisposing())
                        return;
                    if (app.getFragment() == null)
                        return;
                    app.getFragment().getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                }
            });
        }
        // Stopping and dropping the ticker ends all updateFrame calls, so ball physics and
        // respawns freeze.
        ticker.stop();
		ticker.onTick.removeListener(frameListener);
		ticker = null;

        ended = true;
		// animate away
        int n = sprites.size();
        for (int i = 0; i < n; i++) {
			ActorTween sprite = sprites.get(i);
			sprite.setMode(2);
			sprite.play();
		}
		
		// move the ball out
		onMotion.removeListener(motionListener);
		// The ball can be null between a miss and its respawn. When present it gets its own
		// out-tween, which is not in the sprites list that runNow waits on.
		if (ball != null) {
			ActorTween ballSprite = new ActorTween(ball.getSprite());
			ballSprite.attach(this);
			ballSprite.setMode(2);
			ballSprite.play();
		}
		
	}
	
	/**
	 * Counter and callback shared by runNow and countdownDone.
	 */
	private int pendingCount = -1;
	private Runnable pendingCallback;

	/**
	 * Before the screen has ended, the callback runs at once. After that, it waits for one
	 * countdownDone per sprite: idle sprites count down right away, animating ones when their
	 * onFinish fires. For example, with 6 sprites of which 2 are idle, the count drops to 4 in the
	 * loop, and the callback runs when the last of the other 4 finishes.
	 */
	@Override
	protected void runNow(Runnable callback) {
		if (!ended) {
			callback.run();
			return;
		}
		
		this.pendingCallback = callback;
        pendingCount = sprites.size();
        int n = pendingCount;
		for (int i = 0; i < n; i++) {
			ActorTween sprite = sprites.get(i);
			if (!sprite.isAnimating()) {
				countdownDone();
				continue;
			}
			sprite.onFinish.addOnceListener(new EventListener() {
				
				@Override
				public void onEvent(Event event) {
					countdownDone(); 
				}
			});
		}
	}
	/**
	 * Runs the pending callback when the count reaches zero. If every sprite was idle, this
	 * happens inside runNow's loop.
	 */
	private void countdownDone() {
		pendingCount--;
		if (pendingCount <= 0) {
			pendingCallback.run();
		}
	}
	
	/**
	 * Routes touch actions to the shoe. Down and move both reposition it, and up does nothing.
	 */
	private EventListener motionListener = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			TouchInputEvent inputEvent = (TouchInputEvent)event;
			inputEvent.consumed = false;
			switch (inputEvent.getAction()) {
				case MotionEvent.ACTION_DOWN:
                    onDragStart(inputEvent);
					break;
				case MotionEvent.ACTION_UP:
                    onTouchUp(inputEvent);
					break;
				case MotionEvent.ACTION_MOVE:
                    onDragMove(inputEvent);
					break;
			}
		}
	};

	private void onDragStart(TouchInputEvent e) {
        // Only the initial down event stops propagation.
        e.propagationStopped = true;
        moveShoe(e);
    }

    private void onDragMove(TouchInputEvent e) {
        moveShoe(e);
    }

    private void onTouchUp(TouchInputEvent e) {
    }

    /**
     * Converts the touch to this screen's local coordinates. The shoe is then placed
     * ScreenInfo.dpi * 0.1 left of and ScreenInfo.dpi * 0.4 above the touch point; with dpi 320
     * that is 32 px and 128 px. x is clamped so that a quarter of the shoe's width stays inside
     * each side edge. y is clamped between 0 and the height minus a quarter of the shoe's height.
     * Nothing moves while shoe.active is false, which holds after game over.
     */
    private void moveShoe(TouchInputEvent e) {
        touchPoint.x = e.getX();
        touchPoint.y = e.getY();
		ActorSizer.globalToLocal(this, touchPoint, touchPoint);

		if (shoe.active) {
			float x = touchPoint.x - ScreenInfo.dpi * 0.1f;
			float y = touchPoint.y - ScreenInfo.dpi * 0.4f;
			float minPos = Math.min(Math.max(x, shoe.getTarget().getWidth() * 0.25f), getWidth() - shoe.getTarget().getWidth() * 0.25f);
			float minPosY = Math.min(Math.max(y, 0), getHeight() - shoe.getTarget().getHeight() * 0.25f);
			shoe.addPoint(minPos, minPosY);
			// The ball is asked to check a collision only when the shoe's vertical velocity is
			// below 0.5.
			if (ball != null && shoe.getVelocity().y < 0.5) {
				ball.handleCollision();
			}
		}
    }

    private EventListener frameListener = new EventListener() {
		
		@Override
		public void onEvent(rs.lib.event.Event event) {
			// A gap over 250 ms, such as after a pause, is treated as a normal 16 ms frame so the
			// ball does not jump.
			long now = System.currentTimeMillis();
			long dt = now - lastFrameTime;
			lastFrameTime = now;
			if (dt > 250) dt = 16;
			if (dt <= 16) {
				updateFrame(dt);
				return;
			}

			// split a long frame into steps of about 16 ms
			int n = Math.round(dt / 16L);
			dt /= n;
			for (int i = 0; i < n; i++) {
				updateFrame(dt);
			}
		}
	};

	/**
	 * The physics step uses the frame dt, but the respawn check compares ballRespawnTime against
	 * wall-clock time.
	 */
	private void updateFrame(long dt) {
		if (ball != null) {
			ball.update(dt);
		}
		
		if (ballRespawnTime != -1 && ballRespawnTime < System.currentTimeMillis()) {
			ballRespawnTime = -1;
			resetBall();
		}
		
		int n = spinningBalls.length;
		for (int i = 0; i < n; i++) {
			SpinningBall b = spinningBalls[i];
			// Only visible icons turn, by dt * spinSpeed per step.
			if (b.ball.isVisible()) b.ball.setRotation(b.ball.getRotation() + dt * b.spinSpeed);
		}
	}
	
	@Override
	protected void doLayout() {
		background.setSize(getWidth(), getHeight());
		exitButton.setX(Math.round(density * 8));
		exitButton.setY(Math.round(density * 8));

		// Share may not be a child yet, so it is validated here before its width is read for right
		// alignment.
		shareButton.validate();
        shareButton.setX(Math.round(getWidth() - shareButton.getWidth() - density * 8));
		shareButton.setY(Math.round(density * 8));

		startButton.setX(getWidth() / 2 - startButton.getWidth() / 2);
		startButton.setY(getHeight() - startButton.getHeight() - density * 40);
		
        bottomPanel.setX(density * 10);
        bottomPanel.setY(getHeight() - bottomPanel.getHeight());
		float gap = density * 4;
		highScoreText.setX(getWidth() / 2);
		highScoreText.setY(getHeight() - gap);
		// The pivot at the text's bottom-center keeps the high score label centered horizontally
		// and resting 4 * density above the bottom edge.
		highScoreText.setPivotX(highScoreText.getTextWidth() / 2);
		highScoreText.setPivotY(highScoreText.getTextHeight());

		// Each layout pass moves the shoe back to bottom-center, one shoe height above the bottom
		// edge.
		shoe.addPoint(getWidth() / 2, getHeight() - shoe.getTarget().getHeight());
	}
	/**
	 * Counts one goal and picks at most one popup text. Score 101 shows "You won!" and sends an
	 * analytics event. Otherwise, the first time a nonzero stored high score is passed on this
	 * screen, "High Score" is shown. Every tenth goal raises the level and restarts the bounce
	 * with the new level's shoeSpeed. For example, score 40 takes level 4 to 5, whose shoeSpeed is
	 * 2. If no other text was chosen, the popup shows the score, and any popup also plays
	 * applause.
	 */
	public void onGoal() {
		
		score++;
		String heroText = null;
		if (score == 101) {
			heroText = RsLocale.localize("You won!");
			Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
					.setCategory("game_football")
					.setAction("prize_score")
					.build());
		}
		else if (score > highScore && highScore != 0 && !highScoreBeaten) {
			highScoreBeaten = true;
			heroText = RsLocale.localize("High Score");
		}
		updateScore();
		if (score % 10 == 0) {
			if (heroText == null) heroText = "" + score;
			level.setLevel(level.getLevel() + 1);
			ball.startBounce(level.shoeSpeed);
		}
		if (heroText != null) {
			SplashHero hero = createPopup();
			hero.setEndScale(5);
			hero.getHero().setText(heroText);
			hero.start();
			playSound("bus_applause", 10, 0);
		}
	}
	private void updateScore() {
		scoreText.setText("" + score);
	}
	/**
	 * Creates a fresh ball sprite and BallPhysics each time, replacing the field. The physics
	 * scale and radius both equal half the sprite width. The ball starts at top-center (y = 0) and
	 * bounces with the current level's shoeSpeed.
	 */
	private void resetBall() {

		TextureAtlas yoAtlas = YoSession.getCurrent().uiAtlas;
		DisplayObject2 ballImage = new DisplayObject2(yoAtlas.createTextureRegion("soccer-ball"));
		ballImage.setPivotX(ballImage.getWidth() / 2);
 		ballImage.setPivotY(ballImage.getHeight() / 2);
		ball = new BallPhysics(this, ballImage);
		ballImage.setInteractive(false);
		ball.setScale(ballImage.getWidth()/2);
		ball.setRadius(ball.getScale());
		ball.setX(getWidth() / 2);
		ball.setY(0);
		addChild(ball.getSprite());
		
		ball.startBounce(level.shoeSpeed);
	}
	/**
	 * Works on the current this.ball field, which it removes and nulls. After game over, a miss
	 * only removes the ball and costs no life.
	 */
	public void onBallMissed(BallPhysics ball) {
		this.ball.reset();
		removeChild(this.ball.getSprite());
		this.ball = null;
		
		if (gameOver) return;

		lives--;
		updateLives();
		
		// While lives remain, one of two gasp sounds plays at volume 1 (0.08 after scaling). The
		// final miss plays the ouch sound at volume 10, which scales to 0.8.
		String bus = "bus_ouch";
		float volume = 10;
		if (lives > 0) {
			volume = 1;
			int m = (int)(Math.random() * 2);
			bus = "man_gasp-0" + (m + 1); 
		}
		playSound(bus, volume, 0);
		
		if (lives > 0) {
			// The next ball appears one second later through updateFrame.
			ballRespawnTime = System.currentTimeMillis() + 1000;
		}
		else {
			endGame();
		}
	}
	/**
	 * Reports the level reached to analytics, then resets the level to 1 for the next round.
	 */
	private void endGame() {
        UiManager uiManager = app.getView().getStage().getUiManager();

        gameOver = true;
        Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("game_football")
                .setAction("lost_level_" + level.getLevel())
                .build());
        level.setLevel(1);
        if (score > highScore) {
            highScore = score;
            // A new high score is saved on the main thread. The ad-free prize goes only when the
            // score is above 100, the user is premium and the prize has not been granted before.
            // It is marked granted before the period is granted and the dialog is shown.
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    FootballStorage.setHighScore(highScore);
                    boolean give = score > 100 && Host.getInstance().getModel().getBilling().isPremium() && !FootballStorage.getPrizeGranted();
                    if (give) {
                        FootballStorage.markPrizeGranted();
                        Host.getInstance().getModel().getBilling().grantAdFreePeriod();
                        showEndDialog();
                    }

                }
            });
        }

        SplashHero hero = createPopup();
        hero.setDurationMs(2000);
        hero.getHero().setText(RsLocale.localize("Game Over"));
        hero.start();

        highScoreText.setText(RsLocale.localize("High Score") + " " + highScore);
        // The high score label is shown only when the high score is nonzero, and it is
        // repositioned the same way as in doLayout.
        boolean visible = highScore != 0;
        highScoreText.setVisible(visible);
        if (visible) {
            float gap = density * 4;
            highScoreText.setX(getWidth() / 2);
            highScoreText.setY(getHeight() - gap);
            highScoreText.setPivotX(highScoreText.getTextWidth() / 2);
            highScoreText.setPivotY(highScoreText.getTextHeight());
        }

        // Deactivating the shoe makes moveShoe ignore touches until Start is pressed.
        shoe.active = false;
        shoeSprite.setMode(2);
        shoeSprite.play();

        // The buttons are added on the first game over only, then validated and laid out before
        // they tween in.
        if (startButton.parent == null) addChild(startButton);
        startButton.validate();
        if (shareButton.parent == null) addChild(shareButton);
        shareButton.validate();
        invalidate();
        apply();
        shareButtonSprite.setMode(1);
        shareButtonSprite.play();
        startButtonSprite.setMode(1);
        startButtonSprite.play();
    }

    /**
     * The reward line appears only for premium users. The dialog can be cancelled with back, but
     * not by touching outside it.
     */
    private void showEndDialog() {
        String title = RsLocale.localize("Football");
        String message = RsLocale.localize("You won!") + "\n";
        if (Host.getInstance().getModel().getBilling().isPremium()) {
            message += "\n" + RsLocale.localize("Your reward") + " - " + RsLocale.format("No advertising for {0} days", new String[]{"7"});
        }

        AlertDialog.Builder adb = new AlertDialog.Builder(app.getContext());
        adb
                .setTitle(title)
                .setMessage(message)
                .setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        Dialog dialog = adb.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shows lives - 1 icons: lives 3 shows icons 0 and 1, and lives 1 shows none.
     */
    private void updateLives() {
		for (int i = 0; i < 3; i++) {
			spinningBalls[i].ball.setVisible(i < lives - 1); 
		}
	}
	
	private final EventListener exitListener = new EventListener() {
		
		@Override
		public void onEvent(rs.lib.event.Event event) {
			stop();
		}
	};
	/**
	 * Resets score and lives, hides the end-of-game widgets and brings the shoe back. The ball
	 * returns one second later through the respawn timer; the level was already reset by endGame.
	 */
	private final EventListener startListener = new EventListener() {
		
		@Override
		public void onEvent(rs.lib.event.Event event) {
			gameOver = false;
			score = 0;
			SplashHero hero = createPopup();
			hero.getHero().setText(RsLocale.localize("Start"));
			hero.start();
			lives = 3;
			updateLives();
			highScoreText.setVisible(false);
			shareButtonSprite.setMode(2);
			shareButtonSprite.play();
			startButtonSprite.setMode(2);
			startButtonSprite.play();
			shoe.addPoint(getWidth() / 2, getHeight() - shoe.getTarget().getHeight());
			shoe.active = true;
			shoeSprite.setMode(1);
			shoeSprite.play();
			ballRespawnTime = System.currentTimeMillis() + 1000;
		}
	};
	private final EventListener shareListener = new EventListener() {
        @Override
        public void onEvent(rs.lib.event.Event event) {
            // Sharing is posted to the main thread because it requests a permission and starts the
            // share flow.
            rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
                @Override
                public void run() {
                    shareScore();
                }
            });
        }
    };

    /**
     * Popups are attached to the UI root and centered on this screen.
     */
    private SplashHero createPopup() {
        RootContainer uiRoot = app.getView().getStage().getUiManager().rootContainer;
		SplashHero hero = new SplashHero(uiRoot, this);
		hero.posX = getWidth() / 2;
		hero.posY = getHeight() / 2;
		return hero;
	}

	/**
	 * x maps across the width to a pan from -1 to 1; for example, x = width / 4 gives -0.5, and a
	 * NaN x keeps the pan centered. Volume is multiplied by 0.08 and clamped to [0, 1], so 10
	 * becomes 0.8. If no sound pool exists, nothing plays.
	 */
	protected void playSound(String name, float volume, float x) {
		SoundPool pool = app.getSoundManager().getSoundPool();
		if (pool == null) return;
		SoundPool.Handle sound = pool.obtain("yolib/" + name);
		float pan = 0;
		if (!Float.isNaN(x)) {
			pan = (x / getWidth()) * 2 - 1;
		}
		float v = volume * 0.08f;
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, v));
		sound.play();
	}

    /**
     * Once the storage permission request answers, the share text is built from the localized game
     * name, the high score and the website URL from HostConfig.
     */
    private void shareScore() {
        MainFragment fragment = (MainFragment) app.getFragment();
        final ShareService shareService = fragment.getShareService();
        fragment.requestStoragePermission(new PermissionCallback() {
            @Override
            public void onResult(boolean hasPermission) {
                String m = "";
                m += "\u26BD " + RsLocale.localize("Football");
                m += ", " + RsLocale.localize("High Score") + ": " + highScore;
                m += ", #" + RsLocale.localize("YoWindow Weather") + " " + HostConfig.getWebsiteUrl();
                shareService.share(m);
            }
        });
    }

}
