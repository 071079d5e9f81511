/*
 * A landscape actor for a ghost: after start() it fades in, bobs on a sine wave around the Y it
 * had at start, and fades out once its life timer runs out, dispatching onFinish when fully
 * transparent. Light changes in the stage model recolor the body and face and reset the target
 * alpha. A tap gives an upward kick that decays back to base altitude, adds 5000 ms of life and
 * plays a random sound panned by screen x and scaled by depth. start() must come before ticking,
 * since the timer begins at -1 and a tick at zero alpha would finish the ghost at once.
 */
package yo.lib.yogl.effects.halloween;

import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;
import rs.lib.actor.ActorEvent;
import rs.lib.view.box.TapListener;

import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;

public class Ghost extends LandscapeActor {
	private static final int IDLE = 0;
	private static final int FLOAT = 1;
	private static final int FINISH = 2;
	/**
	 * Recomputes color transforms and the fade target when the stage model reports a light change
	 * or a full change.
	 */
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if (delta.all || delta.light) updateLight();
		}
	};
	private TapListener.Handler onTap = new TapListener.Handler(){
		@Override
		public void handle(TouchInputEvent e) {
			wingsFlap();
			makeTapSound();
		}
	};
	/**
	 * One name is picked at random per tap and prefixed with "yolib/" when obtained from the sound
	 * pool.
	 */
	public String[] tapSoundNames = new String[] {
			"man_laugh-01",
			"woman_laugh-01",
			"dog-08",
			"horse_neigh-01",
			"sheep1"
	};
	public Signal onFinish = new Signal();
	private int myState = IDLE;
	/**
	 * Milliseconds copied into the life timer by start(); each flap adds 5000 more.
	 */
	public float lifeDelayMs = 5000;
	public boolean applyLightToBody = true;
	public boolean applyLightToFace = false;
	/**
	 * Counts down by dt in tick; -1 marks an expired timer.
	 */
	private float myLifeTimerMs = -1;
	private boolean myActive = false;
	private float myBodyAlpha = 1;
	private float myTargetAlpha = 1;
	/**
	 * Alpha change per millisecond, so a full fade from 0 to 1 takes 5000 ms.
	 */
	private float myAlphaSpeed = 0.0002f;
	/**
	 * Phase in [0,1) advanced by a fixed 0.01 per tick, independent of dt, so one bob takes 100
	 * ticks.
	 */
	private float myYPhase = 0;
	private float myYPhaseSpeed = 0.01f;
	/**
	 * Captured by start(); bobbing and flight are offsets from it, and finish() restores it.
	 */
	private float myBaseY = 0;
	/**
	 * Height gained from a flap, never below 0.
	 */
	private float myFlyAltitude = 0;
	/**
	 * Z position at which the tap sound plays at its base volume.
	 * At z position the volume is scaled by K = (identityVolumeZ / z) ** 2
	 */
	public float identityVolumeZ = Float.NaN;
	private float[] colorTransform = ColorTransforms.create();
	private float[] airColorTransform = ColorTransforms.create();
	private TapListener myTapListener = new TapListener();
	private DisplayObject myBodyOb;
	private DisplayObject myFaceOb;
	public Ghost (Landscape landscape, DisplayObject container, String name) {
		super(landscape, container);
		this.name = name;
		setInteractive(true);
		myBodyOb = getContainer().getChildByName("body");
		myBodyOb.setAlpha(0.6f);
		myFaceOb = getContainer().getChildByName("face");
		landscape.getStageModel().onChange.addListener(onStageModelChange);
		updateLight();
		setAlpha(0);
		myTapListener.attach(this, onTap);
	}
	
	@Override
	public void doDispose() {
		myLandscape.getStageModel().onChange.removeListener(onStageModelChange);
		myTapListener.detach();
		super.doDispose();
	}
	
	/**
	 * Setting myActive before updateLight lets updateFade pick 1 or 0.7 instead of 0.
	 */
	public void start() {
		myActive = true;
		myState = FLOAT;
		myLifeTimerMs = lifeDelayMs;
		myBaseY = getY();
		myFlyAltitude = 0;
		ySpeed = 0;
		updateLight();
	}
	
	/**
	 * After FINISH, tick does nothing beyond super.tick.
	 */
	private void finish() {
		setY(myBaseY);
		myState = FINISH;
		onFinish.dispatch(new ActorEvent("ghost", this));
	}
	
	@Override
	public void tick(float dt) {
		super.tick(dt);
		if (myState == FINISH) return; 
		float alphaDistance = getAlpha() - myTargetAlpha;
		if (alphaDistance != 0) {
			float alphaStep = myAlphaSpeed * dt;
			if (myTargetAlpha < getAlpha()) alphaStep = -alphaStep;
			setAlpha(getAlpha() + alphaStep);
			// Detects overshoot: alpha 0.69, target 0.7, dt 16 gives step 0.0032, alpha 0.6932
			// exceeds the target with a positive step, so it snaps to 0.7.
			if ((alphaStep > 0) == (getAlpha() > myTargetAlpha)) {
				setAlpha(myTargetAlpha);
				// A fade to 0 after the timer expired ends the ghost.
				if (myTargetAlpha == 0 && !myActive) finish();  
			}
		}
		// finish() may have just run above.
		if (myState == FINISH) return;
		myLifeTimerMs -= dt;
		// An already transparent ghost finishes at once; otherwise the target drops to 0 and later
		// ticks fade it out.
		if (myLifeTimerMs < 0) {
			myLifeTimerMs = -1;
			myActive = false;
			if (getAlpha() == 0) {
				finish();
				return;
			}
			else {
				updateFade();
			}
		}
		// A flap leaves ySpeed negative, raising altitude; positive acceleration then turns it
		// around. With both scales 1, speed -0.15 reaches 0 after 7500 ms at a peak of 562.5 px,
		// then altitude falls back to 0 and the speed is cleared.
		if (ySpeed != 0) {
			float acceleration = 0.00002f * getZScale() * myLandscape.getVectorScale();
			ySpeed = ySpeed + acceleration * dt;
			float speedStep = ySpeed * dt;
			myFlyAltitude -= speedStep;
			myFlyAltitude = Math.max(0, myFlyAltitude);
			if (myFlyAltitude == 0) ySpeed = 0;
		}
		myYPhase = (myYPhase + myYPhaseSpeed) % 1.0f;
		// Bob amplitude is 10 px times z scale and vector scale, added to the flight altitude.
		setY((float)(myBaseY - (myFlyAltitude + 10 * Math.sin(myYPhase * Math.PI * 2.0) * getZScale() * myLandscape.getVectorScale())));
	}

	private void updateLight() {
		if (myLandscape == null) return;
		// Depth in meters: the distance field, or Z divided by pixelsPerMeter when distance is
		// NaN.
		float z = distance;
		if (Float.isNaN(z)) z = getZ() / myLandscape.pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(colorTransform, z);
		myLandscape.getStageModel().findColorTransform(airColorTransform, z, "light");
		// Parts flagged for light get the lit transform; others get the "light" air transform.
		myBodyOb.setColorTransform(applyLightToBody ? colorTransform : airColorTransform);
		myBodyOb.setAlpha(myBodyAlpha);
		myFaceOb.setColorTransform(applyLightToFace ? colorTransform : airColorTransform);
		myFaceOb.setAlpha(1);
		updateFade();
	}

	private void updateFade() {
		// Target alpha is 1 in darkness, 0.7 otherwise, and 0 once inactive.
		myTargetAlpha = myLandscape.getStageModel().light.isDarkForHuman() ? 1 : 0.7f;
		if (!myActive) myTargetAlpha = 0;
	}
	
	public void wingsFlap() {
		ySpeed = (float)(-0.15 * getZScale() * myLandscape.getVectorScale());
		myLifeTimerMs += 5000;
	}
	
	private void makeTapSound() {
		SoundPool soundPool = getLandscape().getYoStage().getSoundPool();
		if (soundPool == null) return;
		SoundPool.Handle glisSound = soundPool.obtain("yolib/" + RandomUtil.pickRandom(tapSoundNames));
		float x = getScreenX();
		// Screen x over landscape width maps to pan: half width gives 0; clamped to -1..1 below.
		glisSound.pan = x / myLandscape.getWidth() * 2f - 1;
		float volumeK = identityVolumeZ;
		if (volumeK == -1) throw new Error("identityVolumeZ is not defined");
		// Inverse-square falloff: identityVolumeZ 100 and myZ 200 give volumeK 0.25, so volume
		// 0.1.
		volumeK = volumeK * volumeK / (myZ * myZ);
		float volume = 0.4f * volumeK;
		glisSound.pan = Math.min(1, Math.max(-1, glisSound.pan));
		glisSound.volume = Math.min(1, Math.max(0, volume));
		glisSound.play();
	}

	/**
	 * Stored so updateLight reapplies it.
	 */
	public void setBodyAlpha (float alpha) {
		myBodyAlpha = alpha;
		myBodyOb.setAlpha(alpha);
	}
}
