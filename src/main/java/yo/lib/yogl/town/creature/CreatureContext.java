/*
 * Holds the settings used to build a creature: street life, landscape, test weather and an
 * armature factory registry.
 */
package yo.lib.yogl.town.creature;

import rs.lib.armature.cache.ArmatureFactoryRegistry;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.stage.landscape.Landscape;
import yo.lib.yogl.town.street.StreetLife;

public class CreatureContext {
	public StreetLife streetLife;
	public Landscape landscape;
	public MomentWeather weather;
	
	private ArmatureFactoryRegistry myArmatureFactoryCollection;
	
	public ArmatureFactoryRegistry getArmatureFactoryCollection () {
		// The street life's registry is used when present; the one set here is used otherwise.
		if (streetLife != null) return streetLife.getArmatureFactoryCollection();
		return myArmatureFactoryCollection;
	}
	
	public void setArmatureFactoryCollection (ArmatureFactoryRegistry value) {
		myArmatureFactoryCollection = value;
	}
}
