/*
 * Shows a bulb sprite whose tint pulses on each clock tick while enabled. setEnabled adds or
 * removes the tick listener and toggles visibility.
 */
package yo.app.widget;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.time.Ticker;
import rs.lib.texture.TextureAtlas;
import yo.lib.YoSession;

public class IdeaBulb {
	private static int STATE_IDLE = 1;
	private static int STATE_PULSING = 2;

	public DisplayObject2 bulbImage;
	private Ticker clock;
	private int state = STATE_IDLE;
	private boolean enabled = true;

	public IdeaBulb(Ticker clock) {
		this.clock = clock;
		TextureAtlas atlas = YoSession.getCurrent().uiAtlas;
		this.bulbImage = new DisplayObject2(atlas.createTextureRegion("idea-bulb"));
		this.bulbImage.setColorLight(0x1577c3);
		this.state = STATE_PULSING;
		// enabled starts true with the listener already added, so a first setEnabled(true) returns
		// early instead of adding it twice.
		this.startPulse();
	}

	public void setEnabled (boolean b) {
		if (this.enabled == b) return;
		this.enabled = b;
		if (b) {
			this.startPulse();
		}
		else {
			this.stopPulse();
		}
		this.bulbImage.setVisible(b);
		// Applies the tint once right away instead of waiting for a tick.
		this.colorPulseListener.onEvent(null);
	}

	private void startPulse() {
		this.clock.eventDispatcher.addListener(this.colorPulseListener);
	}

	private void stopPulse() {
		this.clock.eventDispatcher.removeListener(this.colorPulseListener);
	}

	private EventListener colorPulseListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			long dt = clock.delta;
			if (state == STATE_PULSING) {
				long interval = 2000L;
				// The phase runs from 0 to 1 over 2 s. Intensity is 0.55 at the ends and 0.2 at
				// the midpoint, and phase 0.25 gives 0.375.
				double cycles = (float) (System.currentTimeMillis() % interval) / interval;
				float red = (float) (0.2f + 0.7f * Math.abs(cycles - 0.5));
				ColorTransforms.tint(bulbImage.requestColorTransform(), 0x1577c3, red);
				bulbImage.applyColorTransform();
			}
		}
	};
}
