/*
 * Animates a figure walking along z toward a target z while moving x linearly, so it reaches the
 * target x at the same moment. setTargetZ must be called before start, because doStart picks
 * direction 3 (z rising, "Back" armature) or 4 (otherwise, "Front") from it. With a NaN target,
 * checkTargetZ only logs and never finishes. Arrival is tested each tick when checkTargetOnTick is
 * set, or else at the end of each walk animation loop; overshooting snaps z to the target and
 * finishes.
 */
package yo.lib.yogl.town.man;

import dragonBones.Armature;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;

public class ManVerticalWalkScript extends ManScript {
	/**
	 * When false, arrival is checked only as an animation loop completes, so the figure can pass
	 * the target until that loop ends before being snapped back.
	 */
	public boolean checkTargetOnTick = false;
	private float myStartZ = Float.NaN, myTargetZ = Float.NaN;
	private float myStartX = Float.NaN, myTargetX = Float.NaN;
	private Armature myArmature;
	
	private EventListener onLoopComplete = new EventListener() {
		@Override
		public void onEvent(Event e) {
			myMan.controlPoint();
			// controlPoint may stop the script, so running is rechecked before stepping.
			if(!myIsRunning) return;
			onStep();
			if(!myIsRunning) return;
		}
	};
	

	public ManVerticalWalkScript(Man man) {
		super(man);
	}
		
	
	@Override
	protected void doStart() {
		myMan.setDirection(myTargetZ > myMan.getZ() ? 3 : 4 );
		String name = (myMan.getDirection() == 3 ? "Back" : "Front");  
		myMan.setPreviousMan(null);
		myMan.getBody().setAnimationName("walk");
		myArmature = myMan.getBody().selectArmature(name);
		myStartX = myMan.getX();
		// Without a target x the walk stays purely vertical.
		if(Float.isNaN(myTargetX))
			myTargetX = myStartX;
		myStartZ = myMan.getZ();
		myMan.getBody().startAnimation();
		myMan.getBody().setPlay(myIsPlay);
		myArmature.addEventListener("loopComplete", onLoopComplete);		
	}
	
	
	@Override
	protected void doFinish() {
		// The loopComplete listener is detached after a cancel as well.
		myArmature.removeEventListener("loopComplete", onLoopComplete);			
		if(myIsCancelled)
			return;
	}	
	
	
	private void onStep() {
		if(!checkTargetOnTick)
			checkTargetZ();
	}
	

	private void checkTargetZ() {
		if(Float.isNaN(myTargetZ)) {
			Logger.logSevere("myTargetZ is Float.NaN");
			return;
		}
		if(myMan.getDirection() == 4) {
			if(myMan.getZ() < myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}
		} else {
			if(myMan.getZ() > myTargetZ) {
				myMan.setZ(myTargetZ);
				finish();
			}
		}
	}
	

	@Override
	protected void doTick(float delta) {
		myMan.setZ(myMan.getZ() + myMan.zSpeed * delta);
		// Fraction of the z distance covered, e.g. start 0, target 10, now 4 gives k = 0.4; the
		// result is 1 when start equals target.
		float k = myTargetZ == myStartZ ? 1 : (myMan.getZ() - myStartZ) / (myTargetZ - myStartZ);
		myMan.setX(myStartX + (myTargetX - myStartX) * k);
		if(checkTargetOnTick)
			checkTargetZ();
	}
	
	
	@Override
	protected void doPlay(boolean isPlay) {
		myMan.getBody().setPlay(isPlay);			
	}

	public void setTargetZ(float z) {
		myTargetZ = z;
	}
	
	public void setTargetX(float x) {
		myTargetX = x;
	}
}
