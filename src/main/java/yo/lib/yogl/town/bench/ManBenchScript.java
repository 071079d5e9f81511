/*
 * Runs a man's stay on a bench. On start he is posed in a random sitting posture at the seat's x
 * and the bench's z, and timers then drive the stay. Either a random timeout or a shorter "enough"
 * timer stands him up; the enough timer is armed whenever bench conditions turn bad. After a short
 * stand delay the exit becomes pending, and the script finishes on the first tick where the man
 * has a street life. A listener registered in doStart and removed in doFinish rechecks conditions
 * on weather changes.
 */
package yo.lib.yogl.town.bench;

import rs.lib.Range;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.event.ObjectEvent;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.model.YoStageModelDelta;
import yo.lib.yogl.town.man.Man;
import yo.lib.yogl.town.man.ManBody;
import yo.lib.yogl.town.man.ManScript;

public class ManBenchScript extends ManScript {

	private static final Range ENOUGH_RANGE = new Range(2000, 10000);
	private static final Range TIMEOUT_RANGE = new Range(10000, 60000);
	private static final Range CHANGE_POSTURE_RANGE = new Range(5000, 20000);
	private static final Range EXIT_STAND_RANGE = new Range(200, 200);
	private BenchSeat mySeat;
	private BenchPart myBench;
	private EventListener onStageModelChange = new EventListener() {
		@Override
		public void onEvent(Event event) {
			YoStageModelDelta delta = (YoStageModelDelta)((ObjectEvent)event).payload;
			if(delta.all || delta.weather) updateEnough();
		}};
	/**
	 * Each timer holds the milliseconds left, and -1 means disarmed. Every countdown checks for -1
	 * first, so a disarmed timer never fires.
	 */
	private float myTimeoutTimer = -1;
	private float myEnoughTimer = -1;
	private float myChangePostureTimer = -1;
	private boolean myExitPending = false;
	private float myExitStandTimer = -1;

	public ManBenchScript(BenchPart bench, BenchSeat seat) {
		super(seat.man);
		mySeat = seat;
		myBench = bench;
	}

	@Override
	protected void doStart() {
		Man man = getMan();
		ManBody body = man.getManBody();
		body.selectArmature("SitFront");
		body.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomInt(0, body.sitFrontPostureCount));
		man.setX(mySeat.getX());
		man.setY(man.getProjector().unprojectY(myBench.seatScreenY, myBench.z));
		man.setZ(myBench.z);
		man.setDirection(4);
		myTimeoutTimer = RandomUtil.randomValue(TIMEOUT_RANGE);
		myChangePostureTimer = RandomUtil.randomValue(CHANGE_POSTURE_RANGE);
		myMan.getLandscape().getStageModel().onChange.add(onStageModelChange);
		updateEnough();
	}

	@Override
	protected void doFinish() {
		myMan.getLandscape().getStageModel().onChange.remove(onStageModelChange);
	}

	@Override
	protected void doTick(float timeMs) {
		float t = myTimeoutTimer;
		if(t != -1) {
			myTimeoutTimer -= timeMs;
			if(myTimeoutTimer < 0) {
				myTimeoutTimer = -1;
				requestStandExit();
			}
		}

		t = myEnoughTimer;
		if(t != -1) {
			myEnoughTimer -= timeMs;
			if(myEnoughTimer < 0) {
				myEnoughTimer = -1;
				requestStandExit();
			}
		}
		
		t = myExitStandTimer;
		if(t != -1) {
			myExitStandTimer -= timeMs;
			if(myExitStandTimer < 0) {
				myExitStandTimer = -1;
				requestExit();
			}
		}

		t = myChangePostureTimer;
		if(t != -1) {
			myChangePostureTimer -= timeMs;
			if(myChangePostureTimer < 0) {
				// The posture timer re-arms itself, so postures keep changing until
				// requestStandExit disarms it.
				myChangePostureTimer = RandomUtil.randomValue(CHANGE_POSTURE_RANGE);
				changePosture();
			}
		}

		// Finishing waits for the man to have a street life, so an exit can stay pending for
		// several ticks.
		if(myExitPending && myMan.getStreetLife() != null) {
			myExitPending = false;
			finish();
		}
	}

	/**
	 * Stops posture changes, puts the man back at y 0 in the standing Front armature and arms the
	 * stand timer. EXIT_STAND_RANGE is 200 to 200, so the exit follows about 200 ms later. If both
	 * the timeout and the enough timer fire, each call re-arms the stand timer.
	 */
	private void requestStandExit() {
		if(myChangePostureTimer != -1) myChangePostureTimer = -1;
		myMan.setY(0);
		myMan.getManBody().selectArmature("Front");
		myExitStandTimer = EXIT_STAND_RANGE.random();
	}
	
	private void requestExit() {
		myExitPending = true;
	}

	private void changePosture() {
		ManBody body = myMan.getManBody();
		body.getCurrentArmature().getAnimation().gotoAndStop("" + RandomUtil.randomInt(0, body.sitFrontPostureCount));
	}

	private void updateEnough() {
		myMan.getLandscape().getStageModel();
		
		boolean enough = myBench.isGoodCondition();
		// Here enough means conditions are good. The method returns early when good conditions
		// meet a disarmed timer, or bad conditions meet an armed one. So good conditions disarm
		// the timer, and bad ones arm it only if it is not already running. For example, new rain
		// during an armed countdown keeps its remaining time.
		if(enough == (myEnoughTimer == -1)) return;
		
		if(enough) {
			myEnoughTimer = -1;
			return;
		}
		myEnoughTimer = RandomUtil.randomValue(ENOUGH_RANGE);
	}
}
