/*
 * Walks a man through a list of street locations, treating the head of the list as the next target
 * and removing it as each leg completes. startNextRouteSegment picks each leg from where the man
 * stands and where the target is: leaving a gate, entering a gate, walking a street, walking an
 * avenue, or a plain vertical or horizontal move. The matching finish listener selects the reached
 * location and either continues or, when the list is empty, finishes. doFinish stops the animation
 * and reports the man as exited when the route ends on an exit anchor.
 */
package yo.lib.yogl.town.man;

import java.util.ArrayList;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.script.Script;

import yo.lib.yogl.town.creature.ProfileWalkScript;
import yo.lib.yogl.town.creature.StreetWalkScript;
import yo.lib.yogl.town.street.Avenue;
import yo.lib.yogl.town.street.GateLocation;
import yo.lib.yogl.town.street.Street;
import yo.lib.yogl.town.street.StreetLocation;

public class ManRouteScript extends ManScript {
	private EventListener onStreetWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			Script walkScript = ((Script.ScriptEvent)ev).script;
			// Each listener detaches itself first. The street and avenue listeners also ignore the
			// event once the man is disposed, before touching his location.
			walkScript.onFinishSignal.remove(this);
			
			if (walkScript.isCancelled()) return;

			if (myMan.isDisposed()) return;

			myMan.selectStreetLocation(myRoute.remove(0));
			
			if (myRoute.size() == 0) {
				finish();
				return;
			}
			
			startNextRouteSegment();	
		}
	};
	
	private EventListener onAvenueWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			Script walkScript = ((Script.ScriptEvent)ev).script;
			walkScript.onFinishSignal.remove(this);
			
			if (walkScript.isCancelled()) return;

			if (myMan.isDisposed()) return;

			myMan.selectStreetLocation(myRoute.remove(0));
			
			if (myRoute.size() == 0) {
				finish();
				return;
			}
			
			startNextRouteSegment();
		}
	};

	private EventListener onVerticalWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			Script walkScript = ((Script.ScriptEvent)ev).script;
			walkScript.onFinishSignal.remove(onVerticalWalkFinish);

			if (walkScript.isCancelled()) return;
			
			myMan.selectStreetLocation(myRoute.remove(0));
			
			if (myRoute.size() == 0) {
				finish();
				return;
			}
			
			startNextRouteSegment();
		}
	};
	
	private EventListener onHorizontalWalkFinish = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			Script s = ((Script.ScriptEvent)ev).script;
			s.onFinishSignal.remove(onHorizontalWalkFinish);
			
			if (s.isCancelled()) return;
			
			myMan.selectStreetLocation(myRoute.remove(0));
			
			if (myRoute.size() == 0) {
				finish();
				return;
			}
			
			startNextRouteSegment();
		}
	};
	
	private EventListener onExitEntrance = new EventListener() {
		@Override
		public void onEvent(Event ev) {
			Script s = ((Script.ScriptEvent)ev).script;
			s.onFinishSignal.remove(this);
			
			if (s.isCancelled()) return;
			
			afterExitEntrance();
		}
	};

	private ArrayList<StreetLocation> myRoute;
	public boolean startFromCurrentLocation = false;
	private boolean myEndIsExit = true;
	
	public ManRouteScript (Man man, ArrayList<StreetLocation> route) {
		super(man);
		
		if (route.size() == 0) Logger.logSevere("ManRouteScript(), route is empty");
		
		// The list is kept rather than copied, and it is consumed in place as legs complete.
		myRoute = route;
	}

	@Override
	protected void doStart () {
		ArrayList<StreetLocation> route = myRoute;
		StreetLocation lastSeg = route.get(route.size() - 1);
		
		// This is decided from the last location before anything is removed: an anchor of 1 or 2
		// makes doFinish call exited.
		myEndIsExit = lastSeg.anchor == 2 || lastSeg.anchor == 1;
		
		if (startFromCurrentLocation) {
			startNextRouteSegment();
			return;
		}
		
		// Unless the route starts from the current location, the first entry is the starting
		// point: it is removed and selected, if it differs from the current one, before the first
		// leg.
		StreetLocation firstSegment = myRoute.remove(0);
		if (myMan.streetLocation != firstSegment) {
			myMan.selectStreetLocation(firstSegment);
		}
		
		startNextRouteSegment();
	}
	
	@Override
	protected void doFinish() {
		if (!myMan.isDisposed()) myMan.getBody().stopAnimation();

		if (myIsCancelled) return;
		
		if (myEndIsExit) myMan.exited();
	}
	
	private void startNextRouteSegment() {
		if (myRoute.size() == 0) {
			Logger.logSevere("startNextPathSegment(), myPath is empty");
			return;
		}
		
		if (!myMan.getStreetLife().isAttached()) {
			String msg = "StreetLife is not attached, man=" + myMan + ", man.parent=" + myMan.parent;
			if (Logger.testMode) throw new RuntimeException(msg);
			Logger.failWith(msg);
		}

		StreetLocation seg = myRoute.get(0);
		
		if (myMan.streetLocation instanceof GateLocation) {
			
			GateLocation g = (GateLocation)myMan.streetLocation;
			
			// Leaving a gate takes priority, and the target's z is passed to the gate's exit
			// script. A gate with no exit script moves straight on.
			Script s = g.createExitScript(myMan, seg.z);
			if (s == null) {
				afterExitEntrance();
				return;
			}

			s.onFinishSignal.add(onExitEntrance);
			runSubScript(s);
			return;
			
		} else if (seg instanceof GateLocation) {
			GateLocation eg = (GateLocation)seg;
			
			if (eg.isBusy()) {
				// A busy gate replaces the rest of the route with one random entrance on the same
				// street, chosen with direction 1 when the man faces 1 and 2 otherwise, and then
				// recurses to walk there.
				myRoute.clear();
				Street street = (Street)seg.road;
				int dir = myMan.getDirection() != 1 ? 2 : 1;
				StreetLocation loc = myMan.getStreetLife().getMenController().randomiseStreetEntrance(street, dir);
				myRoute.add(loc);
				startNextRouteSegment();
				return;
			}

			Script s = eg.createEnterScript(myMan);
			// The entry script runs on the man himself rather than as a sub-script, and no finish
			// listener is attached to it here.
			myMan.runScript(s);
			return;
		
		} else if (myMan.streetLocation != null && myMan.streetLocation.road instanceof Street) {
			
			Street street = (Street)myMan.streetLocation.road;
			float x = seg.x;
			
			if (seg.road instanceof Avenue) {
				Avenue avenue = (Avenue)seg.road;
				
				// A NaN x has no fixed value, so for an avenue target it becomes the avenue's x at
				// the man's current z. If x is still NaN, control falls through to the checks
				// below.
				if (Float.isNaN(x)) x = avenue.getXForZ(myMan.getZ(), seg.direction);
			}
			
			if (!Float.isNaN(x)) {
				StreetWalkScript s = new StreetWalkScript(myMan, street);
				s.autoExit = false;

				s.setTargetAnchor(seg.anchor);
				s.setTargetX(x);
				s.checkTargetOnTick = true;
				s.onFinishSignal.add(onStreetWalkFinish);
				runSubScript(s);
				return;
			}
			
		} if (myMan.streetLocation != null && myMan.streetLocation.road instanceof Avenue) {
			
			Avenue avenue = (Avenue)myMan.streetLocation.road;
			float z = seg.z;
			
			if (seg.road instanceof Street) {
				Street street = (Street)seg.road;
				// Likewise, a NaN z toward a street becomes a random z on that street. The man
				// faces 3 when the target z is above his own and 4 otherwise, and that direction
				// also selects the avenue x.
				if (Float.isNaN(z)) z = street.randomiseZ();
			}
			myMan.setDirection(z > myMan.getZ() ? 3 : 4);
			ManAvenueWalkScript s = new ManAvenueWalkScript(myMan, avenue);
			
			s.setTargetZ(z);
			s.setTargetX(avenue.getXForZ(z, myMan.getDirection()));
			s.checkTargetOnTick = true;
			s.onFinishSignal.add(onAvenueWalkFinish);
			
			runSubScript(s);
			
			return;
		}

		// Off any street or avenue, only one axis may differ: the same x with a different z gives
		// a vertical walk. If both differ, or neither does, no walk starts.
		if (myMan.getZ() != seg.z && !Float.isNaN(seg.z)) {

			if (myMan.getX() != seg.x && !Float.isNaN(seg.x)) {
				Logger.logSevere("both z and x do not match");
				return;
			}
			
			ManVerticalWalkScript s = new ManVerticalWalkScript(myMan);
			s.checkTargetOnTick = true;
			s.setTargetZ((Float.isNaN(seg.z) ? myMan.streetLocation : seg).z);
			s.onFinishSignal.add(onVerticalWalkFinish);
			runSubScript(s);
			
			return;
			
		} if (myMan.getX() != seg.x && !Float.isNaN(seg.x)) {

			if (myMan.getZ() != seg.z && !Float.isNaN(seg.z)) {
				Logger.logSevere("both z and x do not match");
				return;
			}
			
			ProfileWalkScript s = new ProfileWalkScript(myMan);
			s.checkTargetOnTick = true;
			s.setTargetX((Float.isNaN(seg.x) ? myMan.streetLocation : seg).x);
			s.onFinishSignal.add(onHorizontalWalkFinish);

			runSubScript(s);
			
		}
	}

	private void afterExitEntrance() {
		// After a gate exit, the target becomes the man's location, and an empty remainder is
		// logged and ends the route.
		StreetLocation seg = myRoute.remove(0);
		myMan.selectStreetLocation(seg);
		
		if (myRoute.size() == 0) {
			Logger.logSevere("ManRouteScript.onDoorwayScriptFinish(), myPath.length == 0, finish");
			finish();
			return;
		}
		
		startNextRouteSegment();
	}

}
