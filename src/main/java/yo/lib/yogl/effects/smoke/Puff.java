/*
 * Animates one sprite of a smoke plume, stepping its position, scale, rotation and alpha once per
 * tick of its owning Smoke. start resets the motion from the Smoke's current parameters and runs a
 * first tick. motionTick advances the state on each later tick and recomputes the alpha phase once
 * the elapsed time passes myNextTimeMs, while onSmokeChange re-reads parameters after the Smoke
 * changes. When alpha drops below zero the puff is hidden and marked finished, so the Smoke can
 * pool it and restart it later.
 */
package yo.lib.yogl.effects.smoke;

import rs.lib.Logger;
import rs.lib.display.DisplayObject2;

public class Puff {
	/**
	 * Set by finish; Smoke reads it after each tick and clears it when it takes the puff back out
	 * of the pool.
	 */
	public boolean finished = false;
	private long myStartMs;
	private float myAlpha = 1.0f;
	private float myAlphaDelta = 0;
	private float myStartAlpha = 0;
	private float myTopAlpha = 0;
	private long myTopAlphaPhaseMs = 0;
	private long myFadeAlphaPhaseMs = 0;
	private float myAlphaSpeed = 0;
	private float myStartScale = 0;
	private float myScaleDelta = 0;
	private float myRotationDelta = 0;
	/**
	 * Elapsed time since myStartMs at which the alpha phase must be recomputed.
	 */
	private long myNextTimeMs = 0;
	private float x = 0, y = 0, dx = 0, dy = 0, ddy = 0, myStartDx = 0, myStartDy = 0;
	private DisplayObject2 myBody;
	private Smoke mySmoke;
	
	public Puff(DisplayObject2 puff, Smoke smoke) {
		myBody = puff;
		mySmoke = smoke;
		// The body is attached once here and stays a child of the smoke while pooled; only dispose
		// detaches it.
		smoke.addChild(puff);
	}

	public void dispose() {
		mySmoke.removeChild(myBody);
		mySmoke = null;
	}

	void motionTick(long currentMs) {
		// start sets myNextTimeMs to 0, so the first tick always computes the alpha phase.
		if ((currentMs - myStartMs) >= myNextTimeMs) {
			updateTimeState(currentMs);
		}
		
		myAlpha += myAlphaDelta;

		// Once the alpha goes negative the puff is hidden and marked finished, and movement for
		// this tick is skipped.
		if (myAlpha < 0) {
			finish();
			return;
		}
		
		updateLight();
		
		x += dx;
		// Velocity is updated before position, so ddy already acts on the first tick.
		dy += ddy;
		y += dy;
		myBody.setX(x);
		myBody.setY(y);

		// Scale stays uniform and is read back from the body's X scale on each tick.
		float scale = myBody.getScaleX() + myScaleDelta;
		myBody.setScaleX(scale);
		myBody.setScaleY(scale);
		myBody.setRotation(myBody.getRotation() + myRotationDelta);
	}
	
	public void updateLight() {	
		float[] ct = myBody.requestColorTransform();
		ct[0] = 1f;
		ct[1] = 1f;
		ct[2] = 1f;
		// Only the alpha entry varies; the other entries are fixed at 1 or 0 on every call.
		ct[3] = myAlpha;
		ct[4] = 0f;
		ct[5] = 0f;
		ct[6] = 0f;
		ct[7] = 0f;
		
		myBody.applyColorTransform();
	}

	void onSmokeChange(long currentMs) {
		if (currentMs == -1) {
			Logger.logSevere("handleSmokeChange(), currentMs instanceof undefined");
		}
		updateTimeState(currentMs);
		updateDx();

		// speed up smoke relative boost
		float dstDelta = mySmoke.scaleSpeed / mySmoke.getTickDelay();
		// The scale delta is only ever raised here, so a smoke change can speed up growth but
		// never slow it.
		if (dstDelta > myScaleDelta) {
			myScaleDelta = dstDelta;
		}

	}
	
	private void updateTimeState(long currentMs) {
		if (currentMs == -1) {
			Logger.logSevere("updateTimeState(), currentMs instanceof undefined");
			return;
		}
		long t = currentMs - myStartMs;
		float alpha = 0;
		float alphaDelta = 0;
		long nextTimeMs = 0;
		
		// Coefficients are re-read only when the smoke's alpha speed has not dropped below the
		// stored one, so a lower speed leaves this puff's snapshot in place.
		if (mySmoke.alphaSpeed >= myAlphaSpeed) {
			// if smoke alpha speed increased, re-read alpha coefficients
			readSmokeAlpha();
		}
		float tickDelay = mySmoke.getTickDelay();
		
		// Three phases: rise from start to top alpha until myTopAlphaPhaseMs, hold until
		// myFadeAlphaPhaseMs, then fade at myAlphaSpeed per second.
		if (t <= myTopAlphaPhaseMs) {
			// The per-tick step is the alpha gap divided by the number of ticks in the rise phase;
			// e.g. 0.2 to 1.0 over 500 ms at a 50 ms tick gives 0.8/10 = 0.08.
			alphaDelta = (myTopAlpha - myStartAlpha) / (myTopAlphaPhaseMs / tickDelay);
			alpha = myStartAlpha + t * myAlphaDelta / tickDelay;
			nextTimeMs = myTopAlphaPhaseMs;
		}
		else if (t <= myFadeAlphaPhaseMs) {
			alpha = myTopAlpha;
			alphaDelta = 0;
			nextTimeMs = myFadeAlphaPhaseMs;
		}
		else {
			// E.g. a 66.7 ms tick and alphaSpeed 0.05 give -0.05/15 ≈ -0.0033 per tick, so alpha 1
			// needs about 300 ticks.
			alphaDelta = -myAlphaSpeed /  (1000.0f / tickDelay);
			alpha = myTopAlpha + (t - myFadeAlphaPhaseMs) * alphaDelta / tickDelay;
			// The large boundary keeps motionTick from recomputing during the fade; only
			// onSmokeChange does so then.
			nextTimeMs = 1000000;
		}
		myAlpha = alpha;
		myAlphaDelta = alphaDelta;
		myNextTimeMs = nextTimeMs;
		
	}
	

	public void start(long currentTimeMs) {
		myStartMs = currentTimeMs;
		myNextTimeMs = 0;
		readSmokeAlpha();
		myAlpha = 1;
		myAlphaDelta = 0;
		p_reset();
		float ticksPerSecond = mySmoke.getTicksPerSecond();

		// start direction with windComponentX smoke direction bias
		float windSpeed = mySmoke.getDynamicWindSpeed();
		// angle is the length of the vector (5, windSpeed), so absDx and absDy split spreadRadius
		// along it; wind 0 gives absDx = spreadRadius and absDy = 0, and wind 5 gives each about
		// 0.707·spreadRadius.
		float angle = (float) Math.sqrt(windSpeed * windSpeed + 25);
		float absDx = mySmoke.spreadRadius * 5.0f / angle;
		float absDy = mySmoke.spreadRadius * windSpeed / angle;
		myStartDx = (randomiseRange(-absDx, absDx) / ticksPerSecond);
		myStartDy = (randomiseRange(-absDy, absDy) / ticksPerSecond);
		
		updateDx();
		updateDy();
		// The random spin is at most π/4 per second, converted to a per-tick step.
		myRotationDelta = (randomiseRange(-0.5f * (float) Math.PI /2, 0.5f * (float) Math.PI /2) / ticksPerSecond);
		myBody.setRotation(0);
		
		myStartScale = randomiseRange(mySmoke.startScaleRange.getMin(), mySmoke.startScaleRange.getMax());
		myBody.setScaleX(myStartScale);
		myBody.setScaleY(myStartScale);
		myScaleDelta = mySmoke.scaleSpeed / ticksPerSecond;
		myBody.setVisible(true);
				
		// Runs the first tick at once, so the alpha and placement apply before the next timer
		// tick.
		motionTick(currentTimeMs);
	}

	private void readSmokeAlpha() {
		myStartAlpha = mySmoke.startAlpha;
		myTopAlpha = mySmoke.topAlpha;
		myTopAlphaPhaseMs = mySmoke.topAlphaPhaseMs;
		myFadeAlphaPhaseMs = mySmoke.fadeAlphaPhaseMs;
		myAlphaSpeed = mySmoke.alphaSpeed;
	}

	public void finish() {
		myBody.setVisible(false);
		finished = true;
	}
	
	private void updateDx() {
		float ticksPerSecond = mySmoke.getTicksPerSecond();
		// Random start drift plus wind drift per tick; onSmokeChange recomputes it, so live puffs
		// follow wind changes.
		dx = myStartDx + mySmoke.windDx / ticksPerSecond;
	}

	private void updateDy() {
		float ticksPerSecond = mySmoke.getTicksPerSecond();
		
		// Constant upward push of 5.4 per second, plus a small per-tick-squared acceleration in
		// ddy.
		dy = myStartDy - 5.4f / ticksPerSecond;
		ddy = -0.2f / (ticksPerSecond * ticksPerSecond);
	}

	private void p_reset() {
		x = 0;
		dx = 0;
		y = 0;
		dy = 0;
		ddy = 0;
	}

	public DisplayObject2 getBody() {
		return myBody;
	}

	private static float randomiseRange(float left, float right) {
		// Uniform value in [left, right).
		return (float)(left + Math.random() * (right - left));
	}
	
}
