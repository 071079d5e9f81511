/*
 * Spawns airplanes at random intervals while the part is attached, driven by a DelayScript on the
 * stage model's ticker. Each finished delay spawns a plane and schedules the next one, with the
 * delay drawn from myDelayRange. Live planes are kept in myPlanes; each plane's onDisposed removes
 * it, and detaching cancels the timer and disposes every remaining plane. doInit creates the
 * script, and doAttach, doDetach and scheduleSpawn rely on it.
 */
package yo.lib.yogl.stage.landscape.parts.airplane;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.Range;
import rs.lib.actor.ActorEvent;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.DelayScript;
import rs.lib.time.Ticker;
import rs.lib.util.CoreUtil;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.stage.landscape.LandscapeActor;
import yo.lib.yogl.stage.landscape.LandscapePart;

public class AirplanesPart extends LandscapePart {

	private static final Range DELAY_RANGE = new Range(5000, 480000);
	private Airplane myDebugPlane;
	protected DelayScript myDelayScript;
	
	private EventListener onDelay = new EventListener() {
		@Override
		public void onEvent(Event e) {
			// A finish that arrives after cancel() is ignored, so a detached part stops spawning.
			if(myDelayScript.isCancelled()) return;
			spawn();
			scheduleSpawn();
		}
	};
	
	private EventListener onPlaneDisposed = new EventListener() {
		@Override
		public void onEvent(Event e) {
			ActorEvent event = (ActorEvent)e;
			LandscapeActor dob = (LandscapeActor) event.actor;
			// The listener is removed before the lookup, so a plane is only handled once even if
			// it is not found.
			dob.onDisposed.removeListener(onPlaneDisposed);
			int index = AirplanesPart.this.myPlanes.indexOf(dob);
			if(index == -1) {
				Logger.logSevere("plane not found");
				return;
			}
			AirplanesPart.this.myPlanes.remove(index);
		}
		
	};

	public Range yRange = new Range(500, 850);
	public Range distanceRange = new Range(400, 2500);
	public float identityDistance = 1000;
	public float identityScale = 0.5f;
	public int color = 0xc0ac89;
	
	private ArrayList<Airplane> myPlanes = new ArrayList<Airplane>();
	/**
	 * Protected so subclasses can replace the default 5000 to 480000 range used by scheduleSpawn.
	 */
	protected Range myDelayRange = null;
	
	public AirplanesPart() {
		myDelayRange = DELAY_RANGE;
	}
	
	@Override
	protected void doInit() {
		Ticker ticker = getLandscape().getStageModel().ticker;
		// The initial 1000 delay is replaced by the random delay that doAttach's scheduleSpawn
		// sets.
		myDelayScript = new DelayScript(1000);
		myDelayScript.setTicker(ticker);
		myDelayScript.onFinishSignal.addListener(onDelay);
		myDelayScript.setPlay(true);
	}

	@Override
	protected void doDispose() {
		myDelayScript.onFinishSignal.removeListener(onDelay);
		myDelayScript = null;
	}
	
	@Override
	protected void doAttach() {
		scheduleSpawn();
	}

	@Override
	protected void doDetach() {
		if(myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		// n is read first because each dispose() removes the plane from myPlanes through
		// onPlaneDisposed, so the loop always takes the current last element.
		int n = myPlanes.size();
		// each disposed plane removes itself from myPlanes
		for(int i = 0; i < n; i++) {
			myPlanes.get(myPlanes.size() - 1).dispose();
		}
	}



	protected void scheduleSpawn() {
		// Cancelling first lets a new delay replace one already running.
		if(myDelayScript.isRunning()) {
			myDelayScript.cancel();
		}
		long delay = RandomUtil.randomLong(myDelayRange);
		myDelayScript.setDelay(delay);
		myDelayScript.start();
	}
	
	@Override
	protected boolean doSpecialEvent(String name) {
		// Lets a named stage event spawn a plane at once, without changing the timer.
		if(CoreUtil.equalsNullSafe(name, "spawnAirplane")) {
			spawn();
			return true;
		}
		return false;
	}
	
	
	public void spawn(){
		float y = RandomUtil.randomValue(yRange) * getVectorScale();
		DisplayObjectContainer dob = (DisplayObjectContainer)myLandscape.getYoStage().getTextureController().aircraftsTask.getSpriteTree().createDisplayObject("AirplaneMc");
		Airplane airplane = new Airplane(myLandscape, dob);
		airplane.setColor(color);
		airplane.identityDistance = identityDistance;
		airplane.identityScale = identityScale;
		airplane.distance = RandomUtil.randomValue(distanceRange);
		// Example: with identity 1000 and scale 0.5, a plane at distance 2000 gets scale 0.25, and
		// one at distance 400 gets 1.25.
		airplane.setScale(airplane.identityDistance / airplane.distance * airplane.identityScale);
		airplane.autoSizeAndHitArea();
		airplane.speed = getVectorScale() * 0.07f;
		airplane.manualRotationSpeed = (float)(Math.PI/24.0f);
		airplane.setRotation(0);
		// 30% of planes get a tilt between -5 and +5 degrees, converted to radians.
		if(Math.random() < 0.3) {
			double angle = RandomUtil.randomFloat(-5, 5);
			airplane.setRotation((float)(angle * Math.PI / 180f));
		}
		airplane.setDirection(Math.random() < 0.5 ? 1 : 2);
		// Direction 2 flies right, so it starts half a width left of 0; direction 1 starts half a
		// width past the land's right edge.
		airplane.setX(airplane.getDirection() == 2 ? - airplane.getWidth() / 2 : 
			myLandscape.getLand().getWidth() + airplane.getWidth() /2);
		airplane.setY(y);
		DisplayObjectContainer contentContainer = getContentContainer();
		myLandscape.nestAtDistance(contentContainer, airplane, airplane.distance);
		myDebugPlane = airplane;
		// The listener is added before the plane joins myPlanes, so its disposal always removes it
		// from the list.
		airplane.onDisposed.addListener(onPlaneDisposed);
		myPlanes.add(airplane);
		
	}

}
