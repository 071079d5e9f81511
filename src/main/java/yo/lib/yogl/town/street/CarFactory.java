/*
 * Base car factory whose randomise must be overridden, since here it only logs and returns null.
 * Its helpers build ambulances with a beacon and a 0.15–0.2 speed range, build rovers fixed at
 * speed 0.3 one time in five, and test for convertible weather.
 */
package yo.lib.yogl.town.street;

import rs.lib.Logger;

import yo.lib.model.weather.model.MomentWeather;
import yo.lib.yogl.town.car.Ambulance;
import yo.lib.yogl.town.car.Car;
import yo.lib.yogl.town.car.Rover;

public class CarFactory {
	protected StreetLife myStreetLife;

	public CarFactory(StreetLife streetLife) {
		myStreetLife = streetLife;
	}
	
	public Car randomise() {
		Logger.logSevere("CarFactory.randomise() not overridden");
		return null;
	}
	
	protected Ambulance createAmbulance() {
		Ambulance ambulance = new Ambulance(myStreetLife);
		ambulance.getSpeedRange().set(0.15f, 0.2f);
		ambulance.setBeaconOn(true);
		return ambulance;
	}
	
	protected Car createRover() {
		Car car = new Rover(myStreetLife);
		if (Math.random() < 0.2) {
			car.getSpeedRange().set(0.3f, 0.3f);
		}
		return car;
	}
	
	protected boolean isConvertableWeather() {
		MomentWeather weather = myStreetLife.stageModel.getWeather();
		// Convertible weather needs a feels-like temperature of at least 20 and no precipitation;
		// for example, 25 with rain gives false.
		if (weather.feelsLikeTemperature.safeValue < 20) {
			return false;
		}
		boolean isDry = !weather.sky.precipitation.have();
		
		return isDry;
	}
}
