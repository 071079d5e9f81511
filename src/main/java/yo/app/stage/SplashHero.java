/*
 * Plays a one-shot text splash. start sets the pivot and starts a timer, and each tick then scales
 * the text up, fading it in over the first 20% of the duration and out over the last 60%.
 * fadeOutStarted fires when the fade-out begins, and completed fires once the run ends and the
 * text is removed from its container.
 */
package yo.app.stage;

import rs.lib.display.DisplayObjectContainer;
import rs.lib.text.cache.FontStyle;
import rs.lib.text.cache.TextField;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.button.RootContainer;
import rs.lib.util.DelayTimer;

public class SplashHero {
	public static int PIVOT_CENTER = 0;
	public static int PIVOT_TOP = 1;
	public static int PIVOT_BOTTOM = 2;

	private EventListener frameListener = new EventListener() {
		@Override
		public void onEvent(Event e) {
			hero.setVisible(true);
			long t = System.currentTimeMillis();
			long dt = t - lastFrameTime;
			lastFrameTime = t;
			// Progress is elapsed time divided by durationMs: with the default 1000 ms, 500 ms
			// elapsed gives 0.5.
			progress = (float)(t - startTime) / durationMs;
			if (progress > 1) {
				progress = 1;
				finish();
			}
			float fadeProgress = 1;
			if (progress < 0.2f) {
				// Rises linearly to full over the first 20%: progress 0.1 gives 0.5.
				fadeProgress = 1 - (0.2f - progress) / 0.2f;
			} else if (progress > 0.4f) {
				// finished makes fadeOutStarted fire only once per start.
				if (!finished) {
					finished = true;
					fadeOutStarted.dispatch(null);
				}
				// Falls from 1 at progress 0.4 to 0 at progress 1: progress 0.7 gives 0.5.
				fadeProgress = 1 - (progress - 0.4f) / 0.6f;
			}

			// The public alpha caps the fade, and the clamp keeps the result between 0 and that
			// alpha.
			float alpha = SplashHero.this.alpha * Math.max(0, Math.min(1, fadeProgress));

			float x = posX;
			float y = posY;
			// Grows linearly from startScale to endScale, then is multiplied by 0.35: with the
			// defaults 1 and 2, progress 0.5 gives 0.525.
			float scale = (startScale + (endScale - startScale) * progress) * 0.35f;

			hero.setX(x);
			hero.setY(y);
			hero.setScaleX(scale);
			hero.setScaleY(scale);
			hero.setAlpha(alpha);
		}
	};
	public Signal completed = new Signal();
	public Signal fadeOutStarted = new Signal();
	public int color = 0xffffff;
	public float alpha = 1;
	public float posX = 200;
	public float posY = 200;
	private DelayTimer timer;
	private DisplayObjectContainer container;
	private long durationMs = 1000;
	private long startTime;
	private long lastFrameTime;
	private TextField hero;
	private float progress;
	private float startScale = 1;
	private float endScale = 2;
	private float width;
	private float height;
	private int pivotMode = PIVOT_CENTER;
	private boolean finished;

	public SplashHero (RootContainer fontStyleProvider, DisplayObjectContainer container) {
		this.container = container;
		timer = new DelayTimer(16);

		FontStyle fontStyle = fontStyleProvider.getFontStyle();

		hero = new TextField(fontStyle);
		hero.setInteractive(false);
		hero.name = "hero";
		hero.alignment = 0;
		hero.setVisible(false);
		hero.setFiltering(2);
		hero.setText("This is a test");
		container.addChild(hero);
	}

	public void start() {
		finished = false;
		width = hero.getTextWidth();
		height = hero.getTextHeight();
		hero.setColor(color);
		hero.setAlpha(alpha);
		// The pivot is centred horizontally. The vertical pivot follows pivotMode, so posY marks
		// the text's centre, top or bottom.
		hero.setPivotX(hero.getTextWidth() / 2);
		if (pivotMode == PIVOT_CENTER) hero.setPivotY(hero.getTextHeight() / 2);
		else if (pivotMode == PIVOT_TOP) hero.setPivotY(0);
		else if (pivotMode == PIVOT_BOTTOM) hero.setPivotY(hero.getTextHeight());

		timer.onTick.addListener(frameListener);
		lastFrameTime = System.currentTimeMillis();
		startTime = System.currentTimeMillis();
		timer.start();
	}

	private void finish() {
		timer.onTick.removeListener(frameListener);
		timer.stop();
		// The text is removed only if it has not been disposed.
		if (!hero.isDisposed()) container.removeChild(hero);
		completed.dispatch(null);
	}

	public TextField getHero() {
		return hero;
	}

	public void setStartScale(float startScale) {
		this.startScale = startScale;
	}

	public void setEndScale(float endScale) {
		this.endScale = endScale;
	}

	public void setDurationMs(long value) {
		durationMs = value;
	}

	public void setPivotMode(int value) {
		pivotMode = value;
	}
}
