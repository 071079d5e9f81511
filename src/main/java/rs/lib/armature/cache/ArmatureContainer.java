/*
 * Caches armatures by name and shows at most one of them inside the display container given to the
 * constructor. selectArmature switches the shown armature: it detaches the old one, takes the new
 * one from the map or builds it through requestArmature, attaches it, and restarts the stored
 * animation name when running. Two flags work separately: myIsPlay decides whether advanceTime
 * steps the armature, and myIsRunning, set by startAnimation and stopAnimation, decides whether
 * animations start or stop on a switch. A time scale, once set, reaches every cached armature and
 * each one added later.
 */
package rs.lib.armature.cache;

import dragonBones.Armature;
import dragonBones.ArmatureFactory;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map.Entry;

import rs.lib.Logger;
import rs.lib.display.DisplayObjectContainer;
import rs.lib.util.CoreUtil;

public class ArmatureContainer {
	protected Armature myArmature;
	public DisplayObjectContainer display;
	protected ArmatureFactory myArmatureFactory;
	protected HashMap<String, Armature> myArmatureMap = new HashMap<String, Armature>(); 
	/**
	 * NaN means no time scale has been set yet, so addArmature leaves the new armature's own scale
	 * alone.
	 */
	private float myTimeScale = Float.NaN;
	private String myAnimationName = null;
	private boolean myIsPlay = false;
	/**
	 * Records that startAnimation was called; it persists across armature switches, so each newly
	 * selected armature picks up the running animation.
	 */
	private boolean myIsRunning = false;

	private boolean myIsDisposed = false;
	
	public ArmatureContainer (DisplayObjectContainer container) {
		display = container;
	}

	public void dispose () {
		selectArmature(null);
		Iterator<Entry<String, Armature>> it = myArmatureMap.entrySet().iterator();
		while (it.hasNext()) {
			it.next().getValue().dispose();
		}
		myArmatureMap = null;
		myIsDisposed = true;
	}

	public void advanceTime (float time) {
		// Time only advances while play is on; play on with no armature selected is reported as a
		// failure and nothing is stepped.
		if (!myIsPlay) return;
		
		if (myArmature == null) {
			Logger.failWith("myArmature is null");
			return;	
		}
		myArmature.advanceTime(time);
	}

	public Armature selectArmature (String name) {
		Armature armature;
		DisplayObjectContainer armatureDisplay;
		
		// Selecting the name already shown returns it as is, with no restart and no call to
		// doAfterArmatureChange.
		if (myArmature != null && CoreUtil.equalsNullSafe(myArmature.name, name)) {
			return myArmature;
		}
		
		if (myArmature != null) {
			armatureDisplay = myArmature.getDisplay();
			// The old display is removed only while it still has a parent.
			if (armatureDisplay.parent != null) {
				display.removeChild(armatureDisplay);
			}
			// The old animation is stopped only while running; the old reference is always cleared.
			if (myIsRunning) {
				myArmature.getAnimation().stop();
			}
			myArmature = null;
		}
		
		// A null name only clears the selection; neither this nor a failed lookup calls
		// doAfterArmatureChange.
		if (name == null) return null;
		
		armature = requestArmature(name);
		if (armature == null) return null;
		armatureDisplay = armature.getDisplay();
		display.addChild(armatureDisplay);
		myArmature = armature;
		
		if (myIsRunning) {
			// While running, the new armature starts the stored animation at once, so a switch
			// keeps the animation going.
			myArmature.getAnimation().gotoAndPlay(myAnimationName);
		}
		
		doAfterArmatureChange();
		return armature;
	}
	
	public void addArmature (Armature armature) {
		// A second armature under the same name replaces the first in the map; the replaced one is
		// not disposed here.
		myArmatureMap.put(armature.name, armature);
		
		if (!Float.isNaN(myTimeScale)) {
			armature.getAnimation().setTimeScale(myTimeScale);
		}
	}
	
	public void removeArmature (String name) {
		myArmatureMap.remove(name);
	}
	
	public Armature getCurrentArmature () {
		return myArmature;
	}

	public void setTimeScale (float value) {
		// NaN never equals itself, so passing NaN always reaches the loop and is applied to every
		// cached armature.
		if (myTimeScale == value) return;
		myTimeScale = value;
		
		Iterator<Entry<String, Armature>> it = myArmatureMap.entrySet().iterator();
		while (it.hasNext()) {
			it.next().getValue().getAnimation().setTimeScale(value);
		}
	}

	public void setAnimationName (String value) {
		if (myAnimationName == value) return;
		myAnimationName = value;
		
	}

	public void setPlay (boolean value) {
		if (myIsPlay == value) return;
		myIsPlay = value;
	}

	public boolean isPlay () {
		return myIsPlay;
	}

	public void startAnimation () {
		if (myIsRunning) return;
		// The running flag is set even when nothing can play yet, so a later selectArmature starts
		// the stored animation on the new armature.
		myIsRunning = true;
		
		if (myArmature == null || myAnimationName == null) {
			Logger.logSevere("no armature selected or track name is not set, skipped");
			return;
		}
		
		// An animation that is already playing is left alone rather than restarted.
		if (!myArmature.getAnimation().isPlaying()) {
			myArmature.getAnimation().gotoAndPlay(myAnimationName);
		}
	}

	public void stopAnimation () {
		if (!myIsRunning) return;
		myIsRunning = false;
		
		if (myArmature != null && myArmature.getAnimation().isPlaying()) {
			myArmature.getAnimation().stop();
		}
	}
	
	public Armature requestArmature (String name) {
		// On a miss the armature is built through the factory and cached via addArmature, which
		// also applies any time scale already set.
		Armature armature = myArmatureMap.get(name);
		if (armature == null) {
			if (myArmatureFactory == null) {
				Logger.logSevere("ArmatureContainer.requestArmature(), Armature missing, no ArmatureFactory, name=" + name);
				return null;
			}
			
			armature = buildArmature(name);
			addArmature(armature);
		}
		return armature;
	}

	public Armature buildArmature (String name) {
		return myArmatureFactory.buildArmature(name);
	}

	public boolean isDisposed () {
		return myIsDisposed;
	}

	protected void doAfterArmatureChange () {}
}
