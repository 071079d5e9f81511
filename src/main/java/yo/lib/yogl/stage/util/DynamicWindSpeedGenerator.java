/*
 * Produces a value that wanders randomly around a base value while playing. Each DelayTimer tick
 * moves the value from the start of the current segment toward a random target in [base -
 * loRadius, base + hiRadius], by a distance the interpolation functor computes from the elapsed
 * seconds. When the distance covered passes the target, the value snaps to it and a new segment
 * starts there. Changing the base, either radius or the fps sets myLastValue to NaN, so the next
 * tick restarts the segment from the base value. onChange fires on every value update.
 */
package yo.lib.yogl.stage.util;

import java.util.Date;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.Signal;
import rs.lib.util.DelayTimer;

public class DynamicWindSpeedGenerator {
	
		private boolean myIsDebug = false;
		
	 	private float myDebugDv = 0.05f;

		
		private float myBaseValue = 0;
		private float myHiRaduis = 0;
		private float myLoRadius = 0;
		private float myValue = 0;
		/**
		 * NaN means there is no segment in progress; the next tick starts one.
		 */
		private float myLastValue = Float.NaN;
		private float myNextValue;
		private Date  myLastTime = null;
		private boolean myIsPlay = false;
		private float myFps = 25f;
		private DelayTimer myTimer;
		
		public DynamicWindSpeedGenerator () {
			setRadius(2);
			
			// 40 ms matches the default 25 fps (1000 / 25).
			myTimer = new DelayTimer( (long) (Logger.minScale * 40) );
			myTimer.onTick.addListener(interpolationTick);
			
		}
		
		public void dispose () {
			myTimer.onTick.removeListener(interpolationTick);
			myTimer.stop();
		}
		
		private EventListener interpolationTick = new EventListener() {
			
			@Override
			public void onEvent(Event event) {
				if(myIsDebug) { 
					debugInterpolationTick();
					return;
				}
				
				if(Float.isNaN(myLastValue)) {
					// The segment restarts from the base value, not the current value, and myValue
					// is left unchanged for this tick.
					startInterpolation(myBaseValue);
					return;
				}
				
				if(myLastTime == null) {
					// myLastTime is set together with myLastValue in startInterpolation, so a
					// non-NaN last value always comes with a time.
					throw new RuntimeException("myLastTime is null, myLastValue=" + myLastValue);
				}
					
				float time = ((new Date().getTime()) - myLastTime.getTime()) / 1000.0f;
				float displacement = myInterpolationFunctor.f(time);
				
				// The functor gives only a magnitude, so the sign follows the direction to the
				// target: from 10 toward 8 with f = 0.5, the value becomes 9.5.
				if((myNextValue - myLastValue) < 0) {
					displacement = -displacement;
				}
				
				myValue = myLastValue + displacement;
				
				// check for next displacement target
				if(Math.abs(displacement) > Math.abs(myNextValue - myLastValue)) {
					myValue = myNextValue;
					dispatchValueChange();
					startInterpolation(myValue);
					return;
				}
				
				dispatchValueChange();
			}
		};
		
		private void startInterpolation (float baseValue) {
			myLastValue = baseValue;
			myLastTime = new Date();
			// The target is uniform in [getMin(), getMax()).
			myNextValue = (float) ((getMin() + Math.random() * (getMax() - getMin())));
		}
		
		public boolean isPlay() {
			return myIsPlay;
		}

		public void setPlay(boolean isPlay) {
			if(myIsPlay == isPlay) return;
			myIsPlay = isPlay;
			validateTimer();
			
		}
		
		private void validateTimer() {
			boolean isLive = myIsPlay;
			if(myTimer.isRunning() == isLive) return;
			
			if(isLive) {
				myTimer.start();
			} else {
				myTimer.stop();
			}
			
			if(isLive == false) {
				// Pausing drops the segment, so on resume the time spent paused does not count
				// toward the displacement.
				invalidateInterpolation();
			}
		
			
		}

		public float getValue() {
			return myValue;
		}
		
		public void setBaseValue (float v) {
			if(Float.isNaN(v)) {
				Logger.failWith("v is NaN");
				return;
			}
			
			if(myBaseValue == v) return;
			
			myBaseValue = v;
			// The value jumps straight to the new base and the next tick starts a new segment.
			myValue = myBaseValue;
			invalidateInterpolation();
		}
		
		public float getBaseValue() {
			return myBaseValue;
		}
		
		public void setRadius (float radius) {
			if(
					myHiRaduis == radius &&
					myLoRadius == radius
			) return;
			myHiRaduis = radius;
			myLoRadius = radius;
			invalidateInterpolation();
		}
		
		public void setHiRadius (float hiRadius) {
			if(myHiRaduis == hiRadius) return;
			myHiRaduis = hiRadius;
			invalidateInterpolation();
		}
		
		public void setLoRadius (float loRadius) {
			if(myLoRadius == loRadius) return;
			myLoRadius = loRadius;
			invalidateInterpolation();
		}
		
		public void setInterpolationFunctor (InterpolationFunctor interpolationFunctor) {
			myInterpolationFunctor = interpolationFunctor;
		}
		
		
		
		
		///////
		/// private
		///////
		
		private float getMax () {
			return myBaseValue + myHiRaduis;
		}

		private float getMin () {
			return myBaseValue - myLoRadius;
		}
		
		private void invalidateInterpolation() {
			myLastValue = Float.NaN;
		}
		
		private void dispatchValueChange() {
			onChange.dispatch(null);
		}
		
		///////////////////////////////////////////////////
		// debug
		private void debugInterpolationTick () {
			
			// Debug mode makes a triangle wave that turns back near ±10, moving 0.05 per tick.
			if(Math.abs(myValue + myDebugDv) > 10.0f) {
				myDebugDv = -myDebugDv;
			}
			
			myValue += myDebugDv;
			dispatchValueChange();
		}

		public void setFps(float fps) {
			if(myFps == fps) return;
			myFps = fps;
			validateDelay();
			
			invalidateInterpolation();
		}
		
		private void validateDelay () {
			// Scaled by Logger.minScale; max clamps a negative result to 0.
			long dt = (long) Math.max(0, 1000.0f / myFps * Logger.minScale);
			myTimer.setDelay(dt);
		}
		
		/////////////
		// interpolation InterpolationFunctor
		
		
		private InterpolationFunctor myInterpolationFunctor = new DynamicWindSpeedGenerator.SimpleInterpolationFunctor(1.0f, 5.0f);	
		
		public static abstract class InterpolationFunctor {
			public float v; // velocity
			public float a; // acceleration
			
			public InterpolationFunctor(float v, float a) {
				super();
				this.v = v;
				this.a = a;
			}
			
			public abstract float f(float time); // in seconds
		
		}
		
		public static class SimpleInterpolationFunctor extends InterpolationFunctor {
			public SimpleInterpolationFunctor(float v, float a) {
				super(v, a);
			}

			@Override
			public float f(float time) {
				// Constant acceleration from initial velocity v: with v=1, a=5 and t=2, the result
				// is 2 + 10 = 12.
				return v * time + a * time * time / 2.0f;
			}
		}
		
		//////////////////////////////
		// global signals
		
		public Signal onChange = new Signal();

	}
