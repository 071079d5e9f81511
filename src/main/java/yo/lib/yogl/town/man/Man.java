/*
 * A town character that walks roads, raises an umbrella hand in rain or hail, and grows to double
 * size after repeated taps. tick advances the body animation, eases the scale toward the current
 * size, runs down the tap-reset countdown and ticks the hearts controller before the base creature
 * tick. selectStreetLocation moves the man between gates, roads and free ground, keeping road
 * membership and the street life actor list in step. Size comes from two flags: a request toggled
 * by taps or setBigRequest, and a threat set by walk scripts near marked points. Previous-man
 * links form a chain that walk scripts use to keep men from passing one another.
 */
package yo.lib.yogl.town.man;

import rs.lib.Logger;
import rs.lib.display.TouchInputEvent;
import rs.lib.event.ObjectEvent;
import rs.lib.sound.SoundPool;
import rs.lib.util.RandomUtil;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.model.weather.model.part.Precipitation;
import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.creature.Creature;
import yo.lib.yogl.town.creature.CreatureContext;
import yo.lib.yogl.town.street.Avenue;
import yo.lib.yogl.town.street.GateLocation;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLocation;

public class Man extends Creature {
	static protected int NO; // role given to newly created men
	public static final float SYMBOL_SCALE = 0.35f;
	public int role = NO;
	public float age = Float.NaN;
	public boolean canHoldUmbrella = true;
	public boolean canBeBig = true;
	public boolean randomHeight = true;
	public boolean requireSit = false;
	public boolean canSitFront = false;
	private boolean myIsOutside = true;
	private boolean myIsUmbrellaHandSelected = false;
	private int myTapCounter = 0;
	/**
	 * Milliseconds left before the tap count resets; -1 means no countdown is running.
	 */
	private float myTapCounterResetMs = -1;
	private boolean myIsBig = false;
	private boolean myIsBigThreat = false;
	private boolean myIsBigRequest = false;
	/**
	 * Ranges 0 to 1, and scale is identity times (1 + phase), so 1 means double size; at 0.001 per
	 * ms a full grow or shrink takes 1000 ms.
	 */
	private float myBigPhase = 0;
	private float myBigPhaseSpeed = 0.001f;
	private ManHeartsController myHeartsController;
	public StreetLocation streetLocation;
	/**
	 * The nearest man ahead in the same direction on an avenue, set by the avenue walk script.
	 */
	private Man myPreviousMan;

	public Man(CreatureContext context) {
		super(context);
		this.name = "man-" + Man.ourNameCounter;
		Man.ourNameCounter++;
		autoDisposeOnExit = true;
	}

	/**
	 * Leaving the road here and clearing the location means a later doRemoved finds nothing to
	 * detach.
	 */
	protected void doDispose() {
		if (isDisposed()) {
			Logger.logSevere("Man.dispose(), already disposed, skipped");
			return;
		}
		if (myHeartsController != null) myHeartsController.dispose();
		if (streetLocation != null) {
			if (streetLocation.road != null) streetLocation.road.remove(this);
			streetLocation = null;
		}
		super.doDispose();
	}

	/**
	 * Weather is applied on adding so the umbrella hand matches the sky before the first stage
	 * change event arrives.
	 */
	protected void doAdded() {
		super.doAdded();
		reflectWeather();
	}

	protected void doRemoved() {
		if (streetLocation != null && streetLocation.road != null) streetLocation.road.remove(Man.this);
		super.doRemoved();
	}

	public void tick(float deltaMs) {
		if (isDisposed()) {
			return;
		}
		// Ticking after the landscape is disposed is a lifecycle error: test mode throws with
		// context, otherwise the tick just stops.
		if (myLandscape != null && myLandscape.isDisposed()) {
			if (Logger.testMode) {
				String msg = "Man.tick(), Landscape is disposed, myLandscape=" + myLandscape + ", man.name=" + name;
				msg += ", parent=" + parent;
				if (parent != null) {
					msg += ", parent.name=" + parent.name;
				}
				throw new RuntimeException(msg);
			}
			return;

		}

		float deltaSec = deltaMs / 1000f;
		if (myBody == null) {
			Logger.logSevere("myBody is null");
		}
		myBody.advanceTime(deltaSec);

		// The scale is set only while the phase is moving, so a man at rest makes no setScale
		// calls; e.g. with 16 ms ticks the phase grows by 0.016 per tick and reaches 1 after about
		// 63 ticks.
		if (myIsBig) {
			if (myBigPhase != 1) {
				myBigPhase += myBigPhaseSpeed * deltaMs;
				if (myBigPhase > 1) {
					myBigPhase = 1;
				}
				setScale(getIdentityScale() * (1 + 1f * myBigPhase));
			}
		} else {
			if (myBigPhase != 0) {
				myBigPhase -= myBigPhaseSpeed * deltaMs;
				if (myBigPhase < 0) {
					myBigPhase = 0;
				}
				setScale(getIdentityScale() * (1 + 1f * myBigPhase));
			}
		}
		// Each tap restarts this 10 s countdown, so the tap count survives only while taps come
		// less than 10 s apart.
		if (myTapCounterResetMs != -1) {
			myTapCounterResetMs -= deltaMs;
			if (myTapCounterResetMs < 0) {
				myTapCounterResetMs = -1;
				myTapCounter = 0;
			}
		}
		if (myHeartsController != null) myHeartsController.tick(deltaMs);

		super.tick(deltaMs);
	}

	protected boolean doNeedUmbrellaHand() {
		return false;
	}

	@Override
	public void onStageModelChange(ObjectEvent e) {
		if (isDisposed()) {
			return;
		}
		if (getLandscape() == null || getLandscape().getYoStage() == null || getLandscape().getYoStage().isDisposed()) {
			if (Logger.testMode) {
				String msg = "problem, name=" + name + ", this=" + this + ", landscape=" + getLandscape();
				msg += ", parent=" + parent;
				if (parent != null) {
					msg += ", parent.name=" + parent.name;
				}
				if (getLandscape() != null) {
					msg += ", getLandscape().isDisposed()=" + getLandscape().isDisposed() + ", yostage="
							+ getLandscape().getYoStage();
					if (getLandscape().getYoStage() != null) {
						msg += ", yostage.isDisposed()=" + getLandscape().getYoStage().isDisposed();
					}
				}
				throw new RuntimeException(msg);
			}
			return;
		}
		// Only full or weather changes refresh the umbrella; other deltas go straight to the base
		// class.
		YoStageModelDelta delta = (YoStageModelDelta) e.payload;
		if (delta.all || delta.weather) {
			reflectWeather();
		}
		super.onStageModelChange(e);
	}

	private void reflectWeather() {
		updateUmbrellaHand();
	}

	/**
	 * The hand is raised for rain or hail, or when a subclass's doNeedUmbrellaHand asks for it,
	 * and only while outside.
	 */
	private void updateUmbrellaHand() {
		Precipitation p = getWeather().sky.precipitation;
		boolean isCurrent = p.isRain() || p.isHail();
		boolean ushState = (isCurrent || doNeedUmbrellaHand()) && myIsOutside;
		selectUmbrellaHand(ushState);
	}

	/**
	 * The old road and street life are left first; a disposed man that still has a location
	 * returns without taking the new one. A gate takes the man itself and skips street life; a
	 * location with a road goes through addToRoad; one without a road only sets the coordinates
	 * that are not NaN and a direction other than 0.
	 */
	public void selectStreetLocation(StreetLocation streetLocation) {
		if (this.streetLocation == streetLocation) return;
		if (this.streetLocation != null) {
			if (isDisposed()) {
				return;
			}
			if (this.streetLocation.road != null) this.streetLocation.road.remove(this);
			if (myStreetLife.isChild(this)) myStreetLife.removeActor(this);
		}
		if (streetLocation != null) {
			if (streetLocation instanceof GateLocation) {
				((GateLocation) streetLocation).add(this);
			} else {
				if (streetLocation.road != null) {
					addToRoad(streetLocation);
				} else {
					// placeOnGround..
					if (!Float.isNaN(streetLocation.z)) setZ(streetLocation.z);
					if (!Float.isNaN(streetLocation.x)) setScreenX(streetLocation.x);
					if (!Float.isNaN(streetLocation.y)) setScreenY(streetLocation.y);
					if (streetLocation.direction != 0) setDirection(streetLocation.direction);
				}
				if (!myStreetLife.isChild(this)) {
					myStreetLife.addActor(this);
				}
			}
		}
		this.streetLocation = streetLocation;
	}

	/**
	 * Z is set before x because an avenue location with NaN x derives x from the current z and
	 * direction; the armature is Profile on a street, and on an avenue Front for direction 4, Back
	 * otherwise.
	 */
	private void addToRoad(StreetLocation streetLocation) {
		if (isDisposed()) {
			return;
		}
		if (!Float.isNaN(streetLocation.z)) setZ(streetLocation.z);
		float x = streetLocation.x;
		if (Float.isNaN(x) && (streetLocation.road instanceof Avenue)) {
			x = ((Avenue) streetLocation.road).getXForZ(getZ(), streetLocation.direction);
		}
		if (!Float.isNaN(x)) setScreenX(x);
		if (streetLocation.direction != 0) setDirection(streetLocation.direction);

		if (streetLocation.road != null) streetLocation.road.add(this);
		if (streetLocation.road instanceof Street) {
			Street street = (Street) streetLocation.road;
			myBody.selectArmature("Profile");
			if (streetLocation.anchor == 1) {
				float ax = streetLocation.road.x1 - getWidth() / 2f;
			} else if (streetLocation.anchor == 2) {
				float ax = streetLocation.road.x2 + getWidth() / 2f;
			}
		} else if (streetLocation.road instanceof Avenue) {
			Avenue avenue = (Avenue) streetLocation.road;
			String armatureName = (streetLocation.direction == 4) ? "Front" : "Back";
			myBody.selectArmature(armatureName);
		}

	}

	private void removeFromRoad(StreetLocation streetLocation) {
		if (isDisposed()) {
			return;
		}
		if (streetLocation.road != null) streetLocation.road.remove(this);
	}

	/**
	 * bigAction flips the request before the check below. Growing (third tap, no threat) plays
	 * only the power-up sound. While the request is on, any tap flips it off and plays the tap
	 * sound. A threat blocks growth but not shrinking.
	 */
	protected void doTap(TouchInputEvent e) {
		myTapCounter++;
		myTapCounterResetMs = 10000;
		boolean makeTapSound = true;
		if (canBeBig) {
			boolean bigAction = false;
			if (myTapCounter >= 3 && !myIsBigThreat) {
				bigAction = true;
				myTapCounter = 0;
			}
			if (bigAction || myIsBigRequest) {
				bigAction();
				if (!myIsBigRequest) {
					makeTapSound();
				}
				makeTapSound = false;
			}
		}
		if (makeTapSound) {
			makeTapSound();
		}
	}

	private void bigAction() {
		if (!myIsBigRequest) {
			makeMarioSound("mario_powerup");
		}
		myIsBigRequest = !myIsBigRequest;
		validateBig();
	}

	protected void doToast() {

	}

	/**
	 * Pan maps screen x across the landscape width to -1..1 (a quarter of the width gives -0.5).
	 * Volume falls with the square of depth relative to identityVolumeZ: at twice that z, 0.4
	 * becomes 0.1. Both are clamped.
	 */
	private void makeMarioSound(String src) {
		if (myLandscape == null) return;
		SoundPool.Handle sound = myLandscape.getYoStage().getSoundPool().obtain("yolib/" + src);
		float volume = 0.4f;
		float pan = getScreenX() / myLandscape.getWidth() * 2f - 1f;
		if (myStreetLife != null && !Float.isNaN(myStreetLife.identityVolumeZ)) {
			float v0 = myStreetLife.identityVolumeZ;
			volume = volume * (v0 * v0 / (myZ * myZ));
		}
		sound.pan = Math.min(1, Math.max(-1, pan));
		sound.volume = Math.min(1, Math.max(0, volume));
		sound.play();
	}

	public void requestToast() {
		doToast();
	}

	public void onArmatureChange() {
		updateLight();
	}

	public ManBody getManBody() {
		return (ManBody) myBody;
	}

	public void setOutside(boolean value) {
		if (myIsOutside == value) {
			return;
		}
		myIsOutside = value;
		updateUmbrellaHand();
	}

	public void selectUmbrellaHand(boolean value) {
		if (myIsUmbrellaHandSelected == value) return;
		myIsUmbrellaHandSelected = value;
		getManBody().reflectUmbrellaState();
	}

	public boolean isUmbrellaHandSelected() {
		return myIsUmbrellaHandSelected;
	}

	/**
	 * Speed is a random 20..27 per 1000 divided by SYMBOL_SCALE, e.g. 20 gives about 0.057 times
	 * vectorScale; it is stored as preferred so the walk script can restore it after a blocked
	 * stretch.
	 */
	public void randomise() {
		animationXSpeed = 13 / vectorScale;
		animationZSpeed = 30 / vectorScale;
		float speed = RandomUtil.randomFloat(20, 27) / 1000f / SYMBOL_SCALE * vectorScale;
		setPreferredSpeed(speed);
		setSpeed(speed);
		getManBody().randomise();
	}

	/**
	 * Falls back to the test weather when the base class gives none.
	 */
	@Override
	public MomentWeather getWeather() {
		MomentWeather weather = super.getWeather();
		if (weather != null) return weather;
		return myTestWeather;
	}

	public boolean getBig() {
		return myIsBig;
	}

	public void setBigRequest(boolean value) {
		if (myIsBigRequest == value) {
			return;
		}
		myIsBigRequest = value;
		validateBig();
	}

	public void setBigThreat(boolean value) {
		if (myIsBigThreat == value) {
			return;
		}
		myIsBigThreat = value;
		validateBig();
	}

	/**
	 * Only the target flag changes here; tick eases the scale toward it over later frames.
	 */
	private void validateBig() {
		myIsBig = (myIsBigRequest && !myIsBigThreat);
	}

	public void setPreviousMan(Man previousMan) {
		myPreviousMan = previousMan;
	}

	public Man getPreviousMan() {
		return myPreviousMan;
	}

	/**
	 * Follows previous-man links looking for man; callers pass 0, and past 20 steps a long or
	 * circular chain logs and returns false.
	 */
	public boolean findInPreviousMen(Man man, int counter) {

		if (counter > 20) {
			Logger.logSevere("findInPreviousMen(), stack overflow");
			return false;
		}
		Man prev = getPreviousMan();
		if (prev == null) {
			return false;
		}
		if (prev == man) {
			return true;
		}
		return prev.findInPreviousMen(man, counter + 1);
	}

	/**
	 * A controller can be set only once; a second call throws.
	 */
	public void setHeartsController(ManHeartsController value) {
		if (myHeartsController != null) {
			throw new Error("myHeartsController is not null");
		}
		myHeartsController = value;
	}
	
}
