package yo.app.alarm;

import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;
import rs.lib.ui.button.Button2;

/**
 * Shakes a button sideways for the first 300 ms of every 2000 ms, until stopped.
 */
public class ShakeAnimator {
	private final Ticker ticker;
	private final Button2 target;
	private float baseX = Float.NaN;
	private long elapsed;
	private final EventListener onTick = new EventListener() {
		@Override
		public void onEvent(Event event) {
			if (target.stage == null) return;
			if (Float.isNaN(baseX)) baseX = target.getX();
			elapsed += ticker.delta;
			long t = elapsed % 2000;
			float dx = 0;
			if (t < 300) {
				float amplitude = 6 * target.stage.getUiManager().qualityScale;
				dx = (float) (Math.sin(t / 300f * 6 * Math.PI) * amplitude * (1 - t / 300f));
			}
			target.setX(baseX + dx);
		}
	};

	public ShakeAnimator(Ticker ticker, Button2 target) {
		this.ticker = ticker;
		this.target = target;
	}

	public void start() {
		baseX = Float.NaN;
		ticker.eventDispatcher.addListener(onTick);
	}

	public void stop() {
		ticker.eventDispatcher.removeListener(onTick);
		if (!Float.isNaN(baseX)) target.setX(baseX);
	}
}
