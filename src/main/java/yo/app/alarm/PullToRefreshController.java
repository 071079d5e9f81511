/*
 * Drives a pull-to-refresh indicator from vertical swipe events on the HUD layers. On each swipe
 * frame, the finger's downward distance from the HUD position is converted to density-independent
 * units. That distance sets the indicator's alpha and rotation and moves it below its base point.
 * When the swipe ends, the indicator slides back, and a pull of more than 60 units posts a weather
 * reload. getIndicator must be called before swipes arrive, because the handlers use the indicator
 * it creates. unregister removes the HUD listeners.
 */
package yo.app.alarm;

import android.util.DisplayMetrics;

import com.google.android.gms.analytics.HitBuilders;

import rs.lib.App;
import rs.lib.Logger;
import rs.lib.animation.Tween;
import rs.lib.animation.TweenAdapter;
import rs.lib.animation.TweenEvent;
import rs.lib.animation.TweenListener;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.ui.button.Control;
import rs.lib.util.MathUtil;
import yo.app.stage.HudLayers;
import yo.host.Host;
import yo.lib.YoSession;

public class PullToRefreshController {
	private AbstractLandscapeScreen landscapeView;
	/**
	 * Last position sent to the indicator. NaN makes the first move always apply.
	 */
	private float targetY = Float.NaN;
	private float targetX = Float.NaN;
	private float baseX = Float.NaN;
	private float baseY = Float.NaN;
	private float pullOffset = Float.NaN;
	private WeatherIconView indicator;
	private Tween slideTween;
	/**
	 * Stops the per-event pull updates once the slide back finishes.
	 */
	private final TweenListener tweenListener = new TweenAdapter() {
		@Override
		public void onTweenEnd(TweenEvent event) {
			landscapeView.getApp().glThreadController.getEventBus().removeListener(moveListener);
		}
	};
	/**
	 * Stays NaN until a swipe frame arrives, so the end-of-swipe check fails until then.
	 */
	private float pullDistance = Float.NaN;

	public PullToRefreshController(AbstractLandscapeScreen screen) {
		this.landscapeView = screen;
		HudLayers layers = getHudLayers();
		layers.swipeStartEvent.addListener(this.swipeStartListener);
		layers.frameEvent.addListener(this.frameListener);
		layers.swipeEndEvent.addListener(this.swipeEndListener);
	}
	
	public void unregister() {
		HudLayers layers = getHudLayers();
		layers.swipeStartEvent.removeListener(this.swipeStartListener);
		layers.frameEvent.removeListener(this.frameListener);
		layers.swipeEndEvent.removeListener(this.swipeEndListener);
	}
	
	public void setBase(float x, float y) {
		if (this.baseX == x && this.baseY == y) return;
		this.baseX = x;
		this.baseY = y;
		moveIndicator();
	}
	
	private void moveIndicator() {
		float x = this.baseX;
		float y = this.baseY + this.pullOffset;
		if (this.targetX == x && this.targetY == y) return;
		this.targetX = x;
		this.targetY = y;
		// While the HUD animates or the indicator is fully transparent, it jumps to the target
		// instead of sliding.
		if (getHudLayers().isAnimating() || this.indicator.getAlpha() == 0) {
			this.indicator.setX(this.targetX);
			this.indicator.setY(this.targetY);
			return;
		}
		if (this.slideTween == null) {
			// One tween on y is created with empty targets and reused. Each move sets a new target
			// and restarts the tween, cancelling any run in progress.
			this.slideTween = Tween.to(this.indicator, "y", new float[0]);
			this.slideTween.setDuration(400);
			this.slideTween.addListener(this.tweenListener);
		}
		this.slideTween.setTargets(new float[] {y});
		if (this.slideTween.isRunning()) this.slideTween.cancel();
		this.slideTween.start();
		// While sliding, moveListener recomputes alpha and rotation from the indicator's current y
		// on each event-bus event, so the indicator fades as it returns.
		this.landscapeView.getApp().glThreadController.getEventBus().addListener(this.moveListener);
	}
	
	private EventListener moveListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			// The distance below the base is clamped to zero and divided by the display density,
			// turning pixels into dp.
			float dy = Math.max(0, indicator.getY() - baseY);
			DisplayMetrics dm = landscapeView.getApp().getContext().getResources().getDisplayMetrics();
			dy = dy / dm.density;
			applyPull(dy);
		}
	};

	private EventListener swipeStartListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("onVerticalSwipeStart()");
		}
	};
	
	private EventListener swipeEndListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			Logger.log("onVerticalSwipeEnd()");
			// Resetting the offset sends the indicator back to its base.
			pullOffset = 0;
			moveIndicator();
			// Strictly above 60 dp, the point where the foreground alpha jumps to full.
			if (pullDistance > 60) {
				requestRefresh();
			}
		}
	};
	
	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			TouchInputEvent touchEvent = (TouchInputEvent)event;
			Point2 pos = getHudLayers().getPosition();
			// Example: a touch 180 px below the HUD position at density 3 gives pullDistance 60,
			// which is not enough to refresh.
			float dy = touchEvent.getY() - pos.y;
			dy = Math.max(0, dy);
			DisplayMetrics dm = landscapeView.getApp().getContext().getResources().getDisplayMetrics();
			pullDistance = dy / dm.density;
			applyPull(pullDistance);
			// applyPull takes dp, but pullOffset keeps raw pixels because it is added to the base
			// position.
			pullOffset = dy;
			moveIndicator();
		}
	};
	
	protected void applyPull(float dy) {
		// The background alpha maps dy from 5..60 onto 0..1.
		float alphaBg = MathUtil.mapRange(dy, 5, 60, 0, 1);
		this.indicator.setAlpha(alphaBg);

		//interpolate fg icon alpha
		float fgAlha = MathUtil.mapRange(dy, 5, 60, 0, 0.7f);
		// Past 60 dp the foreground goes from at most 0.7 to full, signalling that release will
		// refresh.
		if (dy > 60) fgAlha = 1;
		float alpha = this.indicator.stage.getUiManager().getFloat("alpha");
		this.indicator.foregroundIcon.setAlpha(fgAlha * alpha);
		// The indicator turns half a circle per 60 dp: 60 dp gives π radians, and 30 dp gives π/2.
		this.indicator.setRotation((float)(Math.PI * dy / 60));
	}

	private void requestRefresh() {
		App.getInstance().uiQueue.post(new Runnable() {
			
			@Override
			public void run() {
				// Skips the reload if the app began disposing before this task ran; otherwise it
				// sends an analytics event first.
				if (landscapeView.getApp().isDisposing()) return;
				Host.getInstance().getTracker().send(new HitBuilders.EventBuilder()
				.setCategory("action")
				.setAction("updateWeather")
				.setLabel("pull")
				.build());
				landscapeView.getApp().reloadWeather();				
			}
		});
	}

	public Control getIndicator() {
		// Created lazily on first request, then reused by every handler.
		if (this.indicator == null) {
			this.indicator = new WeatherIconView();
			this.indicator.backgroundIcon = YoSession.getCurrent().uiAtlas.createNamedRegion("pull_background");
			this.indicator.foregroundIcon = YoSession.getCurrent().uiAtlas.createNamedRegion("reload");
			this.indicator.init();
		}
		return this.indicator;
	}
	
	private HudLayers getHudLayers() {
		return this.landscapeView.getApp().getView().screen.getHudLayers();
	}
}
