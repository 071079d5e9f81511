/*
 * Moves one sprite along routes across the host's area, each end at a depth z in [0, skyZdepth],
 * and z sets the sprite's scale. start picks the start and finish points, each either inside the
 * box or just outside an edge, and later routes begin where the previous one ended. tick advances
 * the position by wall-clock time and alternates flapping frames with timed glides. When the
 * distance covered along the route reaches its length, tick hands the bird to the host through
 * onBirdSessionDone.
 */
package yo.lib.yogl.effects.birds;

import rs.lib.Logger;
import rs.lib.color.ColorTransforms;
import rs.lib.display.FrameAnimation;
import rs.lib.display.Stage;

public class Bird {
	
	public final static String TYPE_CROW = "crow";
	public final static String TYPE_SEAGULL = "seagull";

	public String type = TYPE_CROW;

	// Radians to degrees
	private float TOGRAD = (float) (180 / Math.PI);

	// Degrees to radians
	private float TORAD = (float) (Math.PI / 180);

	public boolean disposed;

	private BirdHost myHost;
	private v3d myPosition;
	private float myScale;
	private float mySpeed;
	private v3d myStart;
	private v3d myFinish;
	private v3d myDirection2d;
	private float myWayLengthSq;
	private float myWayPassedLengthSq;
	/**
	 * This is a divisor on the pull toward the finish, so larger values steer more weakly.
	 */
	private float mySteeringFactor;
	private v3d myTempVector;
	private boolean myFromOut;
	private boolean myToOut;
	private boolean myGenerated;
	/**
	 * The current heading per step; it keeps its direction across routes and is bent toward the
	 * finish on every step.
	 */
	private v3d myStep2dVector;
	private float myTickCounter = 0;
	/**
	 * The number of ticks between animation frames; myAnimationTickCounter holds the tick count at
	 * which the next frame is due.
	 */
	private float myAnimationTickRate = 1;
	private float myAnimationTickCounter = 0;
	private boolean myStep2dNormalized;
	private boolean myIsPlane;
	private long myPlaneTimer;
	private float myPlaneCycles;
	private boolean myIsPlay;
	private FrameAnimation myBody;
	private float myFlyCycles;
	private int myColor = 0xFFFFFF;
	private v3d myDNormal;
	private long myLastTime;

	public Bird(BirdHost nest, FrameAnimation body) {
		myTempVector = new v3d();
		myHost = nest;
		myBody = body;
		myLastTime = 0;
		myDNormal = new v3d(0.f, 1.f, 0.f);
		
		// With fps 60 and minScale 1, ratio is 20 and the rate is 3, so the frame advances every
		// third tick.
		float ratio = 20.f / Logger.minScale;
		myAnimationTickRate = myHost.getFps() / ratio;
		if (myHost.getSoundPool() != null) {
			mySoundController = new BirdSoundController(this);
		}
	}
	
	public void dispose() {
		disposed = true;
		setPlay(false);
		myHost.removeChild(myBody);
		if (mySoundController != null) {
			mySoundController.dispose();
		}
	}

	public void start() {
		v3d from;
		v3d to;

		// pick a route of non-zero length
		while (true) {
			boolean fromOut;
			boolean toOut;
			// On the first route, each end lies outside the box with probability one half.
			if (!myGenerated) {

				fromOut = Math.random() < 0.5;
				from = randomiseVector(fromOut);
				toOut = Math.random() < 0.5;
				to = randomiseVector(toOut);
			} else {
				// start from previous end
				fromOut = myToOut;
				toOut = !myFromOut;
				from = new v3d(myPosition.x, myPosition.y, myPosition.z);
				to = randomiseVector(toOut);
			}
			myDirection2d = to.subNew(from);
			myDirection2d.z = 0f;
			myWayLengthSq = myDirection2d.getLengthSquared();
			// A zero-length route could not be normalised and would divide by zero in the progress
			// ratio, so the loop draws new points.
			if (myWayLengthSq != 0) {
				// way length is OK
				randomiseSteeringFactor();
				myFromOut = fromOut;
				myToOut = toOut;
				break;
			}
		}
		myDirection2d.normalize();

		if (from.z < 0 || from.z > myHost.skyZdepth)
			Logger.logSevere("UNEXPECTED v1.z=" + from.z);
		if (to.z < 0 || to.z > myHost.skyZdepth)
			Logger.logSevere("UNEXPECTED v2.z=" + to.z);

		// apply values
		myStart = from.cloneVecNew();
		myFinish = to.cloneVecNew();
		myPosition = from.cloneVecNew();
		myWayPassedLengthSq = 0;
		// generate random speed
		if (!myGenerated) {
			mySpeed = (float) Math.floor(myHost.birdsMinSpeed + Math.random() * (myHost.birdsMaxSpeed - myHost.birdsMinSpeed));
			myStep2dVector = myDirection2d.cloneVecNew();
			// rotate step vector
			float a = (float) ((myHost.turnAngleMin + Math.random() * (myHost.turnAngleMax - myHost.turnAngleMin)) * TORAD);
			if (Math.random() < 0.5) {
				a = -a;
			}
			float x = myStep2dVector.x;
			float y = myStep2dVector.y;
			myStep2dVector.x = (float) (x * Math.cos(a) - y * Math.sin(a));
			myStep2dVector.y = (float) (x * Math.sin(a) + y * Math.cos(a));
		}
		myStep2dNormalized = false;

		// reset plane parameters
		myPlaneCycles = 0;
		myIsPlane = false;
		myFlyCycles = 0;
		ResetPlaneTimer();
		// Places the sprite one step along the route right away, before the first tick.
		ApplyPosition(1.f);
		myGenerated = true;
		if (mySoundController != null){
			mySoundController.start();
		}
	}

	public void respawn() {
		start();
	}

	public void setPlay(boolean isPlay) {
		if (myIsPlay == isPlay)
			return;
		myIsPlay = isPlay;
		if (myIsPlay) {
			// Restarting the clock here keeps paused time out of the next tick's dt; tick itself
			// never checks myIsPlay.
			myLastTime = System.currentTimeMillis();
		}
	}

	public void tick() {
		if (!myGenerated ) {
			Logger.logSevere("Bird.tick(), not generated");
			return;
		}
		if (myLastTime == 0) {
			myLastTime = System.currentTimeMillis();
		}
		long t = System.currentTimeMillis();
		long dt = t - myLastTime; 
		myLastTime = myLastTime + dt;
		// The check runs before the bird moves, so the step that crosses the end is still applied
		// and the callback fires on the next tick.
		if (myWayPassedLengthSq >= myWayLengthSq) {
			myHost.onBirdSessionDone(this);
			return;
		}
		if (myIsPlane) {
			// While gliding, the animation is frozen and the timer counts down in milliseconds
			// divided by minScale; each finished glide counts as one plane cycle.
			myPlaneTimer -= dt / Logger.minScale;
			if (myPlaneTimer <= 0) {
				myPlaneCycles++;
				myIsPlane = false;
			}
		} else {
			myTickCounter++;
			if (myTickCounter >= myAnimationTickCounter) {
				myAnimationTickCounter += myAnimationTickRate;
				tickAnimation();
			}
		}
		if (mySoundController != null){
			mySoundController.tick(dt);
		}
		// With dt 16 ms, mySpeed 100 and minScale 1, the bird moves 1.6 units this tick.
		float speed = dt / 1000f * mySpeed / Logger.minScale;
		ApplyPosition(speed);
		myStep2dNormalized = false;
	}

	private void tickAnimation() {

		// update animation
		int c = myBody.getFrameIndex();
		c = c + 1;
		if (c == myBody.getTextures().length) {
			myFlyCycles++;
			c = 0;
		}
		c = c + 1;
		myBody.gotoFrame(c - 1);

		// dive or plane?
		if (myBody.getFrameIndex() == myHost.birdsPlaneFrame) {
			if (myPlaneCycles < Math.floor(myFlyCycles * myHost.birdsPlanePercent)) {
				myIsPlane = true;
			} else if (mySpeed >= myHost.birdsDiveSpeed) {
				myIsPlane = true;
			} else {
				myStep2dVector.normalize();
				myStep2dNormalized = true;
				double a = Math.acos(myDNormal.dot(myStep2dVector)) * TOGRAD;
				if (a <= myHost.birdsDiveAngle)
					myIsPlane = true;
			}
			if (myIsPlane) {
				// For the whole glide the sprite shows the frame just before birdsPlaneFrame.
				myBody.gotoFrame(myHost.birdsPlaneFrame - 1);
				ResetPlaneTimer();
			}
		}
	}

	// Apply bird body parameters to visual element
	private void ApplyPosition(float speed) {

		// calculate direction to finish point
		v3d v = myTempVector;
		// Steering points toward the finish on all three axes, with length speed /
		// mySteeringFactor, and is added to the heading after the heading is rescaled to length
		// speed.
		v.x = myFinish.x - myPosition.x;
		v.y = myFinish.y - myPosition.y;
		v.z = myFinish.z - myPosition.z;
		v.normalize();
		v.scale(speed / mySteeringFactor);	

		// add steering vector to flight step vector
		if (!myStep2dNormalized) {
			myStep2dVector.normalize();
		}
		// With speed 0 the heading keeps unit length, so the bird still moves one unit.
		if (speed != 0) {
			myStep2dVector.scale(speed);
		}
		myStep2dVector.addVec(v); // add vector to direction

		// add step to bird position
		myPosition.x = myPosition.x + myStep2dVector.x;
		myPosition.y = myPosition.y + myStep2dVector.y;

		// add step, check way passed
		v.x = myPosition.x - myStart.x;
		v.y = myPosition.y - myStart.y;
		v.z = 0;

		// myDirection2d has unit length, so d is the distance covered along the route and the
		// stored value is its square.
		float d = myDirection2d.dot(v);
		myWayPassedLengthSq = myDirection2d.getLengthSquared() * d * d;

		// calculate position
		float ratio = myWayPassedLengthSq / myWayLengthSq;
		ratio = Math.max(0, ratio);
		ratio = Math.min(1, ratio);
		myPosition.z = myStart.z + (myFinish.z - myStart.z) * ratio;
		if (myPosition.z < 0 ) {
			Logger.logSevere("WARNING: m_vecPosition.z=" + myPosition.z + "\nm_start.z=" + myStart.z + ", m_finish.z=" + myFinish.z
					+ ", m_wayPassedLengthSq=" + myWayPassedLengthSq + ", m_wayLengthSq=" + myWayLengthSq);
		}
		if (myPosition.z > myHost.skyZdepth) {
			Logger.logSevere("WARNING: m_vecPosition.z=" + myPosition.z + "\nm_start.z=" + myStart.z + ", m_finish.z=" + myFinish.z
					+ ", m_wayPassedLengthSq=" + myWayPassedLengthSq + ", m_wayLengthSq=" + myWayLengthSq);
		}
		// Scale grows with depth, from 0 at z 0 to birdsScale at skyZdepth.
		ratio = myPosition.z / myHost.skyZdepth;
		ratio = ratio > 1 ? 1 : ratio;
		myScale = myHost.birdsScale * ratio;

		if (myScale < 0) myScale = Math.abs(myScale);
		if (myScale > myHost.birdsScale * 2)
			Logger.logSevere("PTERO: "+myScale+" "+myPosition.z+" "+myWayPassedLengthSq+" "+myWayLengthSq+", m_start.z="+myStart.z+", m_finish.z="+myFinish.z);

		myBody.setX(myPosition.x);
		myBody.setY(myPosition.y);
		myBody.setScaleX(myScale);
		myBody.setScaleY(myScale);
	}

	private v3d randomiseVector(boolean fromOut) {
		float z = randomiseZ();
		float x;
		float y;
		if (fromOut) {
			// check from, randomise out of box
			float a = (float) Math.floor(Math.random() * 3.f);
			if (a == 0) {
				x = GetRndX(fromOut);
				y = GetRndY(!fromOut);
			} else if (a == 1) {
				x = GetRndX(!fromOut);
				y = GetRndY(fromOut);
			} else {
				x = GetRndX(fromOut);
				y = GetRndY(fromOut);
			}
		} else {
			// randomise inside box
			x = GetRndX(false);
			y = GetRndY(false);
		}
		return new v3d(x, y, z);
	}

	private float GetRndX(boolean from) {
		float x;
		if (from) {
			x = (Math.random() < 0.5) ? -myHost.outBoxSize : myHost.outBoxSize + myHost.getWidth();
		} else {
			x = (float) (Math.floor(Math.random() * (myHost.getWidth() - myHost.outBoxSize)) + myHost.outBoxSize);
		}
		return x;
	}

	private float GetRndY(boolean from) {
		float y;
		if (from) {
			y = (Math.random() < 0.5) ? -myHost.outBoxSize : myHost.getHeight() + myHost.outBoxSize;
		} else {
			y = (float) (Math.floor(Math.random() * (myHost.getHeight() - myHost.outBoxSize)) + myHost.outBoxSize);
		}
		return y;
	}

	private float randomiseZ() {
		return (float) (myHost.skyZdepth * Math.random());
	}

	private void ResetPlaneTimer() {
		myPlaneTimer = (long) Math.floor(Math.random() * myHost.birdsPlaneTime);
	}

	private void randomiseSteeringFactor() {
		// The factor is steeringFactorMin plus a whole number below the range width, so it stays
		// in [min, max) when max exceeds min.
		mySteeringFactor = (float) (myHost.steeringFactorMin + Math.floor(Math.random() * (myHost.steeringFactorMax - myHost.steeringFactorMin)));
	}

	public void updateLight() {
		float[] ctv = Stage.getInstance().colorTransform;
		// The tint is built from myColor and the host's ctv, then copied into the stage's
		// colorTransform array before being applied to the body.
		float[] colCtv = ColorTransforms.colorToTransform(myColor, myHost.ctv);
		ColorTransforms.copy(colCtv, ctv);
		myBody.setColorTransform(ctv);
	}

	public v3d getPosition() {
		// Returns the live vector, which start replaces with a new one for each route.
		return myPosition;
	}

	public BirdHost getNest() {
		return myHost;
	}

	private BirdSoundController mySoundController;

	public FrameAnimation getBody() {
		return myBody;
	}

	public void setColor(int color) {
		if (myColor == color) return;
		myColor = color;
		updateLight();
	}
}
