/*
 * Drives a plane through a scripted landing: flyIn, then landing, then taxi, then finish. doStart
 * moves the plane back by the distance it covers in four seconds and opens a looping engine sound
 * at zero volume. Each onTimer step moves the plane by its speeds over the elapsed time, picks a
 * nose rotation and engine volume for the current phase, and pans the engine sound by screen
 * position. leftX, rightX and groundY are public and set the runway ends and ground level the
 * phases test against.
 */
package yo.lib.yogl.airport;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.actor.Actor;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPlayer;
import rs.lib.sound.SoundPool;
import rs.lib.util.MathUtil;

public class LandingPlanePart extends PlaneBehavior {
	private SoundPlayer engineSound;
	private float flyInDistance;
	/**
	 * Phase checks use == on string literals. That works only while this field is assigned nothing
	 * but these same literals.
	 */
	private String phase = "flyIn";
	public float leftX = 0;
	public float rightX = 100;
	public float groundY = 0;
	private float taxiStartX = Float.NaN;
	private float landscapeWidth = 0;

	public LandingPlanePart(PlanePart plane) {
		super(plane);
		landscapeWidth = plane.getLandscape().getLand().getWidth();
	}

	@Override
	protected void doStart() {
		period = System.currentTimeMillis();
		// Distance covered in 4000 ms at the current speed. For example, xSpeed 100 gives 400, so
		// a right-moving plane starts 400 units further left.
		flyInDistance = Math.abs(getPlaneDob().xSpeed) * 4000 / 1000;
		getPlaneDob().setX(getPlaneDob().getX() + (getPlaneDob().xSpeed > 0 ? -flyInDistance : flyInDistance));
		SoundManager soundManager = plane.getSoundManager();
		if (soundManager != null) {
			SoundPlayer sound = new SoundPlayer(soundManager, "yolib/landing_full");
			this.engineSound = sound;
			// The sound starts silent and the flyIn phase fades it in as the plane nears the
			// runway.
			sound.setVolume(0);
			sound.setPlay(isPlay());
			sound.setLoop(true);
		}
	}

	@Override
	protected void doFinish() {
		if (engineSound != null) {
			engineSound.dispose();
			engineSound = null;
		}
	}

	@Override
	protected void doPlay(boolean value) {
		super.doPlay(value);
		// Resetting the period on resume keeps the paused interval from counting as flight time on
		// the next tick.
		if (value) period = System.currentTimeMillis();
		if (engineSound != null) engineSound.setPlay(value);
	}

	@Override
	protected void onTimer(Event event) {
		float vs = plane.getVectorScale();
		Actor planeDob = getPlaneDob();
		// new period
		long ct = System.currentTimeMillis();
		// dt is elapsed wall time divided by Logger.minScale, and the dt / 1000 below turns speeds
		// into per-step distances.
		float dt = (ct-period)/Logger.minScale;
		period = ct;
		// move
		float dx = planeDob.xSpeed*dt/1000;
		float x = planeDob.getX() + dx;
		planeDob.setX(x);
		// compute rotation that depends on phase
		float rotation = 0;
		float engineVolume = 1;
		if (phase == "flyIn") {
			float remDistance;
			if (planeDob.xSpeed > 0) remDistance = leftX - getPlaneDob().getX();
			else remDistance = getPlaneDob().getX() - rightX;
			// The volume ramps up over the last flyInDistance before the runway start. With
			// flyInDistance 400 and 100 left, the volume is 1 - 100 / 400 = 0.75.
			engineVolume = remDistance < flyInDistance ? 1 - remDistance / flyInDistance : 1;
			// A negative remaining distance means the plane has passed the runway start, so the
			// descent begins.
			if (remDistance < 0) {
				phase = "landing";
			}
		}
		else if (phase == "landing") {
			float dy = planeDob.ySpeed*dt/1000;
			float y = planeDob.getY() + dy;
			planeDob.setY(y);
			float remGroundDistance = groundY - planeDob.getY();
			// The nose tilt comes from the remaining height to the ground, interpolated over 0 to
			// 400 * vs into 2 to 10 degrees.
			rotation = MathUtil.interpolate(remGroundDistance, 0, 400 * vs, 2, 10);
			if (planeDob.ySpeed < 20 * vs) rotation = 0;
			// Touchdown needs a positive ySpeed and reaching groundY. y is then clamped so the
			// plane never sinks below ground before taxiing.
			if (planeDob.ySpeed > 0 && planeDob.getY() >= groundY) {
				planeDob.setY(groundY);
				phase = "taxi";
				playTireSquealSound();
			}
			engineVolume = 1;
		}
		else if (phase == "taxi") {
			float remTaxiDistance;
			if (planeDob.xSpeed > 0) remTaxiDistance = rightX - getPlaneDob().getX();
			else remTaxiDistance = getPlaneDob().getX() - leftX;
			float maxEngineDistance = 200 * vs;
			// The engine fades out over the last 200 * vs of runway. With vs 1 and 100 left, the
			// volume is 0.5.
			engineVolume = remTaxiDistance < maxEngineDistance ? remTaxiDistance / maxEngineDistance : 1;
			if (remTaxiDistance < 0) {
				// Passing the far runway end finishes the behaviour. Returning here skips the
				// rotation and sound updates for the finished plane.
				finish();
				return;
			}
			// The first taxi tick records where taxiing began. The tilt then eases from 2 degrees
			// toward 0 over the next 200 * vs of travel.
			if (Float.isNaN(taxiStartX)) {
				taxiStartX = planeDob.getX();
				rotation = 2;
			}
			else {
				float distance = Math.abs(planeDob.getX() - taxiStartX);
				rotation = MathUtil.interpolate(distance, 0, maxEngineDistance, 2, 0);
			}
			// slow down
			if (Math.abs(planeDob.xSpeed) > 150 * vs) {
				// Braking is applied per tick, not per unit of time, and stops once speed is
				// within 150 * vs.
				planeDob.xSpeed *= 0.991f;
			}
		}
		// Rotation is computed for a left-moving plane and mirrored when it moves right. Degrees
		// are then converted to radians.
		if (dx > 0) rotation = -rotation;
		double drad = rotation*Math.PI/180;
		planeDob.setRotation((float) drad);
		// sound
		if (engineSound != null) {
			// Maps screen x from 0 to landscapeWidth onto a pan of -1 to 1. For example, a quarter
			// of the width gives -0.5.
			float pan = 2 * planeDob.getScreenX() / landscapeWidth - 1;
			engineVolume *= 0.12;
			engineSound.setPan(pan);
			engineSound.setVolume(engineVolume);
		}
	}

	private void playTireSquealSound() {
		PlaneTrafficPart trafficPart = plane.getTrafficPart();
		SoundPool ambientSound = trafficPart.getAmbientSound();
		// The screech plays only when the traffic part has an ambient sound pool.
		if (ambientSound != null) {
			SoundPool.Handle effect = ambientSound.obtain("yolib/tire_screech_1");
			effect.volume = 0.2f;
			effect.play();
		}
	}
}
