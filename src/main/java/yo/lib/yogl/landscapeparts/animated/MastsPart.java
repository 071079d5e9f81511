/*
 * Sways each child of the masts container. Attach wraps every child in a Mast with its starting y,
 * a random phase and a speed; each timer tick then advances the phase and sets rotation and y from
 * its sine. Wind sets the sway amplitude to half the absolute 2D wind speed, and the timer runs
 * only while playing and that speed exceeds 2. Light changes retint every mast for
 * ShipsPart.distances[0].
 */
package yo.lib.yogl.landscapeparts.animated;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Stage;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.util.DelayTimer;
import yo.lib.yogl.stage.landscape.LandscapePart;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class MastsPart extends LandscapePart {

	/**
	 * Empty until attach and again after detach, so ticks and retints in between touch nothing.
	 */
	private Mast[] masts;
	private float swayAmplitude = 1;
	private DelayTimer timer;
	
	private EventListener tickListener = new EventListener() {

		@Override
		public void onEvent(Event event) {
			int n = masts.length;
			double PI2 = 2 * Math.PI;
			for (int i=0;i<n;i++){
				Mast mast = masts[i];
				float angle = mast.angle;
				float speed = mast.speed;
				
				// Each tick the phase grows by speed divided by Logger.minScale and wraps to 0
				// past 2π.
				angle += speed / Logger.minScale;
				if (angle > PI2) angle = 0;
				mast.angle = angle;
				
				DisplayObject m = mast.display;
				// The amplitude is in degrees and is converted to radians; amplitude 3 at a sine
				// peak gives about 0.052 rad.
				m.setRotation((float)(mast.amplitude * Math.sin(angle) / 180 * Math.PI));
				// Each mast bobs up to 2 units above and below its base y.
				m.setY((float)(mast.baseY + 2 * Math.sin(angle)));
			}
		}
	};

	public MastsPart() {
		super("masts_mc");
		swayAmplitude = 0.034906585F;
		// A delay of 33 ms between ticks gives about 30 ticks per second.
		timer = new DelayTimer(33);
		masts = new Mast[0];
	}
	
	@Override
	protected void doAttach() {
		DisplayObjectContainer mastContainer = getContentContainer();
		
		int n = mastContainer.children.size();
		masts = new Mast[n];
		
		for (int i=0;i<n;i++) {
			DisplayObject m = mastContainer.getChildAt(i);
			Mast mast = new Mast(m);
			mast.baseY = m.getY();
			mast.angle = (float)(Math.random() * Math.PI * 2);
			// Speed is the base value times a factor from 1 up to 1.25.
			mast.speed = (float)(swayAmplitude * (1 + Math.random() / 4));
			masts[i] = mast;
		}
		
		updateWind();
		timer.onTick.add(tickListener);
	}
	
	@Override
	protected void doDetach() {
		masts = new Mast[0];
		timer.onTick.remove(tickListener);
	}
	
	@Override
	protected void doPlay(boolean play) {
		updateTimer();
	}
	
	@Override
	protected void doStageModelChange(YoStageModelDelta delta) {
		
		// Weather changes return early, but updateWind also retints and re-checks the timer.
		if (delta.all || delta.weather) {
			updateWind();
			return;
		}
		if (delta.light) {
			updateColor();
			return;
		}
	}
	
	private void updateWind() {
		float windSpeed2d = this.stageModel.getWindSpeed2d();
		// For example, a wind speed of -6 gives an amplitude of 3 degrees.
		float amp = Math.abs(windSpeed2d) / 2;

		for (int i=0;i<masts.length;i++){
			masts[i].amplitude = amp;
		}
		updateColor();
		updateTimer();
	}
	
	private void updateColor() {
		// The Stage's shared temporary buffer is filled and applied straight away.
		float[] v = Stage.getInstance().tempColorTransform;
		stageModel.findColorTransform(v, ShipsPart.distances[0]);
		int n = masts.length;
		for (int i=0;i<n;i++){
			DisplayObject m = masts[i].display;
			ColorTransforms.apply(m, v);
		}
	}
	
	private void updateTimer(){
		boolean running = false;
		boolean play = isPlay();
		float windSpeed2d = stageModel.getWindSpeed2d();
		running = play && (Math.abs(windSpeed2d) > 2);
		timer.setRunning(running);
	}
	
}
