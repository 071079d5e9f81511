/*
 * A street vehicle actor that drives along one lane of a car street, moving horizontally each
 * tick, spinning its wheels and reporting start, stop and exit through its signals. Placement goes
 * through setStreetLocation, which picks depth, direction and x, then registers the vehicle with
 * both the street life and the lane's street. Once added to the stage, it tints its named child
 * parts from the stage model's colour transforms for its depth and redoes this whenever the model
 * reports a light change. Taps and honks play pooled sounds panned by screen position.
 */
package yo.lib.yogl.town;

import java.util.List;

import rs.lib.DirectionUtil;
import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.color.ColorTransforms;
import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.display.Point2;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.sound.SoundManager;
import rs.lib.sound.SoundPool;
import rs.lib.sound.SoundPlayer;
import rs.lib.util.RandomUtil;
import rs.lib.actor.ActorEvent;
import rs.lib.view.box.ActorSizer;
import rs.lib.view.box.TapListener;

import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.car.CarStreet;
import yo.lib.yogl.town.street.StreetLane;
import yo.lib.yogl.town.street.StreetLife;
import yo.lib.yogl.town.street.StreetLocation;

public class Vehicle extends LandscapeActor {
	protected static final float DEFAULT_ACCELERATION = 1.0e-4f;
	public static final String EVENT_START = "start";
	public static final String EVENT_STOP = "stop";
	public static final String EVENT_EXIT = "exit";
	public static final int IDLE = 0;
	public static final int RUN = 1;
	public static final int STOPPED = 2;
	/**
	 * Shared across all vehicles so each instance name gets a unique numeric suffix.
	 */
	private static int ourInstanceCounter;
	protected static final Range DEFAULT_SPEED_RANGE = new Range(0.08f, 0.15f);

	public String[] honkSoundNames;
	protected StreetLife myStreetLife;

	protected float myPreferredSpeed = Float.NaN;

	protected float myLeft = Float.NaN;

	protected float myRight = Float.NaN;
	protected DisplayObject myWheel1;
	protected DisplayObject myWheel2;
	protected DisplayObject myWheel1RotatedPart;
	protected DisplayObject myWheel2RotatedPart;
	protected int myState = IDLE;
	protected float mySymbolScale = 1f;
	protected int myColor = -1;
	protected int myColor2 = -1;
	private float myWheelRadius = Float.NaN;
	protected float myDxToAngleFactor;
	private float myIdentityWidth = Float.NaN;
	private TapListener myTapListener = new TapListener();
	protected StreetLane myLane;
	private SoundPlayer myEngineSoundLoop;
	protected float myPreferredAcceleration = Float.NaN;
	protected float[] myColorBuffer = ColorTransforms.create();
	protected float[] myLight = ColorTransforms.create();
	protected float[] myAirLight = ColorTransforms.create();
	protected boolean myIsDark;
	protected DisplayObject myHeadLightMc;
	protected Point2 myGroundLightPoint;
	protected Point2 myTempPoint = new Point2();
	private DisplayObject myGroundLightMask;
	private float myVolumeSpaceFactor = 1f;
	private float mySoundFadeDistance = 0;
	private Range mySpeedRange;

	private EventListener onStageModelChange = new EventListener() {

		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta) ((ObjectEvent)event).payload;
			if (delta.all || delta.light) updateLight();
			
		}
		
	};

	private TapListener.Handler onTapHandler = new TapListener.Handler() {

		@Override
		public void handle(TouchInputEvent e) {
			Vehicle.this.onTap(e);
			
		}
		
	};

	public Vehicle(StreetLife streetLife, String symbol, float symbolScale) {
		super(streetLife.getLandscape(), streetLife.getActorsSpriteTree().createDisplayObject(symbol));
		mySymbolScale = symbolScale;
		myStreetLife = streetLife;
		setProjector(streetLife.projector);
		streetLife.getActorsSpriteTree();
		// The suffix counter is never reset, so names stay distinct for the life of the process.
		name = myContent.name + "-" + ourInstanceCounter;
		ourInstanceCounter++;


		setInteractive(true);
		myIdentityWidth = ActorSizer.getWidth(myContent);
		xSpeed = 0;
		setZOrderUpdateEnabled(true);
		float scale = myLandscape.getVectorScale();
		// Speeds and acceleration are in landscape units, so they scale with the vector scale; at
		// scale 2 the range becomes 0.16 to 0.30 and acceleration 2.0e-4.
		mySpeedRange = new Range(DEFAULT_SPEED_RANGE.getMin() * scale, DEFAULT_SPEED_RANGE.getMax() * scale);
		myPreferredAcceleration = DEFAULT_ACCELERATION * scale;
		
		mySoundFadeDistance = 500f * scale;
		SoundManager soundMgr = streetLife.getLandscape().getStageModel().soundManager;
	}

	@Override
	public void doDispose() {
		// A second dispose only logs and returns, so the street, mask and sound loop are released
		// at most once.
		if (isDisposed()) {
			Logger.logSevere("Vehicle.dispose(), already disposed, skipped, name=" + name);
			return;
		}
		if (myGroundLightMask != null && myGroundLightMask.parent != null) {
			myGroundLightMask.parent.removeChild(myGroundLightMask);
			myGroundLightMask = null;
		}
		if (myLane != null) {
			myLane.street.remove(this);
			myLane = null;
		}
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.dispose();
			myEngineSoundLoop = null;
		}		
		super.doDispose();
	}

	/**
	 * Fills only fields that are still NaN, so values set beforehand are kept; with a land width
	 * of 2000 and a fade distance of 500 the travel bounds become -500 and 2500.
	 */
	public void randomise() {
		if (Float.isNaN(myPreferredSpeed) &&
			mySpeedRange != null) {
			myPreferredSpeed = RandomUtil.randomValue(mySpeedRange);
		}		
		if (Float.isNaN(myLeft)) {
			myLeft = -mySoundFadeDistance;
		}
		if (Float.isNaN(myRight)) {
			if (myLandscape != null && myLandscape.getLand() != null) {
				myRight = myLandscape.getLand().getWidth() + mySoundFadeDistance;
			}
		}
	}

	@Override
	protected void doAdded() {
		super.doAdded();
		
		// Rotated wheel parts are looked up only when setWheelRadius ran before the vehicle was
		// added; a wheel container with children rotates its "rotatedPart" child instead of the
		// whole wheel.
		myWheel1 = getContainer().getChildByName("wheel1");
		myWheel2 = getContainer().getChildByName("wheel2");		
		float radius = myWheelRadius;
		if (!Float.isNaN(radius)) {
			myWheel1RotatedPart = myWheel1;
			if (myWheel1 instanceof DisplayObjectContainer && ((DisplayObjectContainer) myWheel1).children.size() != 0) {
				DisplayObjectContainer m = (DisplayObjectContainer) myWheel1;
				myWheel1RotatedPart = m.getChildByName("rotatedPart");
			}
			myWheel2RotatedPart = myWheel2;
			if (myWheel2 instanceof DisplayObjectContainer && ((DisplayObjectContainer) myWheel2).children.size() != 0) {
				DisplayObjectContainer m = (DisplayObjectContainer) myWheel2;
				myWheel2RotatedPart = m.getChildByName("rotatedPart");
			}
		}
		// The subclass hook runs after the wheels are found and before the first updateLight, so
		// parts it adds, such as headlights, are tinted right away.
		doInitVehicle();
		myTapListener.attach(this, onTapHandler);
		getLandscape().getStageModel().onChange.addListener(onStageModelChange);
		updateLight();
	}

	@Override
	protected void doRemoved() {
		// Undoes both registrations made in doAdded, so a removed vehicle no longer reacts to taps
		// or light changes.
		myTapListener.detach();
		getLandscape().getStageModel().onChange.removeListener(onStageModelChange);		
		super.doRemoved();
	}

	@Override
	public void setPlay(boolean value) {
		super.setPlay(value);
		if (myEngineSoundLoop != null) {
			myEngineSoundLoop.setPlay(value);
			// The engine sound is forced to loop whenever play is toggled.
			myEngineSoundLoop.setLoop(true);
		}
	}

	public void start() {
		// Repeated starts dispatch no second start event.
		if (myState == RUN) return;
		myState = RUN;

		ActorEvent e = new ActorEvent(EVENT_START, this);
		onStart.dispatch(e);
	}

	protected void stop() {
		xSpeed = 0f;
		myState = STOPPED;

		ActorEvent e = new ActorEvent(EVENT_STOP, this);
		onStop.dispatch(e);
	}

	public void exited() {
		ActorEvent e = new ActorEvent(EVENT_EXIT, this);
		onExit.dispatch(e);
		// When disposeOnExit is set the vehicle leaves the street life and is disposed right after
		// listeners hear the exit event, so they must not keep using it.
		if (disposeOnExit) {
			myStreetLife.removeActor(this);
			dispose();
		}
	}

	protected void updateLight() {
		myIsDark = myLandscape.getStageModel().light.isDarkForHuman();
		// Depth in metres chooses the colour transform: myLight tints the body parts, while
		// myAirLight tints lamps.
		float dz = getZ() / getLandscape().pixelsPerMeter;
		myLandscape.getStageModel().findColorTransform(myLight, dz);
		myLandscape.getStageModel().findColorTransform(myAirLight, dz, "light");
		DisplayObject obj = getContainer().getChildByName("body");
		if (obj != null) obj.setColorTransform(myLight);

		obj = getContainer().getChildByName("front");
		if (obj != null) obj.setColorTransform(myLight);

		obj = getContainer().getChildByName("back");
		if (obj != null) obj.setColorTransform(myLight);

		obj = myWheel1;
		if (obj != null) obj.setColorTransform(myLight);
		obj = myWheel2;
		if (obj != null) obj.setColorTransform(myLight);
		obj = getContainer().getChildByName("colorLayer");
		if (obj != null) {
			// myColorBuffer is shared by both colour layers, so it is rebuilt from the colour and
			// multiplied by the light before each use.
			ColorTransforms.setColor(myColorBuffer, myColor);
			ColorTransforms.multiply(myColorBuffer, myLight);
			obj.setColorTransform(myColorBuffer);
		}

		obj = getContainer().getChildByName("colorLayer2");
		if (obj != null) {
			ColorTransforms.setColor(myColorBuffer, myColor2);
			ColorTransforms.multiply(myColorBuffer, myLight);
			obj.setColorTransform(myColorBuffer);
		}

		obj = myHeadLightMc;
		if (obj != null) {
			// The headlight shows only in the dark and then takes the air-light transform.
			obj.setVisible(myIsDark);
			obj.setColorTransform(myIsDark ? myAirLight : myLight);
		}
		obj = getContainer().getChildByName("rear_light");
		if (obj != null) {
			obj.setColorTransform(myAirLight);
		}
		obj = getContainer().getChildByName("shadow");
		if (obj != null) {
			obj.setColorTransform(myLight);
		}
		obj = myGroundLightMask;
		if (obj != null) {
			obj.setVisible(myIsDark);
			obj.setColorTransform(myAirLight);
		}
	}

	protected void onTap(TouchInputEvent e) {
		doTapSound();
	}

	protected void doTapSound() {
		tapSound();
	}

	protected void tickMotion(float deltaSec) {
		// Movement is speed times elapsed seconds, signed by direction; wheels turn by dx over the
		// wheel radius, so a radius of 5 gives 0.2 per unit moved.
		float dx = xSpeed * deltaSec;
		float scaleX = getDirectionSign();
		float x = getScreenX() + dx * scaleX;
		setScreenX(x);
		layoutGroundLight();
		if (!Float.isNaN(myWheelRadius)) {
			float da = dx * myDxToAngleFactor; 
			if (myWheel1RotatedPart != null) {
				myWheel1RotatedPart.setRotation(myWheel1RotatedPart.getRotation() + da);
			}
			if (myWheel2RotatedPart != null) {
				myWheel2RotatedPart.setRotation(myWheel2RotatedPart.getRotation() + da);
			}
		}
		// Exit is tested only against the bound the vehicle is heading toward, so a vehicle
		// starting outside the far bound is not removed.
		if (scaleX > 0 && x > myRight || scaleX < 0 && x < myLeft) {
			exited();
			return;
		}
	}

	/**
	 * Moves xSpeed toward defaultSpeed by dSpeed per second; with speed 0.10, target 0.15, dSpeed
	 * 0.01 and one second, speed becomes 0.11, but from 0.145 the step would overshoot, so speed
	 * snaps to 0.15.
	 */
	protected void tickSpeed(float deltaSec, float defaultSpeed, float dSpeed) {
		if (Float.isNaN(defaultSpeed)) return;
		if (xSpeed != defaultSpeed) {
			if (xSpeed < defaultSpeed)
				dSpeed *= +1;
			else
				dSpeed *= -1;

			float nextSpeed = xSpeed + dSpeed * deltaSec;
			// Step towards the target speed unless the step would overshoot it
			if ((defaultSpeed - nextSpeed) * (dSpeed * deltaSec) > 0)
				xSpeed += dSpeed * deltaSec;
			else {
				xSpeed = defaultSpeed;
			}
		}
	}
	
	/**
	 * NaN clears the radius and turns wheel rotation off; otherwise the radius is scaled like the
	 * symbol, so 10 at vector scale 1 and symbol scale 0.5 gives 5.
	 */
	public void setWheelRadius(float wheelRadius) {
		if (Float.isNaN(wheelRadius)) {
			myDxToAngleFactor = Float.NaN;
			myWheelRadius = Float.NaN;
			return;
		}
		float s = myLandscape.getVectorScale();
		myWheelRadius = wheelRadius * (s * mySymbolScale);
		myDxToAngleFactor = 1 / myWheelRadius;
	}

	protected void setGroundLightPoint(float x, float y) {
		float k = myLandscape.getVectorScale() * mySymbolScale;
		if (myGroundLightPoint == null) {
			myGroundLightPoint = new Point2();
		}
		myGroundLightPoint.x = x * k;
		myGroundLightPoint.y = y * k;
	}

	protected void setSpeedRange(float min, float max) {
		float k = myLandscape.getVectorScale();
		// Only the vector scale applies here, unlike the sizes, which also include the symbol
		// scale.
		mySpeedRange.set(min * k, max * k);
	}

	protected void setIdentityWidth(float w) {
		float scale = myLandscape.getVectorScale() * mySymbolScale;
		myIdentityWidth = w * scale;
	}

	/**
	 * Offsets are in symbol units and scaled to the drawn size; the ground mask is optional and
	 * drawn at half alpha.
	 */
	protected void addHeadlight(float x, float y) {
		float scale = myLandscape.getVectorScale() * mySymbolScale;
		
		DisplayObject headLight = myStreetLife.getActorsSpriteTree().createDisplayObject("HeadLight");
		headLight.setX(x * scale);
		headLight.setY(y * scale);
		headLight.name = "head_light";
		myHeadLightMc = headLight;
		addChild(headLight);

		DisplayObject mask = myStreetLife.getActorsSpriteTree().createDisplayObject("GroundHeadLightMask");
		myGroundLightMask = mask;
		if (mask != null) {
			mask.name = "ground_light_mask";
			mask.setAlpha(0.5f);
			addChild(mask);
		}
	}
	
	protected void doInitVehicle() {
		
	}	

	private void layoutGroundLight() {
		DisplayObject headLight = myHeadLightMc;
		if (headLight == null) return;
		Point2 p = myGroundLightPoint; 
		if (p == null) return;
		DisplayObject ground = myGroundLightMask;
		if (ground == null) return;
		
		// The ground light point is relative to the headlight; it is converted from vehicle space
		// to global space and then into the mask parent's space, reusing myTempPoint for both
		// steps.
		Point2 lp = myTempPoint;
		lp.x = headLight.getX() + p.x;
		lp.y = headLight.getY() + p.y;

		p = ActorSizer.localToGlobal(this, lp, lp);
		p = ActorSizer.globalToLocal(ground.parent, p, p);
		ground.setX(p.x);
		ground.setY(p.y);
	}

	/**
	 * Unanchored placement draws x uniformly between myLeft and myRight, so both bounds must be
	 * set first, for example by randomise.
	 */
	public void randomiseLocation(boolean anchored) {
		randomiseLocation(anchored, null);
	}

	public void randomiseLocation(boolean anchored, StreetLane lane) {
		StreetLocation location = new StreetLocation();
		if (lane == null) lane = randomiseLane();
		location.lane = lane;
		if (anchored) {
			location.anchor = 1;
		}
		else {
			location.x = (float) (myLeft + (myRight - myLeft) * Math.random());
		}
		setStreetLocation(location);
	}

	public StreetLane randomiseLane() {
		List<Integer> streets = myStreetLife.carStreetIndices;
		// A car street index is picked uniformly; a street with exactly two lanes gives each a 50
		// percent chance, any other street always gives lane 0.
		int index = (int)(Math.random() * myStreetLife.carStreetIndices.size());
		int i = streets.get(index).intValue();
		CarStreet s = (CarStreet)myStreetLife.roads.get(i);
		index = 0;
		if (s.lanes.length == 2) {
			boolean b = Math.random() < 0.5;
			if (!b) index = 1;
		}
		return s.lanes[index];
	}

	public void setStreetLocation(StreetLocation location) {
		StreetLane lane = location.lane;
		float x = location.x;
		int anchor = location.anchor;
		float z = location.z;
		// Placing into the current lane does nothing, so a new x or z for the same lane is
		// ignored.
		if (myLane == lane) return;
		// The vehicle leaves its old street life and street before joining the new ones, so it is
		// registered only once.
		if (myLane != null) {
			myStreetLife.removeActor(this);
			myLane.street.remove(this);
		}
		myLane = lane;
		if (Float.isNaN(myPreferredSpeed)) {
			myPreferredSpeed = RandomUtil.randomValue(mySpeedRange);
		}
		float v = (float)Math.random();
		// A NaN z is replaced by a uniform depth between the lane's z1 and z2.
		if (Float.isNaN(z)) z = lane.z1 + (lane.z2 - lane.z1) * v;
		setZ(z);

		int direction = myLane.direction;
		// The lane direction is mirrored for the other traffic side
		if (!Logger.traceGl && !Logger.traceInput && myStreetLife.countryTrafficSide == 1) {
			// The lane direction is flipped only when both trace flags are off and
			// countryTrafficSide is 1.
			direction = DirectionUtil.flip(direction);
		}
		setDirection(direction);
		// Anchored vehicles start at the left or right edge
		if (anchor == 1 || anchor == 2) {
			// Anchor 1 with direction 2 starts at myLeft; any other anchored case starts at
			// myRight.
			x = anchor == 1 && getDirection() == 2 ? myLeft : myRight;
		}
		// Subclasses may move x to avoid overlap; the base version keeps it.
		x = doFindVacantX(x);
		setScreenX(x);
		layoutGroundLight();
		myStreetLife.addActor(this);
		lane.street.add(this);
		// Depth has changed, so the tints are recomputed for the new z.
		updateLight();
	}

	public Range getSpeedRange() {
		return mySpeedRange;
	}

	public void setAcceleration(float a) {
		if (myPreferredAcceleration == a) return;
		myPreferredAcceleration = a;
	}

	public float getBoundsWidth() {
		// Identity width is the unscaled symbol width, multiplied by the current horizontal
		// scale's magnitude.
		return myIdentityWidth * Math.abs(getScaleX());
	}
	
	public void setLeft(float v) {
		myLeft = v;
	}
	
	public float getLeft() {
		return myLeft;
	}
	
	public void setRight(float v) {
		myRight = v;
	}
	
	public float getRight() {
		return myRight;
	}
	
	@Override
	public void setColor(int color) {
		myColor = color;
	}
	
	@Override
	public int getColor() {
		return myColor;
	}

	public void setColor2(int color) {
		myColor2 = color;
	}
	
	public int getColor2() {
		return myColor2;
	}
	
	public void setPreferredSpeed(float v) {
		myPreferredSpeed = v;
	}
	
	public float getPreferredSpeed() {
		return myPreferredSpeed;
	}
	
	public StreetLane getLane() {
		return myLane;
	}

	public void setSoundFadeDistance(float v) {
		mySoundFadeDistance = v;
	}

	private void updateSound() {
	}

	private float findVolumeSpaceFactor() {
		// Distance to the nearer bound sets the factor: with a fade distance of 500, being 250
		// inside gives 0.5 and 500 or more gives 1.
		float dx = Math.min(getScreenX() - myLeft, myRight - getScreenX());
		float factor = 0f;
		float d = mySoundFadeDistance;
		if (dx < -d) {
			factor = 0f;
		}
		else if (dx < d) {
			factor = dx / d;
		}
		else {
			factor = 1f;
		}
		
		StreetLife life = myStreetLife;
		// With an identity depth set, volume scales by the square of that depth over the vehicle's
		// depth; depth 20 against identity 10 gives a quarter.
		if (life != null && !Float.isNaN(life.identityVolumeZ)) {
			float volumeExtender2 = life.identityVolumeZ * life.identityVolumeZ;
			float vz2 = myZ * myZ;
			factor *= volumeExtender2 / vz2;
		}
		return factor;
	}
	
	protected float doFindVacantX(float x) {
		return x;
	}

	protected void tapSound() {
		// Without tap sound names, null is passed on, so honk falls back to a random honk sound.
		String name = tapSoundNames != null ? 
				RandomUtil.pickRandom(tapSoundNames) : null;
		honk(name);
	}

	protected void honk() {
		honk(null);
	}

	protected void honk(String name) {
		honk(name, 1);
	}
	
	public void honk(String name, float soundVolume) {
		String[] names = honkSoundNames;
		if (name == null) {
			// With no name and no honk names the call is silent.
			if (names == null) return;
			name = RandomUtil.pickRandom(names);
		}
		startSound(name, soundVolume);
	}

	protected void startSound(String name) {
		startSound(name, 1);
	}
	
	protected void startSound(String name, float soundVolume) {
		SoundManager soundManager = myLandscape.getYoStage().getStageModel().soundManager;
		// Without a sound manager nothing plays.
		if (soundManager == null) return;
		
		SoundPool pool = myLandscape.getYoStage().getSoundPool();
		SoundPool.Handle s = pool.obtain("yolib/" + name);
		float v = getScreenX() / myLandscape.getWidth();
		// Pan runs from -1 at the left edge through 0 at mid-width to 1 at the right edge,
		// clamped.
		float pan = 2 * v - 1;
		// Volume is cut to a fifth and scaled by the space factor, then clamped to 0..1.
		soundVolume = soundVolume * myVolumeSpaceFactor * 0.2f;
		s.pan = Math.min(1, Math.max(-1, pan));
		s.volume = Math.min(1, Math.max(0, soundVolume));
		s.play();
	}
	
	public Signal onStart = new Signal();
	
	public Signal onStop = new Signal();
	
	public Signal onExit = new Signal();

	/**
	 * True by default, so exiting vehicles are disposed unless a caller turns this off.
	 */
	public boolean disposeOnExit = true;

	public String[] tapSoundNames;
}
