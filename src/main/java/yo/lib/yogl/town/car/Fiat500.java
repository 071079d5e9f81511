/*
 * Builds a Fiat 500 that can be a police car. Initialisation picks its color, a fixed blue for
 * police and a random one otherwise, and sets the honk sounds. For police it also faces the logo
 * and adds a beacon. updateLight shows the flasher, stripe and logo only for police. A police
 * car's logo follows the direction, and its tap sounds are radio when stopped and siren when
 * moving. Its beacon is disposed when the car is removed.
 */
package yo.lib.yogl.town.car;

import rs.lib.display.DisplayObject;
import rs.lib.display.DisplayObject2;
import rs.lib.texture.SpriteTree;
import rs.lib.util.RandomUtil;

import yo.lib.yogl.effects.beaconLight.BeaconLight;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.town.street.StreetLife;

public class Fiat500 extends Car {
	public boolean police = false;
	
	public Fiat500(StreetLife streetLife) {
		super(streetLife, "Fiat500Symbol");
		
		setIdentityWidth(130);
		addHeadlight(63, -25);
	}
	
	@Override
	protected void doInitVehicle () {
		super.doInitVehicle();
		
		// -1 means no color was set yet, so a color chosen earlier is kept.
		if (myColor == -1) {
			if (police) {
				setColor(0x294A82);
			} else {
				setColor(RandomUtil.pickRandomInt(CarColor.BUG));
			}
		}
		
		honkSoundNames = CarSound.CUTE;
		
		// Called here for every car so the logo's visibility matches police, not only its
		// direction.
		updatePoliceLogoDirection();
		
		// add beacon light mc: start
		// beacon lights symbols
		Landscape landscape = myStreetLife.getLandscape();
		SpriteTree tree = myStreetLife.getActorsSpriteTree();
		float s = landscape.getVectorScale() * SYMBOL_SCALE;
		// Only police cars get a beacon; it is shown only while Car's beacon state is on.
		if (police) {
			BeaconLight beaconLight = new BeaconLight(
				(DisplayObject2) tree.createDisplayObject("BeaconLight_Lamp"),
				(DisplayObject2) tree.createDisplayObject("BeaconLight_Ray")
			);
			myBeaconLight = beaconLight;
			getContainer().addChild(beaconLight);
			beaconLight.name = "beaconLight_mc";
			beaconLight.setVectorScale(s);
			beaconLight.setRayLength(150 * s);
			beaconLight.setAngleDelta(20);
			beaconLight.setX(-5 * s);
			beaconLight.setY(-65 * s);
		}
		// add beacon light mc: end
	}
	
	@Override
	protected void doRemoved () {
		if (myBeaconLight != null) {
			myBeaconLight.dispose();
			myBeaconLight = null;
		}
		
		super.doRemoved();
	}
	
	@Override
	public void setDirection (int direction) {
		// Skips redundant work when the direction is unchanged.
		if (getDirection() == direction) return;
		
		super.setDirection(direction);
		
		if (police) {
			updatePoliceLogoDirection();
		}
	}
	
	@Override
	protected void updateLight () {
		super.updateLight();
		
		boolean police = this.police;
		DisplayObject flasher = getContainer().getChildByName("flasher");
		// The flasher, stripe and logo are shown only for police and are tinted with the current
		// light.
		if (flasher != null) {
			flasher.setVisible(police);
			flasher.setColorTransform(myLight);
		}
		
		DisplayObject d = getContainer().getChildByName("policeStripe");
		if (d != null) {
			d.setVisible(police);
			d.setColorTransform(myLight);
		}
		
		d = getContainer().getChildByName("policeLogo");
		if (d != null) {
			d.setVisible(police);
			d.setColorTransform(myLight);
		}
	}
	
	@Override
	protected void doTapSound () {
		if (police) {
			if (myState == STOPPED) {
				honk("police_radio");
			} else {
				honk("police_siren");
			}
		} else {
			super.doTapSound();
		}
	}
	
	private void updatePoliceLogoDirection() {
		// Unlike updateLight, this assumes the symbol has a policeLogo child.
		DisplayObject d = getContainer().getChildByName("policeLogo");
		d.setVisible(police);
		if (!police) return;
		
		// Mirrored with scaleX −1 for any direction other than 2.
		d.setScaleX(getDirection() == 2 ? 1 : -1);
	}
}
