/*
 * Rotates a button on a ticker in 3000 ms cycles. For the first 20% of each cycle it wobbles on a
 * sine of plus or minus 15 degrees, every tenth cycle it spins a full turn instead, and it rests
 * at 0 for the remainder. The pivot is centred once, when the button is added to the stage. stop
 * resets rotation but keeps elapsed, so restarting continues the cycle.
 */
package yo.app.alarm;

import rs.lib.ui.button.Button2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.display.Rectangle;
import rs.lib.time.Ticker;

public class WobbleAnimator {
	
	private EventListener onAddedToStage = new EventListener() {
		@Override
		public void onEvent(Event event) {
			target.getOnAddedToStage().removeListener(this);
			target.validate();
			target.setPivotX(target.getWidth()/2);
			target.setPivotY(target.getHeight()/2);
		}
	};
	
	private EventListener onTick = new EventListener() {
		
		@Override
		public void onEvent(Event event) {
			if (target.stage == null) return;
			elapsed += ticker.delta;
			float phase = (elapsed % 3000) / 3000.0f;
			// E.g. elapsed 27300 gives phase 0.1 and tick 9, so theta is 0.1 / 0.2 * 360 = 180
			// degrees.
			long tick = (long)(elapsed / 3000.0f);
			float p = 0.2f;
			if (phase <= p) {
				float theta = 0;
				// every tenth cycle makes a full turn instead of a wobble
				if (tick % 10 == 9) {
					theta = (phase) / p * 1 * 360;
					theta = (float)(theta * Math.PI / 180.0f);
				}
				else {
					// 20 radians across the window is about three oscillations.
					theta = (float)(Math.sin(phase / p * 20) * 15.0f * Math.PI / 180.0f);	
				}
				
				target.setRotation(theta);
			}
			else {
				target.setRotation(0);
			}
		}
	};
	
	private Button2 target;
	
	private long elapsed;

	private Rectangle tooltip;

	private Ticker ticker;
	
	public WobbleAnimator(Ticker ticker, Button2 target) {
		super();
		this.elapsed = 0;
		this.tooltip = null;
		this.target = target;
		this.ticker = ticker;
	}

	public void start() {
		target.getOnAddedToStage().addListener(onAddedToStage);
		ticker.eventDispatcher.addListener(onTick);
	}

	public void stop() {
		this.ticker.eventDispatcher.removeListener(onTick);
		target.setRotation(0);
	}

	
}
