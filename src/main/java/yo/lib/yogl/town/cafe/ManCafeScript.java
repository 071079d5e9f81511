/*
 * Keeps a seated man drinking and decides when he leaves. doStart sets the chair's man, selects
 * the Sit armature, subscribes to animation completion, stage changes and the cafe's open changes,
 * and arms the exit and drink-up timers; doFinish undoes each of these. doTick counts down
 * independent timers, where -1 means idle. A drink-up plays "drinkUp" and schedules a drink-down,
 * which plays "drinkDown" and schedules the next drink-up; myIsDrinking is cleared only when the
 * drinkDown animation completes. The exit or leaving timer only sets a pending flag, which is
 * acted on once the man is not drinking, and hands him to a ManRouteScript.
 */
package yo.lib.yogl.town.cafe;

import dragonBones.Armature;
import dragonBones.animation.Animation;
import dragonBones.events.AnimationEvent;

import java.util.ArrayList;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManRouteScript;
import yo.lib.yogl.town.man.ManScript;
import yo.lib.yogl.town.street.StreetLocation;

public class ManCafeScript extends ManScript {
	/**
	 * All ranges are in milliseconds, e.g. the next sip starts 5 to 60 s after scheduling.
	 */
	private static final Range DRINK_UP_RANGE = new Range(5000, 60000);
	private static final Range DRINK_DOWN_RANGE = new Range(2000, 4000);
	private static final Range TOAST_RANGE = new Range(5000, 60000);
	private static final Range LEAVING_RANGE = new Range(2000, 10000);

	private Armature mySitArmature;
	private long myDrinkUpTimer = -1;
	private long myDrinkDownTimer = -1;
	private boolean myIsDrinking = false;
	private long myToastTimer = -1;
	private long myExitTimer = -1;
	private long myLeavingTimer = -1;
	
	private boolean myExitPending = false;
	private CafeChairLocation myLocation;

	
	/**
	 * Without a location there is no exit timer or cafe listener, and exitCafe returns at once.
	 */
	public ManCafeScript(Man man) {
		this(man, null);
	}
	
	public ManCafeScript(Man man, CafeChairLocation location) {
		super(man);
		
		myLocation = location;
	}
	
	@Override
	protected void doStart() {
		if (myLocation != null) {
			// Occupancy is recorded in the man field, which Cafe.randomiseChair, findBusyCount and
			// CafeTable read.
			myLocation.man = myMan;
		}
		
		mySitArmature = myMan.getBody().selectArmature("Sit");
		mySitArmature.getAnimation().gotoAndStop("drinkUp");
		mySitArmature.addEventListener("complete", onAnimationComplete);
		myMan.getBody().setPlay(true);
		
		if (myLocation != null) {
			// Drawn once per seating, e.g. between 30 and 60 s with the default stayRange.
			myExitTimer = (long)RandomUtil.randomValue(myLocation.cafe.stayRange);
		}
		
		if (myMan.getLandscape() != null) {
			myMan.getLandscape().getStageModel().onChange.addListener(onStageModelChange);
		}

		if (myLocation != null) {
			myLocation.cafe.onOpenChange.addListener(onCafeOpenChange);
		}

		// Stops the armature so nothing plays until the first scheduled drinkUp.
		myMan.getBody().getCurrentArmature().getAnimation().stop();
		scheduleDrinkUp();
	}

	@Override
	protected void doFinish() {
		if (myLocation != null) {
			// Clearing man frees the chair for randomiseChair(true) and table counts; the busy
			// flag is left to the exit entrance script.
			myLocation.man = null;
		}
		
		mySitArmature.removeEventListener("complete", onAnimationComplete);
		if (myLocation != null) {
			myLocation.cafe.onOpenChange.removeListener(onCafeOpenChange);
		}
		// Like doStart(), this checks for a null landscape.
		if (myMan.getLandscape() != null) {
			myMan.getLandscape().getStageModel().onChange.removeListener(onStageModelChange);
		}
		
		mySitArmature = null;
		
		if (myIsCancelled) return;
	}

	private EventListener onCafeOpenChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			updateLeaving();
		}
	};

	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			// Only full updates or weather changes can change isGoodWeather, so other deltas are
			// ignored.
			if (delta.all || delta.weather) {
				updateLeaving();
			}
		}
	};

	
	@Override
	protected void doTick(float timeSpan) {
		if (myDrinkUpTimer != -1) {
			myDrinkUpTimer -= timeSpan;
			// Each timer is reset to -1 before its action runs, so the action can arm it again.
			if (myDrinkUpTimer < 0) {
				myDrinkUpTimer = -1;
				drinkUp();
			}
		}
		
		if (myDrinkDownTimer != -1) {
			myDrinkDownTimer -= timeSpan;
			if (myDrinkDownTimer < 0) {
				myDrinkDownTimer = -1;
				drinkDown();
			}
		}
		
		if (myToastTimer != -1) {
			myToastTimer -= timeSpan;
			if (myToastTimer < 0) {
				myToastTimer = -1;
				toast();
				scheduleToast();
			}
		}
		
		if (myExitTimer != -1) {
			myExitTimer -= timeSpan;
			if (myExitTimer < 0) {
				myExitTimer = -1;
				myExitPending = true;
			}
		}

		if (myLeavingTimer != -1) {
			myLeavingTimer -= timeSpan;
			if (myLeavingTimer < 0) {
				myLeavingTimer = -1;
				myExitPending = true;
			}
		}
		
		if (myExitPending) {
			// A due exit waits for the drinkDown animation to complete, so a man never leaves
			// mid-sip, and it also needs street life.
			if (!myIsDrinking && myMan.getStreetLife() != null) {
				exitCafe();
			}
		}
	}
	
	private void exitCafe() {
		if (myLocation == null) return;
		
		// The route starts at this chair and ends at a randomly chosen finish location.
		StreetLocation endingRouteLocation = myMan.getStreetLife().getMenController().randomiseRouteFinish(myMan, myLocation);
		ArrayList<StreetLocation> route = myMan.getStreetLife().getMenController().randomiseRoute(myLocation, endingRouteLocation);
		ManRouteScript script = new ManRouteScript(myMan, route);
		myMan.runScript(script);
	}

	private void scheduleDrinkUp() {
		myDrinkUpTimer = (long)RandomUtil.randomValue(DRINK_UP_RANGE);
	}
	
	private void scheduleToast() {
		myToastTimer = (long)RandomUtil.randomValue(TOAST_RANGE);
	}

	private void drinkUp() {
		// A drink already in progress just pushes the next sip to a new random time.
		if (myIsDrinking) {
			scheduleDrinkUp();
			return;
		}
		
		myIsDrinking = true;
		Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(1);
		animation.gotoAndPlay("drinkUp", 1);
		
		scheduleDrinkDown();
	}
	
	private void scheduleDrinkDown() {
		myDrinkDownTimer = (long)RandomUtil.randomValue(DRINK_DOWN_RANGE);
	}
	
	private void drinkDown() {
		Animation animation = myMan.getManBody().getCurrentArmature().getAnimation();
		animation.setTimeScale(1);
		animation.gotoAndPlay("drinkDown", 1);
		
		scheduleDrinkUp();
	}

	private EventListener onAnimationComplete = new EventListener() {
		@Override
		public void onEvent(Event e) {
			AnimationEvent event = (AnimationEvent)e;
			// Only completion of "drinkDown" ends drinking; completion of "drinkUp" is ignored.
			if (!myIsDrinking) return;
			
			if (CoreUtil.equalsNullSafe(event.getAnimationName(), "drinkDown")) {
				myIsDrinking = false;
			}
		}
	};

	public void requestToast() {
		// Called through the table when a tablemate toasts; the man joins only if canToast allows
		// it.
		if (!canToast()) return;
		
		drinkUp();
	}
	
	private void toast() {
		if (!canToast()) return;
		if (myLocation.table == null) return;
		
		myLocation.table.requestToast(myMan);
		drinkUp();
	}
	
	private boolean canToast() {
		CafeTable table = myLocation.table;
		if (table == null) return false;
		
		int menCount = table.findMenCount();
		// The count includes this man, so at least one other seated tablemate is needed.
		if (menCount < 2) return false;
		if (myIsDrinking) return false;
		
		return true;
	}

	private void updateLeaving () {
		if (myLocation == null) return;
		boolean isCafeOpen = myLocation.cafe.isOpen();
		boolean goodWeather = isCafeOpen && myLocation.cafe.isGoodWeather();
		
		// Nothing to do when conditions are good and no timer runs, or bad and a timer already
		// runs. Example: the cafe closes, goodWeather is false and the timer is -1, so a 2 to 10 s
		// timer is armed; if it reopens before that timer fires, the next call sets it back to -1.
		if (goodWeather == (myLeavingTimer == -1)) {
			// leaving timer already matches the conditions
			return;
		}
		
		if (goodWeather) {
			myLeavingTimer = -1;
			return;
		}
		
		myLeavingTimer = (long)RandomUtil.randomValue(LEAVING_RANGE);
	}
}
