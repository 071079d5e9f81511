/*
 * Builds a bus with a fixed width, wheel radius, speed range, headlight and ground light point.
 * When it is initialised it hides the upper-deck parts of the symbol unless doubleDecker is set.
 * Its tap sound depends on whether it is stopped.
 */
package yo.lib.yogl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObjectContainer;

import yo.lib.yogl.town.street.StreetLife;

public class Bus extends Car {

	/**
	 * Read only in doInitVehicle, so it has to be set before that runs to take effect.
	 */
	public boolean doubleDecker = false;
	
	public Bus (StreetLife streetLife) {
		super(streetLife, "BusSymbol");
		
		setIdentityWidth(380);
		setWheelRadius(23.2f);
		setSpeedRange(0.1f, 0.1f);
		addHeadlight(189, -32);
		setGroundLightPoint(35, 25);
		
		honkSoundNames = new String[] {"honk-bus"};
	}
	
	@Override
	protected void doInitVehicle () {
		super.doInitVehicle();
		
		// A double decker keeps every upper-deck part visible.
		if (doubleDecker) return;
		
		// The casts and child lookups assume the symbol has these named parts; a missing one would
		// throw.
		DisplayObjectContainer body = (DisplayObjectContainer) getContainer().getChildByName("body");
		
		DisplayObject element = body.getChildByName("body2");
		element.setVisible(false);
		
		element = body.getChildByName("backOverlay2");
		element.setVisible(false);
		
		element = body.getChildByName("roof2");
		element.setVisible(false);
		
		DisplayObjectContainer cabin = (DisplayObjectContainer) getContainer().getChildByName("cabin");
		element = cabin.getChildByName("cabin2");
		element.setVisible(false);
	}
	
	@Override
	protected void doTapSound () {
		if (myState == STOPPED) {
			honk("bus_applause", 10);
		} else {
			honk("bus_ouch", 10);
		}
	}
}
