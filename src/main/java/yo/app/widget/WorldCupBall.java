/*
 * Header widget that shows a spinning ball while a fixed date window is running and a day
 * countdown in the three days before it; tapping it starts a FootballScreen game. While on stage
 * it follows day changes and spins the ball on a 16 ms timer, which also shows a delayed
 * first-time tooltip. It repositions that tooltip after each screen layout. A tap, or the tooltip
 * running its full time, marks the game seen in FootballStorage through a main-thread post.
 */
package yo.app.widget;

import java.util.Calendar;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject2;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.TouchInputEvent;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.locale.RsLocale;
import rs.lib.time.CalendarUtils;
import rs.lib.time.TimeUtils;
import rs.lib.util.DelayTimer;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.ScaleParams;
import rs.lib.view.box.TapListener;
import rs.lib.texture.TextureAtlas;
import rs.lib.view.ui.Tooltip;
import rs.lib.ui.button.UiManager;
import yo.app.App;
import yo.app.session.AppSession;
import yo.app.ballgame.physics.FootballScreen;
import yo.app.alarm.AbstractLandscapeScreen;
import yo.host.build.settings.FootballStorage;
import yo.host.build.settings.GeneralSettings;
import yo.host.controller.UiFactory;
import yo.lib.YoSession;
import yo.lib.model.location.moment.MomentModel;

public class WorldCupBall extends BaseWidget {
	public WorldCupBall (App app) {
		super();

		this.app = app;
		TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
		this.moment = this.app.getModel().getMomentModel();
		UiManager uiManager = this.app.getView().getStage().getUiManager();
		float qualityScale = uiManager.qualityScale;

		this.ballImage = new DisplayObject2(atlas.createTextureRegion("soccer-ball"));
		this.ballImage.name = "ball";
		// Centre pivot, so the ball rotates in place and layout positions it by its centre.
		ballImage.setPivotX(ballImage.getWidth() / 2);
		ballImage.setPivotY(ballImage.getHeight() / 2);

		setInteractive(true);
		this.interaction.attach(this, touchHandler);
		// Gives a tap area of at least 50 × qualityScale, larger than the icon.
		this.minTouchHeight = this.minTouchWidth = 50 * qualityScale;
		addChild(ballImage);
		FontStyle style = uiManager.rootContainer.getFontStyle();
		TextField textField = new TextField(style);
		textField.setText("?");
		textField.alignment = 0;
		ScaleParams shadow = new ScaleParams(0x888888, 0.8f);
		shadow.scaleY = 2;
		shadow.scaleX = 2;

		textField.setShadow(shadow);

		addChild(textField);
		this.countLabel = textField;
		addChild(this.countLabel);

		// Scales the ball so its height matches the label's font size.
		float scale = style.size * 1f / ballImage.getHeight();
		ballImage.setScaleX(scale);
		ballImage.setScaleY(scale);
		ballSize = ballImage.getWidth();

		ticker = new DelayTimer(16);

		// World Cup period: June 14 to July 14, 2018 (Calendar months are zero-based)
		Calendar c = CalendarUtils.newCalendar();
		c.set(Calendar.YEAR, 2018);
		c.set(Calendar.MONTH, 5);
		c.set(Calendar.DAY_OF_MONTH, 14);
		startTime = c.getTimeInMillis();
		c.set(Calendar.YEAR, 2018);
		c.set(Calendar.MONTH, 6);
		c.set(Calendar.DAY_OF_MONTH, 14);
		endTime = c.getTimeInMillis();

		boolean isDebug = Logger.debugEnabled;

	}

	@Override
	protected void doDispose() {
		// Detaches tap handling and drops any tooltip before the base teardown.
		this.interaction.detach();
		if (this.tooltip != null) {
			this.tooltip.dispose();
			this.tooltip = null;
		}
		// Calls super.doDispose() so the base teardown still runs.
		super.doDispose();
	}

	@Override
	protected void doStageAdded() {
		this.moment.day.onChange.addListener(dayChangeListener);
		this.ticker.onTick.addListener(this.spinListener);
		this.ticker.start();
		this.updateVisibility();
		// Only users who finished onboarding and have not seen the game get the hint, one second
		// later; spinListener shows it.
		if (!FootballStorage.getSeen() && GeneralSettings.isOnboardingComplete()) {
			this.tooltipShowTime = System.currentTimeMillis() + 1000;
		}
		this.app.getView().screen.getOnAfterLayout().addListener(this.layoutListener);
	}

	@Override
	protected void doStageRemoved() {
		// Undoes doStageAdded so a widget off stage keeps no listeners or running timer.
		this.app.getView().screen.getOnAfterLayout().removeListener(this.layoutListener);
		this.moment.day.onChange.removeListener(dayChangeListener);
		this.ticker.onTick.removeListener(this.spinListener);
		this.ticker.stop();
	}

	@Override
	protected void doLayout () {
		UiManager uiManager = this.app.getView().getStage().getUiManager();
		float qualityScale = uiManager.qualityScale;
		float padding = 4 * qualityScale;
		// With the centre pivot, x is an 8 × qualityScale margin plus half the ball. The label
		// sits padding to its right, centred on the ball, and the size covers both.
		ballImage.setX((int)(8 * qualityScale + ballSize / 2));
		ballImage.setY(((int)(ballSize / 2)));
		countLabel.setX((int)(ballImage.getX() + ballSize / 2 + padding));
		countLabel.setY(((int)(ballImage.getY() - countLabel.getTextHeight() / 2)));
		setSize(ballSize + 2 * padding + countLabel.getTextWidth(), ballSize + padding);
	}

	@Override
	public void onActivate () {
		this.updateVisibility();
	}

	private void updateVisibility () {
		long now = TimeUtils.getNow(this.moment.moment.getTimeZone());
		long daysToStart = TimeUtils.daysBetween(startTime, now);
		long daysToEnd = TimeUtils.daysBetween(endTime, now);

		// Positive daysToStart means before the window. Days 1 to 3 show the ball at full alpha
		// with the count, so 2 shows label "2". During the window the ball is at 0.6 alpha and the
		// label is hidden.
		boolean isGoingNow = daysToStart <= 0 && daysToEnd >= 0;
		float daysRange = 3;
		boolean isSoon = daysToStart > 0 && daysToStart <= daysRange;
		this.worldCupActive = isGoingNow || isSoon;
		boolean isVisible = this.worldCupActive;
		this.ballImage.setVisible(isVisible);
		String text = daysToStart + " days left to World Cup in Russia";
		if (isVisible) {
			this.ballImage.setAlpha(1);
			if (isGoingNow) {
				this.ballImage.setAlpha(0.6f);
			}
		}
		this.countLabel.setVisible(isSoon);
		if (isSoon) {
			this.countLabel.setText("" + daysToStart);
		}
		// The label's text and visibility change the width, so layout must run again.
		this.invalidate();
	}

	@Override
	public boolean isActive () {
		return this.worldCupActive;
	}

	private void onBallTouched () {
		if (ScreenInfo.isTv) {
			return;
		}
		// Cancels a pending tooltip and hides a shown one before starting the game.
		if (this.tooltipShowTime != -1L) {
			this.tooltipShowTime = -1L;
		}
		if (this.tooltip != null) {
			this.tooltip.setVisible(false);
		}

		AppSession controller = this.app.getAppSession();
		// A new game starts only when the session has none, so repeated taps don't stack games.
		if (controller.getGame() == null) {
			controller.startGame(new FootballScreen(this.app));
		}

		rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
			@Override
			public void run() {
				FootballStorage.markSeen();
			}
		});
	}

	private void showTooltip() {
		// Only one tooltip is kept attached to the screen.
		if (this.tooltip != null) {
			this.tooltip.dispose();
		}
		this.tooltip = new Tooltip();
		this.tooltip.setPlacement(Tooltip.PLACEMENT_DEFAULT);
		this.tooltip.setAlignment(0);
		this.tooltip.setText(RsLocale.localize("Tap the ball to play"));
		this.tooltip.setDuration(5000);
		this.tooltip.init();
		AbstractLandscapeScreen haView = this.app.getView().screen;
		UiFactory controller = (UiFactory)this.app.getView().getStage().getUiManager().rootContainer;
		this.tooltip.setStyle(controller.getTooltipStyle());
		haView.addChild(this.tooltip);
		this.positionTooltip();
		this.tooltip.setVisible(true);
		this.tooltip.hideSignal.addOnceListener(this.tooltipListener);
	}

	private void positionTooltip() {
		AbstractLandscapeScreen haView = this.app.getView().screen;
		// Takes the ball's top-left in widget space and converts it through global into screen
		// coordinates, reusing tempPoint as the output.
		this.tempPoint.set(ballImage.getX() - ballImage.getWidth() / 2, ballImage.getY() - ballImage.getHeight() / 2);
		Point2 globalPoint = ActorSizer.localToGlobal(this, this.tempPoint, this.tempPoint);
		Point2 localPoint = ActorSizer.globalToLocal(haView, globalPoint, globalPoint);
		Rectangle bounds = new Rectangle(localPoint.x, localPoint.y, ballImage.getWidth(), ballImage.getHeight());
		this.tooltip.setTargetBounds(bounds);
	}

	private App app;
	private MomentModel moment;
	private boolean worldCupActive;
	private DisplayObject2 ballImage;
	private TextField countLabel;
	private float ballSize;
	private DelayTimer ticker;
	private long startTime;
	private long endTime;
	private Tooltip tooltip;

	private EventListener layoutListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (tooltip == null) return;
			// A hidden parent disposes the tooltip; otherwise the tooltip follows the ball after
			// each layout.
			if (!parent.isVisible() && tooltip != null) {
				tooltip.dispose();
				tooltip = null;
				return;
			}
			positionTooltip();
		}
	};

	private EventListener spinListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			ballImage.setRotation(ballImage.getRotation() + spinSpeed);
			// A due tooltip is shown once, and only if the widget is visible; otherwise the
			// request is dropped.
			if (tooltipShowTime != -1L && System.currentTimeMillis() > tooltipShowTime) {
				tooltipShowTime = -1;
				if (isVisible()) {
					showTooltip();
				}
			}
		}
	};

	private EventListener dayChangeListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateVisibility();
		}
	};

	private final TapListener.Handler touchHandler = new TapListener.Handler() {
		@Override
		public void handle(TouchInputEvent event) {
			onBallTouched();
		}
	};
	private EventListener tooltipListener = new EventListener() {
		@Override
		public void onEvent (Event event) {
			// completed tells a tooltip that ran its full time from one hidden early; the
			// reference is cleared either way.
			if (tooltip.completed) {
				rs.lib.App.getInstance().mainThreadController.post(new Runnable() {
					@Override
					public void run() {
						FootballStorage.markSeen();
					}
				});
			}
			tooltip = null;
		}
	};

	// roughly a quarter of a degree per tick, in radians
	private float spinSpeed = 0.004363323f;
	/**
	 * -1 means no tooltip is pending; otherwise it holds the millisecond time to show one.
	 */
	private long tooltipShowTime = -1L;
	private TapListener interaction = new TapListener();
	private Point2 tempPoint = new Point2();
}
