/*
 * Builds an ambulance car with its own width, one headlight and the beacon switched on. Its blue
 * beacon light is created when the car is added to the scene and disposed when it is removed. The
 * tap sound depends on whether the car is stopped.
 */
package yo.lib.yogl.town.car;

import rs.lib.display.DisplayObject2;
import rs.lib.texture.SpriteTree;

import yo.lib.yogl.effects.beaconLight.BeaconLight;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.town.street.StreetLife;

public class Ambulance extends Car {
	public Ambulance (StreetLife streetLife) {
		super(streetLife, "AmbulanceSymbol");
		setIdentityWidth(162);
		addHeadlight(67.5f, -27);
		// The beacon does not exist yet at this point, so this only records the on state; doAdded
		// applies it.
		setBeaconOn(true);
	}
	
	@Override
	protected void doAdded () {
		super.doAdded();
		
		// add beacon light mc: start
		// beacon lights symbols
		Landscape landscape = myStreetLife.getLandscape();
		SpriteTree tree = myStreetLife.getActorsSpriteTree();
		// Same 0.85 factor as Car.SYMBOL_SCALE, so the beacon matches the scale of the car symbol.
		float s = landscape.getVectorScale() * 0.85f;
		BeaconLight beaconLight = new BeaconLight(
			(DisplayObject2) tree.createDisplayObject("BeaconLight_Lamp"),
			(DisplayObject2) tree.createDisplayObject("BeaconLight_Ray")
		);
		myBeaconLight = beaconLight;
		getContainer().addChild(beaconLight);
		beaconLight.name = "beaconLight_mc";
		beaconLight.setScaleX(2);
		beaconLight.setScaleY(2);
		beaconLight.setVectorScale(s);
		beaconLight.setRayLength(150 * s);
		beaconLight.setAngleDelta(20);
		beaconLight.setX(15 * s);
		beaconLight.setY(-86 * s);
		beaconLight.setColorLight(0x70A6FF);
		// Needed because the constructor's setBeaconOn(true) ran while myBeaconLight was still
		// null.
		updateBeaconVisibility();
		// add beacon light mc: end	
	}
	
	@Override
	protected void doRemoved () {
		// Dispose and null the beacon so that Car.tick and updateLight stop touching it.
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		
		super.doRemoved();
	}
	
	@Override
	protected void doTapSound () {
		if (myState == STOPPED) {
			honk("ambulance_siren");
		} else {
			honk("ambulance_honk");
		}
	}
}
