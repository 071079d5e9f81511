/*
 * Simulates one hot-air balloon on the landscape: it drifts sideways with the wind, wanders in
 * depth toward random targets and rises or sinks through a heat term set against gravity. The
 * constructor measures the symbol and derives horizontal speed and tilt from the wind. doAdded
 * subscribes to stage-model changes (which re-derive wind and lighting) and to touch motion, and
 * doRemoved drops both subscriptions. Each tick moves the balloon along x, z and y and disposes it
 * once it leaves the host bounds sideways, or past the top during a fiesta launch. Touch handlers
 * let the user drag it by keeping the offset captured when the touch begins.
 */
package yo.lib.yogl.stage.landscape.parts.balloon;

import rs.lib.ScreenInfo;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.Rectangle;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.color.ColorTransforms;
import rs.lib.Logger;
import rs.lib.util.MathUtil;
import rs.lib.view.box.ActorSizer;

import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModel;

public class Balloon extends LandscapeActor {
	public static String SYMBOL_ID = "YoBalloon";
	public static float SYMBOL_SCALE = 1f;
	public boolean autoZFloat;
	public boolean autoHeatControl;
	public boolean fiestaLaunch;
	/**
	 * Per-second accelerations; tick multiplies each by the landscape vector scale, so a scale of
	 * 2 gives gravity 9.8.
	 */
	private static float GRAVITY_A_VECTOR = 4.9f;
	private static float FIRE_PERIOD = 1000;
	private static float VERTICAL_LAUNCH_MAX_ACCELERATION_VECTOR = 20;
	private static final int TOP_SCREEN_LIMIT_VECTOR = 200;
	private static final float WARNING_SCREEN_ALTITUDE_VECTOR = 150;
	private static final float COOLEST_HEAT = 4;
	private BalloonsPart myHost;
	/**
	 * NaN means no depth target is chosen yet; the first tick with autoZFloat asks the host for
	 * one.
	 */
	private float myTargetZ;
	/**
	 * Depth at which lighting was last computed; tick relights once z drifts more than 100 away
	 * from it.
	 */
	private float myAirZ;
	private float[] colorTransform;
	private float myYAcceleration;
	/**
	 * Upward acceleration; tick subtracts it from gravity to get the vertical acceleration.
	 */
	private float myHeatA;
	private float myLastTime;
	private Point2 myIdentitySize;
	private float myFireLifeSec;
	private Point2 myTempPoint;
	
	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event e) {
			reflectWindSpeed();
			updateLight();
		}
		
	};
	
	private EventListener onMotionSignal = new EventListener() {

		@Override
		public void onEvent(Event e) {
			TouchInputEvent te = (TouchInputEvent)e;
			te.consumed = false;
			switch (te.getAction()) {
				// touch began
				case 0:
					onTouchBegan(te);
					break;

				// touch ended
				case 1:
					onTouchEnd(te);
					break;

				// touch moved
				case 2:
					onTouchMoved(te);
					break;
			}
		}
		
	};
	
	private Point2 myDragStart;
	private static long ourCounter;

	public Balloon(BalloonsPart host, DisplayObject balloonIndentity) {
		super(host.getLandscape(), balloonIndentity);
		myIdentitySize = new Point2();
		colorTransform = ColorTransforms.create();
		myHeatA = 0;
		myYAcceleration = 0;
		autoZFloat = false;
		autoHeatControl = false;
		fiestaLaunch = false;
		myHost = host;
		myTargetZ = Float.NaN;
		// The static counter gives every instance a distinct name; for example, the third balloon
		// created is named "balloon_3".
		ourCounter++;
		name = "balloon_" + ourCounter;
		// The symbol must contain a child named fireFlash_mc; updateLight shows it only while
		// myFireLifeSec is nonzero.
		DisplayObject fireFlash = getContainer().getChildByName("fireFlash_mc");
		fireFlash.setVisible(false);
		setZOrderUpdateEnabled(true);
		setScale(myHost.getVectorScale());
		myTempPoint = new Point2();
		ActorSizer.measure(balloonIndentity, myTempPoint);
		setWidth(myTempPoint.x);
		setHeight(myTempPoint.y);
		myLastTime = System.currentTimeMillis();
		// Sets xSpeed and rotation before the first tick uses them.
		reflectWindSpeed();
		setInteractive(true);
	}

	@Override
	protected void doDispose() {
		// A second dispose is logged and ignored rather than passed to the superclass.
		if (isDisposed()) {
			Logger.logSevere("Balloon.dispose(), already disposed, skipped");
			return;
		}
		
		super.doDispose();
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		// Both listeners are removed in doRemoved; keep the two lists matched so a removed balloon
		// stops reacting.
		myLandscape.getStageModel().onChange.add(onStageModelChange);
		onMotion.add(onMotionSignal);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		myLandscape.getStageModel().onChange.remove(onStageModelChange);
		onMotion.remove(onMotionSignal);
		super.doRemoved();
	}

	@Override
	public boolean wantHitTest() {
		return true;
	}

	/**
	 * The box runs from the screen position to the global corner of width and height, with each
	 * corner coordinate raised to at least half the screen dpi; if that misses, the superclass
	 * test decides.
	 */
	@Override
	public boolean hitTest(float localX, float localY) {
		if (myHitRect == null) {
			myHitRect = new Rectangle();
		}
		
		myHitRect.x = getScreenX();
		myHitRect.y = getScreenY();
		myTempPoint.x = getWidth();
		myTempPoint.y = getHeight();
		ActorSizer.localToGlobal(this, myTempPoint);
		float minShef = ScreenInfo.dpi * 0.5f;
		myTempPoint.x = Math.max(minShef, myTempPoint.x);
		myTempPoint.y = Math.max(minShef, myTempPoint.y);
		myHitRect.width = myTempPoint.x - myHitRect.x;
		myHitRect.height = myTempPoint.y - myHitRect.y;
		if (myHitRect.contains(localX, localY)) {
			return true;
		}
		
		return super.hitTest(localX, localY);
	}

	private void onTouchBegan(TouchInputEvent e) {
		myTempPoint.x = e.getX();
		myTempPoint.y = e.getY();
		// myDragStart stores the offset from the finger to the balloon's screen position, so the
		// grabbed point stays under the finger while dragging.
		ActorSizer.localToGlobal(this.parent, myTempPoint, myTempPoint);
		myDragStart = new Point2(getScreenX() - myTempPoint.x, getScreenY() - myTempPoint.y);
	}

	private void onTouchMoved(TouchInputEvent e) {
		// Moves that arrive before a touch began, or after it ended, are ignored.
		if (myDragStart == null) return;

		myTempPoint.x = e.getX();
		myTempPoint.y = e.getY();
		ActorSizer.localToGlobal(parent, myTempPoint, myTempPoint);
		setScreenX(myTempPoint.x + myDragStart.x);
		float height = getHeight() * getDobScale();
		float y = myTempPoint.y + myDragStart.y;
		
		Rectangle bounds = myHost.getBounds();
		// The balloon may sink only one scaled height below the host's bottom; for example, bounds
		// y 0, height 800 and scaled height 50 clamp y at 850.
		float maxY = height + bounds.y + bounds.height;
		
		setScreenY(y > maxY ? maxY : y);

	}
	
	private void onTouchEnd(TouchInputEvent e) {
		myDragStart = null;
	}

	public void done() {
		dispose();
	}

	@Override
	public void tick(float delta) {
		super.tick(delta);

		// delta arrives in milliseconds; everything below works per second.
		float dt = delta / 1000;

		float scale = myLandscape.getVectorScale();

		float t = System.currentTimeMillis();
		myLastTime = t;
		if (autoZFloat) {
			if (Float.isNaN(myTargetZ)) {
				myTargetZ = myHost.randomiseTargetZ();
			} else {
				// zSpeed steps by 5 each tick toward the wind's magnitude, so stronger wind also
				// means faster depth changes.
				float wa = Math.abs(xSpeed);
				if (zSpeed < wa) {
					zSpeed += 5;
				} else if (zSpeed > wa) {
					zSpeed -= 5;
				}
				// On passing the target in either direction a new random target is drawn, so the
				// balloon keeps wandering.
				if (getZ() < myTargetZ) {
					setZ(getZ() + zSpeed * dt);
					if (getZ() > myTargetZ) {
						myTargetZ = myHost.randomiseTargetZ();
					}
				} else if (getZ() > myTargetZ) {
					setZ(getZ() - zSpeed * dt);
					if (getZ() < myTargetZ) {
						myTargetZ = myHost.randomiseTargetZ();
					}
				}
				float diff = Math.abs(getZ() - myAirZ);
				if (diff > 100) {
					myAirZ = getZ();
					updateLight();
				}
			}
		}
		float dx = xSpeed * dt * getZScale();
		setX(getX() + dx);
		Rectangle bounds = myHost.getBounds();
		if (fiestaLaunch) {
			myYAcceleration = 0;
		} else {
			// Near the top while rising, heat drops below gravity to brake; with scale 1 and
			// ySpeed -10 heat is 4.9 - 3.2 = 1.7, giving a downward acceleration of 3.2.
			if (getScreenY() < TOP_SCREEN_LIMIT_VECTOR * scale && ySpeed < -0.1 * scale) {
				myHeatA = GRAVITY_A_VECTOR * scale + ySpeed / 3.125f;
			} else if (ySpeed > 0.1 * scale) {
				myHeatA += 0.1 * scale * dt;
			} else if (ySpeed < -1 * scale) {
				myHeatA -= 0.1 * scale * dt;
			} else if (myHeatA > COOLEST_HEAT) {
				// reduce heat until we reach coolest heat
				myHeatA -= 0.1 * scale * dt;
			}
			// Above 40 * scale upward speed, heat equals gravity; the later checks do not apply at
			// that speed, so acceleration becomes zero.
			if (ySpeed < -40 * scale) {
				myHeatA = GRAVITY_A_VECTOR * scale;
			}
			if (ySpeed > 0) {
				// keep at least the coolest heat
				if (myHeatA < COOLEST_HEAT * scale) {
					myHeatA = COOLEST_HEAT * scale;
				}
			}
			// Within 150 * scale of the host's bottom, heat is at least 5 * scale, which beats
			// gravity 4.9 * scale and gives a net upward push of 0.1 * scale.
			if (bounds.y + bounds.height - getScreenY() < WARNING_SCREEN_ALTITUDE_VECTOR * scale && ySpeed > -1 * scale) {
				if (myHeatA < 5 * scale) {
					myHeatA = 5 * scale;
				}
			}

			// Screen y grows downward, so a positive value pulls the balloon down.
			myYAcceleration = -myHeatA + GRAVITY_A_VECTOR * scale;
		}
		ySpeed += myYAcceleration * dt * getZScale();
		float dy = ySpeed * dt;
		setY(getY() + dy);

		float w = getWidth();
		w *= getDobScale();
		
		// The balloon is disposed once it has moved half its scaled width past the bound it is
		// heading toward.
		if (dx < 0 && getScreenX() + w / 2 < bounds.x || dx > 0 && getScreenX() - w / 2 > bounds.x + bounds.width) {
			onHorizontalOutScreen();
		} else if (fiestaLaunch && getScreenY() < bounds.y) {
			onVerticalOutScreen();
		} else {
			// The fire lifetime counts down in seconds to zero, relighting every tick while it
			// runs.
			if (myFireLifeSec != 0) {
				myFireLifeSec -= dt;
				if (myFireLifeSec < 0)
					myFireLifeSec = 0;
				updateLight();
			}
		}
	}

	private void onHorizontalOutScreen() {
		done();
	}

	private void onVerticalOutScreen() {
		if (parent == null) {
			Logger.logSevere("parent is missing");
		}
		done();
	}

	/**
	 * Wind under 2 in magnitude is raised to ±2 (zero becomes -2). Speed is |wind| + wind² capped
	 * at 130 * scale; tilt is wind²/100 degrees capped at 10. Both carry the wind's sign, so wind
	 * 3 gives xSpeed 12 and a tilt of 0.09 degrees.
	 */
	private void reflectWindSpeed() {
		float wind = getLandscape().getStageModel().getWindSpeed2d();
		if (Math.abs(wind) < 2) {
			if (wind > 0) {
				wind = 2;
			} else {
				wind = -2;
			}
		}
		float windSquared = wind * wind;
		xSpeed = Math.abs(wind) + 1 * windSquared;
		float max = 130 * myLandscape.getVectorScale();
		if (xSpeed > max) {
			xSpeed = max;
		}
		if (wind < 0) {
			xSpeed = -xSpeed;
		}

		// calc wind resistance as rotation:
		float windResistance = windSquared / 100;
		if (windResistance > 10)
			windResistance = 10;
		if (wind < 0)
			windResistance = -windResistance;
		float rot = (float) (windResistance * Math.PI / 180);
		setRotation(rot);
	}

	/**
	 * The body's transform comes from the stage model for the current depth. While the fire burns,
	 * a tint is multiplied into it before t is overwritten with the "light" transform, so that
	 * order must hold. The fire, glow and flash share t, and the sign copies the body. body_mc,
	 * fire_mc and fireFlash_mc must exist; fireGlow_mc and sign_mc may be missing.
	 */
	private void updateLight() {
		myAirZ = getZ();
		YoStageModel stageModel = getLandscape().getStageModel();
		DisplayObjectContainer balloonLayout = getContainer();
		DisplayObject balloonPart = balloonLayout.getChildByName("body_mc");
		DisplayObject sign = balloonLayout.getChildByName("sign_mc");
		DisplayObject fire = balloonLayout.getChildByName("fire_mc");
		DisplayObject fireGlow = balloonLayout.getChildByName("fireGlow_mc");
		DisplayObject fireFlash = balloonLayout.getChildByName("fireFlash_mc");
		fireFlash.setVisible(myFireLifeSec != 0);
		float[] balloonTransform = balloonPart.requestColorTransform();
		myLandscape.getStageModel().findColorTransform(balloonTransform, myAirZ);
		float flashAlpha = 0;
		float[] t = colorTransform;
		if (myFireLifeSec != 0) {
			// flashAlpha ramps from 0 to 1 while mult rises to 0.2, holds 0.8 up to 0.4, and
			// otherwise is mapped from the range 0.8–1 down toward 0.
			float mult = FIRE_PERIOD - myFireLifeSec;
			if (mult <= 0.2) {
				flashAlpha = MathUtil.map(mult, 0, 0.2f, 0, 1);
			} else if (mult <= 0.4) {
				flashAlpha = 0.8f;
			} else {
				flashAlpha = MathUtil.map(mult, 0.8f, 1, 1, 0);
			}
			ColorTransforms.tint(t, 0xf5be4b, 0.1f * flashAlpha);
			ColorTransforms.multiply(balloonTransform, t);
		}
		stageModel.findColorTransform(t, myAirZ, "light");

		float[] fireFlashTransform = fireFlash.requestColorTransform();
		ColorTransforms.copy(t, fireFlashTransform);
		// The flash uses the fire's light transform with only its fourth entry replaced by
		// flashAlpha.
		fireFlashTransform[3] = flashAlpha;
		fireFlash.applyColorTransform();

		// now fire:
		fire.setColorTransform(t);
		if (fireGlow != null)
			fireGlow.setColorTransform(t);

		balloonPart.applyColorTransform();
		if (sign != null)
			sign.setColorTransform(balloonTransform);

	}
}
