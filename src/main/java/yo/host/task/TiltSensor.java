/*
 * Turns accelerometer readings into a smoothed roll and pitch pair and detects shake gestures.
 * Every sensor event goes to shake detection first. Tilt is computed only in active mode: it is
 * adjusted for display rotation, low-pass filtered and mapped to a fixed range, then published by
 * updateTilt through tiltSignal. setEnabled and setSensorActive both rerun updateRegistration,
 * which picks the listener rate or leaves the listener unregistered.
 */
package yo.host.task;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import rs.lib.App;
import rs.lib.display.Point2;
import rs.lib.event.Signal;

public class TiltSensor {
	private SensorEventListener listener = new SensorEventListener() {

		@Override
		public void onSensorChanged (SensorEvent event) {
			float[] values = event.values;

			detectShake(values);
			if (!sensorActive) {
				return;
			}

			float gx = values[0];
			float gz = values[2];

			// For the two landscape rotations, gx is taken from the y axis with a sign that
			// depends on the direction. ROTATION_180 and ROTATION_0 keep the raw x value.
			switch (display.getRotation()) {
			case Surface.ROTATION_90:
				gx = -values[1];
				gz = values[2];
				break;
			case Surface.ROTATION_180:
				// not supported
				break;
			case Surface.ROTATION_270:
				gx = values[1];
				gz = values[2];
				break;
			case Surface.ROTATION_0:
				break;

			}

			// Dividing by 9.8 expresses the readings in units of gravity, near -1..1, so asin can
			// take them.
			gx /= 9.8f;
			gz /= 9.8f;

			// The filter keeps 95% of the previous value. The NaN set when the sensor is enabled
			// lets the first sample pass through unfiltered.
			if (!Float.isNaN(filteredRoll)) {
				float filter = 0.05f;
				gx = filter * gx + (1f - filter) * filteredRoll;
				gz = filter * gz + (1f - filter) * filteredPitch;
			}
			filteredRoll = gx;
			filteredPitch = gz;

			float roll = (float)Math.asin(-gx);
			// Readings beyond 1 g make asin return NaN, so the angle is pinned to the matching
			// right angle.
			if (Float.isNaN(roll)) {
				roll = gx < 0 ? (float)(Math.PI / 2) : (float)-(Math.PI / 2);
			}

			float pitch = (float)Math.asin(gz);
			if (Float.isNaN(pitch)) {
				pitch = (float)(Math.PI / 2);
			}

			// Roll under 45 degrees is doubled and larger roll is pushed to 90 degrees. The result
			// is clamped to 50 degrees (0.8727 rad) and scaled to plus or minus pi/2. For example,
			// 10 degrees becomes 20 degrees, which is 0.4 of the limit, or about 0.63 rad.
			if (Math.abs(roll) < Math.PI * 0.25) {
				roll = roll * 2f;
			}
			else {
				roll = roll > 0 ? (float)(Math.PI / 2) : -(float)(Math.PI / 2);
			}

			float maxRoll = 0.87266463f; // rad
			if (roll > maxRoll) {
				roll = maxRoll;
			}

			if (roll < -maxRoll) {
				roll = -maxRoll;
			}

			roll = roll / maxRoll; // normalize
			roll *= Math.PI / 2;

			float expectedPitch = 0.34906584f; // rad
			// Pitch below 20 degrees is raised to 20. The span from 20 to 80 degrees (1.0472 rad
			// is 60 degrees) then maps to -pi/4..pi/4, so 50 degrees gives 0.5 and then 0.
			pitch = pitch < expectedPitch ? expectedPitch : pitch;
			pitch = (pitch - expectedPitch) / 1.0471976f;
			pitch = (float)((pitch - 0.5) * Math.PI / 2);
			updateTilt(roll, pitch);
		}

		/**
		 * Look for repeated spikes in y- and z-axis acceleration.
		 */
		private void detectShake (float[] values) {
			long t = System.currentTimeMillis();
			// reset the spike count after a pause
			if (t - lastSpikeTime > 500) {
				shakeCount = 0;
			}

			long dt = t - lastSampleTime;
			// wait until 100ms passes since last check to reduce load
			if (dt > 100) {
				// rate of the acceleration change
				float dx = (Math.abs(values[1] + values[2] - lastValues[1] - lastValues[2]) / dt) * 10000;
				// For example, a combined y plus z change of 4 over 110 ms gives about 364 and
				// counts as a spike. Two spikes no more than 500 ms apart fire shakeSignal, at
				// most once per second.
				if (dx > 350) {
					shakeCount++;
					if (shakeCount >= 2) {
						if (t - lastTriggerTime > 1000) {
							lastTriggerTime = t;
							shakeCount = 0;
							shakeSignal.dispatch(null);
						}
					}
					lastSpikeTime = t;
				}
				lastSampleTime = t;
			}
			lastValues[0] = values[0];
			lastValues[1] = values[1];
			lastValues[2] = values[2];
		}

		@Override
		public void onAccuracyChanged (Sensor sensor, int accuracy) {
		}
	};
	private float rollThreshold = 0.01f; // rad
	private float pitchThreshold = 0.05f; // rad;

	public Signal shakeSignal = new Signal();

	public Signal tiltSignal = new Signal();

	private boolean enabled = false;

	private boolean registered = false;

	private long lastTriggerTime;

	private float[] lastValues = new float[3];

	private long lastSpikeTime;

	private long lastSampleTime;

	private int shakeCount;

	private boolean sensorActive = false;

	private Point2 tilt = new Point2();

	private SensorManager sensorManager;

	private Sensor sensor;

	private Display display = ((WindowManager)App.getInstance().getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

	private float filteredRoll = Float.NaN;

	private float filteredPitch = Float.NaN;

	public void setEnabled (boolean v) {
		if (enabled == v) return;
		enabled = v;
		if (v) {
			filteredRoll = Float.NaN;
			filteredPitch = Float.NaN;
		}
		updateRegistration();
	}

	/**
	 * Active mode listens at the game sensor rate. It is intended for the
	 * continuous reflection of sensor changes to the point. In passive mode it
	 * listens at the UI sensor rate just to detect shake gestures.
	 */
	public void setSensorActive (boolean value) {
		if (sensorActive == value) return;
		sensorActive = value;
		if (!sensorActive) {
			// put to home position
			updateTilt(0, 0);
		}

		updateRegistration();
	}

	private void updateRegistration () {
		if (sensorManager == null) {
			sensorManager = (SensorManager)App.getInstance().getContext().getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		}

		boolean register = enabled;
		// The listener is always removed first so that a rate change takes effect. It is
		// registered again only while the sensor is enabled.
		if (registered) {
			sensorManager.unregisterListener(listener, sensor);
			registered = false;
		}

		if (!register) {
			return;
		}

		int rate;
		if (sensorActive) {
			rate = SensorManager.SENSOR_DELAY_GAME;
		}
		else {
			rate = SensorManager.SENSOR_DELAY_UI;
		}
		sensorManager.registerListener(listener, sensor, rate);
		registered = true;
	}

	private synchronized void updateTilt (float roll, float pitch) {
		// An update is published only when roll or pitch moves past its threshold. Smaller changes
		// leave the stored tilt untouched.
		if (Math.abs(tilt.x - roll) < rollThreshold && Math.abs(tilt.y - pitch) < pitchThreshold) return;
		tilt.x = roll;
		tilt.y = pitch;
		tiltSignal.dispatch(null);
	}

	public synchronized Point2 getTilt () {
		// The same Point2 instance is returned each time, so callers see later updates in it.
		return tilt;
	}

}
