/*
 * Turns a drag into inertial scrolling along one axis. The touch callbacks record timestamped
 * positions, and computeVelocity turns the last 150 ms of them into a speed in inches per
 * millisecond. startFling then starts a 16 ms timer, whose listener slows that speed by 5% per 60
 * fps frame and sends an InertiaEvent through dispatcher with each frame's pixel displacement.
 * onTouchDown must come before onTouchMove and startFling, because they do nothing until it
 * creates the sample list. destroy must be the last call, since it leaves the timer null.
 */
package rs.lib.ui;

import android.view.MotionEvent;

import java.util.ArrayList;

import rs.lib.ScreenInfo;
import rs.lib.display.Point2;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.ui.button.Keyframe;
import rs.lib.util.CoreUtil;
import rs.lib.util.DelayTimer;

public class FlingTracker {
	
	public static class InertiaEvent extends Event{
		/** Displacement along the orientation axis for one frame, in pixels. */
		public float velocity;
		
		public InertiaEvent(float velocity){
			super("inertia");
			this.velocity = velocity;
		}
		
	}
	
	private DelayTimer frameTimer;
	/**
	 * Wall-clock time of the previous tick; startFling resets it so the first tick measures from
	 * the start of the fling.
	 */
	private long lastFrameTime;
	/**
	 * In inches per millisecond, as computeVelocity returns it; the frame listener scales it to
	 * pixels per frame.
	 */
	private float velocity;
	/**
	 * Once the decayed speed falls below this, the timer stops.
	 */
	private float minVelocity;
	private float maxVelocity;

	/**
	 * Chooses which MotionEvent coordinate is stored as Point2.x, the only coordinate the velocity
	 * math reads.
	 */
	private boolean horizontal;
	private String orientation;

	private ArrayList<Keyframe> samples;
	public Signal dispatcher;
	
	public FlingTracker(){
		this.dispatcher = new Signal();
		this.horizontal = true;
		this.velocity = 0;
		this.minVelocity = 0.0001f;
		this.maxVelocity = (float)0.1;
		this.lastFrameTime=-1;
		this.orientation = "horizontal";
		this.frameTimer = new DelayTimer(16);
		this.frameTimer.onTick.addListener(this.frameListener);
	}
	
	public void destroy(){
		// Unhooks the listener before stopping so a pending tick can't reach the tracker; the
		// timer is then nulled, and any later startFling or stopFling would fail on it.
		this.frameTimer.onTick.removeListener(this.frameListener);
		this.frameTimer.stop();
		this.frameTimer = null;
	}
	
	public void onTouchDown(MotionEvent e){
		// Each touch down starts a new list, so samples from an earlier gesture never affect this
		// one.
		this.samples = new ArrayList<Keyframe>();
		Point2 p = new Point2(this.horizontal?e.getX():e.getY(), this.horizontal?e.getY():e.getX());
		long t = System.currentTimeMillis();
		this.samples.add( new Keyframe(t,p) );
	}
	
	public void onTouchMove(MotionEvent e){
		if (this.samples==null) return;
		long t = System.currentTimeMillis();
		Point2 p = new Point2(this.horizontal?e.getX():e.getY(), this.horizontal?e.getY():e.getX());
		Keyframe kf = new Keyframe(t,p);
		Keyframe prev = this.samples.get(this.samples.size()-1);
		if (prev==null)
			return;
		// The Keyframe fields are reused to hold the step from the previous sample: startValue is
		// the pixel distance along the axis and endValue the elapsed milliseconds.
		kf.startValue = p.x-prev.target.x;
		kf.endValue = t-prev.time;
		this.samples.add(kf);
	}
	
	public void onTouchCancel(MotionEvent e){
		
	}
	
	public void onTouchUp(MotionEvent e){
		
	}
	
	private EventListener frameListener = new EventListener() {
		
		@Override
		public void onEvent(Event e) {
			final long wall_t = System.currentTimeMillis();
			final long dt = wall_t - FlingTracker.this.lastFrameTime;
			FlingTracker.this.lastFrameTime = wall_t;
			
			// Counts how many 60 fps frames the elapsed time covers, so late ticks catch up: dt 33
			// ms gives 2 steps, and dt 8 ms gives 0, so that tick sends nothing.
			int nt = Math.round (dt / (1000f / 60));	// normalized time
			float v = 0;
			
			for (int i=0; i<nt; i++){
				// Inches/ms × pixels/inch × ms per frame gives pixels per frame; at dpi 160 a
				// speed of 0.001 gives about 2.67 px.
				v = FlingTracker.this.velocity * ScreenInfo.dpi * (1000f/60f);
				FlingTracker.this.velocity *= 0.95f;
				// The step that drops below the threshold sends no event; the fling ends there.
				if (Math.abs(FlingTracker.this.velocity) < FlingTracker.this.minVelocity){
					FlingTracker.this.frameTimer.stop();
					return;
				}
				InertiaEvent ev = new InertiaEvent(v);
				FlingTracker.this.dispatcher.dispatch(ev);
			}
		}
	};
	
	public float computeVelocity(){
		final long t = System.currentTimeMillis();

		// drop samples older than 150 ms
		while (this.samples.size() != 0 && t-this.samples.get(0).time >= 150){
			this.samples.remove(0);
		}
		
		if (this.samples.size() == 0) return 0;
		
		// Sums the per-step deltas of the samples that are left; the first remaining sample still
		// counts its step from a sample that was dropped.
		long wall_dist=0, wall_t=0;
		for (int i=0; i<this.samples.size(); i++){
			Keyframe k = this.samples.get(i);
			wall_dist += k.startValue;
			wall_t += k.endValue;
		}
		
		// Under 20 ms of total movement counts as no fling, which also keeps the division below
		// away from zero.
		if (wall_t < 20) return 0f;
		
		// Pixels are turned into inches first, so 320 px over 100 ms at dpi 160 gives 2 / 100 =
		// 0.02 inches per ms.
		float v = ((float) wall_dist / ScreenInfo.dpi) / wall_t;

		return v;
	}
	
	public void startFling(){
		if (this.samples == null) return;
		this.velocity = this.computeVelocity();
		// Only a positive speed is compared with the cap; negative speeds stay as computed.
		if (this.velocity > this.maxVelocity)
			this.velocity = this.maxVelocity;
		// Without this, the first tick's dt would run from an old fling or from -1, and catch-up
		// would send a burst of frames.
		this.lastFrameTime = System.currentTimeMillis();
		this.frameTimer.start();
	}
	
	public void stopFling(){
		this.velocity = 0;
		this.frameTimer.stop();
	}
	
	public void setOrientation(String orientation){
		if (CoreUtil.equalsNullSafe(this.orientation, orientation))
			return;
		this.orientation = orientation;
		// Any value other than "vertical", null included, means horizontal; the change only
		// affects samples recorded afterwards.
		this.horizontal = !CoreUtil.equalsNullSafe(this.orientation, "vertical");
	}
	
}
