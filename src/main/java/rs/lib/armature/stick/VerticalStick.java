/*
 * Simulates a swinging stick angle in degrees by Verlet-style steps on a timer and writes it to
 * the target's rotation. Setters for gravity scale, offset and damping mark the state dirty and
 * start the timer. Each tick pulls the angle toward a rest point, clamps it and pushes it to the
 * target. When motion falls below a threshold, dirty clears and the timer stops. dispatcher
 * signals each change of the angle value.
 */
package rs.lib.armature.stick;

import rs.lib.Logger;
import rs.lib.display.DisplayObject;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class VerticalStick {
	/**
	 * 25 frames per second gives a time step of 0.04 s.
	 */
	private static float framesPerSecond = 25;

	private String name;
	private boolean enabled = false;
	private DelayTimer ticker;

	protected DisplayObject target;
	private float gravityScale = 1;
	private float damping = 0.8f;
	private float offset = 0f;

	private float angle = 0;

	public float maxAngle = 90;
	private float prevAngle = 0;

	private float timeStep;

	public Signal dispatcher;

	private boolean dirty = false;
	private boolean disposed = false;
	private EventListener tickListener = new EventListener() {
		@Override
		public void onEvent(Event event) {
			tick(event);
		}
	};


	public VerticalStick () {
		this(null);
	}

	public VerticalStick (DisplayObject target) {
		this.target = target;
		dispatcher = new Signal();
		
		timeStep = 1/framesPerSecond;
		// The delay is 1000 × 0.04 = 40 ms, scaled by Logger.minScale and truncated to whole
		// milliseconds.
		long delay = (long)(Math.max(0f, 1000f * timeStep) * Logger.minScale);
		ticker = new DelayTimer(delay);
		ticker.onTick.addListener(tickListener);
		
		enabled = true;
		// dirty is still false here, so the timer stays stopped until a setter marks the state
		// dirty.
		updateTicker();
	}
	
	public void dispose () {
		ticker.onTick.removeListener(tickListener);
		ticker.stop();
		
		disposed = true;
	}
	
	
	private void tick (Event event) {
		// Ticks arriving after dispose are logged and ignored.
		if (disposed) {
			Logger.logSevere("VerticalStick.tick(), the object instanceof already disposed");
			return;
		}
		
		update();
		pushAngle();
	}

	private void update () {
		float force = computeForce();
		
		float dx = angle - prevAngle;
		// Next angle = angle + damping × velocity + force × dt². For example, angle 10, prevAngle
		// 10, gravity 1 and offset 0 give force -10 and x = 10 - 10 × 0.0016 = 9.984.
		float x = damping * dx + force * timeStep * timeStep + angle;
		prevAngle = angle;
		
		float a = x;
		boolean limited = false;
		float max = maxAngle;
		// at a limit the angle is clamped and the previous angle mirrored, so the stick bounces back
		if (a > max) {
			// The upper limit is maxAngle, but the lower one is fixed at -90. With max 90,
			// prevAngle 85 and x 95, prevAngle becomes 95 and a becomes 90, so the next velocity
			// is -5.
			prevAngle = max - prevAngle + max;
			a = max;
			limited = true;
		}
		else if (a < -90) {
			prevAngle = -90 - prevAngle + -90;
			a = -90;
			limited = true;
		}
		updateAngle(a);
		
		// Simulation stops when velocity plus force step is under 0.01, or when resting at a limit
		// with velocity under 0.01.
		if (Math.abs(dx) + Math.abs(force * timeStep * timeStep) < 0.01f || (Math.abs(dx) < 0.01f && limited)) {
			dirty = false;
			updateTicker();
		}
	}
	
	private float computeForce () {
		// The force pulls toward zero; with nonzero gravity the rest angle is offset /
		// gravityScale.
		float f = -angle * gravityScale;
		
		return f + offset;
	}

	private void pushAngle () {
		applyAngle(angle);
	}

	protected void applyAngle (float angle) {
		if (target == null) return;
		
		// The angle is kept in degrees and converted to radians only here.
		target.setRotation((float)(angle * Math.PI/180));
	}

	public DisplayObject getTarget() {
		return target;
	}

	public void setTarget(DisplayObject target) {
		this.target = target;
		pushAngle();
	}


	public void setGravityScale(float scale) {
		if (gravityScale == scale) return;
		
		gravityScale = scale;
		dirty = true;
		updateTicker();
	}

	public void setOffset (float value) {
		if (offset == value) return;
		
		offset = value;
		dirty = true;
		updateTicker();
	}

	public void reset () {
		// Zeroing both angles removes any velocity; dirty and the timer are left as they are.
		updateAngle(0);
		prevAngle = angle;
		pushAngle();
	}
	
	public void setDamping (float value) {
		// Unlike the other setters, there is no equality check, so every call marks the state
		// dirty.
		this.damping = value;
		dirty = true;
		updateTicker();
	}

	public void setEnabled (boolean value) {
		if (enabled == value) return;
		enabled = value;
		updateTicker();
	}
	
	private void updateTicker () {
		boolean run = enabled && dirty;
		if (ticker.isRunning() == run) return;
		
		if (run)
			ticker.start();
		else
			ticker.stop();
	}

	private void updateAngle(float value) {
		// Listeners are signaled only on an actual change of value.
		if (angle == value) return;
		
		angle = value;
		dispatcher.dispatch(null);
	}
	
	public void setName (String name) {
		this.name = name;
	}
}
