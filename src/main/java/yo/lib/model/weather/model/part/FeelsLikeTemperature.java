/*
 * Works out the "feels like" temperature as a YoNumber, using the temperature, humidity and wind
 * objects passed in at construction. validate() must run after those inputs are filled in. A
 * custom value, when provided, overrides everything. Otherwise the temperature picks one of three
 * branches: wind chill at or below 10, the heat index at or above 20, or the plain temperature in
 * between. safeValue holds the last computed figure, or the raw temperature when validate()
 * returns early for lack of wind or humidity.
 */
package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

public class FeelsLikeTemperature extends YoNumber {
	public float safeValue = Float.NaN;

	private static float MAX_WIND_CHILL_TEM = 10f;
	private static float MIN_HEAT_INDEX_TEM = 20f;
	private static float MIN_HUMIDITY_PERCENT = 40f;
	private static float MIN_WIND_CHILL_WIND_SPEED_KPH = 4.8f;

	private YoNumber myTemperature;
	private YoNumber myHumidity;
	private Wind myWind;
	/**
	 * Holds an externally supplied override; its content travels with clear() and setContent()
	 * alongside the base number.
	 */
	private YoNumber myCustomValue = new YoNumber();

	public FeelsLikeTemperature(YoNumber temperature, YoNumber humidity, Wind wind) {
		myTemperature = temperature;
		myHumidity = humidity;
		myWind = wind;
	}

	@Override
	public void clear() {
		super.clear();
		myCustomValue.clear();
	}

	public void setContent(FeelsLikeTemperature f) {
		super.setNumber(f);
		myCustomValue.setNumber(f.myCustomValue);
	}

	public YoNumber getCustomValue() {
		return myCustomValue;
	}

	/**
	 * Starts each run as "notProvided" with a NaN value, so any early return leaves the object
	 * marked missing. For example, a temperature of 15 skips both formulas and is stored as is.
	 */
	public void validate() {
		error = "notProvided";
		this.value = Float.NaN;
		if (myCustomValue.isProvided()) {
			setValue(myCustomValue.getValue());
			error = myCustomValue.error;
			source = myCustomValue.source;
			return;
		}
		if (myTemperature == null || myTemperature.error != null) return;
		// Set before the branch checks, so a missing wind or humidity still leaves the raw
		// temperature in safeValue.
		safeValue = myTemperature.getValue();
		float value;
		if (safeValue <= MAX_WIND_CHILL_TEM) {
			if (myWind == null || myWind.speed.error != null) return;
			value = computeWindChill();
		} else if (safeValue >= MIN_HEAT_INDEX_TEM) {
			if (myHumidity == null || myHumidity.error != null) return;
			value = computeHeatIndex();
		} else {
			value = safeValue;
		}
		setValue(value);
		safeValue = value;
		error = null;

	}

	private float computeWindChill() {
		float t = myTemperature.getValue();
		// The sustained speed, not gusts.
		float wind = myWind.speed.getValue();
		// The conversion below takes the speed as metres per second, so 5 becomes 18 km/h.
		wind = Math.abs(wind);
		wind = wind / 1000; // to km
		wind = wind * 3600; // to km/h
		if (t > MAX_WIND_CHILL_TEM) return t;
		if (wind <= MIN_WIND_CHILL_WIND_SPEED_KPH) return t; // if wind speed <= 4.8km/h : no wind
		// Wind chill with temperature in degrees and wind in km/h; for t = 0 and wind = 20 this
		// gives 13.12 − 11.37·1.615 ≈ −5.2.
		double val = 13.12 + 0.6215 * t - 11.37 * Math.pow(wind, 0.16) + 0.3965 * t * Math.pow(wind, 0.16);
		return (float) val;
	}

	private float computeHeatIndex() {
		float tc = myTemperature.getValue();
		float rh = myHumidity.getValue();
		// Humidity arrives as a fraction, so 0.5 becomes 50 percent for the checks and formula
		// below.
		float h = rh * 100;
		if (tc < MIN_HEAT_INDEX_TEM) return tc;
		if (h < MIN_HUMIDITY_PERCENT) return tc;
		// From 20 up to 27 a simpler formula built on saturation vapour pressure is used. For tc =
		// 25 and rh = 0.5, svp ≈ 15.8 and the result is ≈ 24.3.
		if (tc < 27) {
			float svp = (float) (6.105 * rh * Math.exp((17.27 * tc) / (237.7 + tc)));
			return (float) (0.567 * tc + 0.393 * svp + 3.94);
		}
		// The regression below works in Fahrenheit and percent humidity, and its result is
		// converted back to Celsius at the end.
		double ft = (float) (tc * 1.8 + 32.0);
		double heatIndex = -42.379 + 2.04901523 * ft + 10.14333127 * h - 0.22475541 * ft * h -
				Math.pow(10, -3) * 6.83783 * Math.pow(ft, 2) - Math.pow(10, -2) * 5.481717 * Math.pow(h, 2) +
				Math.pow(10, -3) * 1.22874 * Math.pow(ft, 2) * h + Math.pow(10, -4) * 8.5282 * ft * Math.pow(h, 2) -
				Math.pow(10, -6) * 1.99 * Math.pow(ft, 2) * Math.pow(h, 2);
		double tf = (float) heatIndex - 32.0f;
		return (float) (tf / 1.8);
	}

}
