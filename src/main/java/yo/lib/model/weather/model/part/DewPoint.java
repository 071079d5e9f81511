package yo.lib.model.weather.model.part;

import yo.lib.model.yodata.YoNumber;

/**
 * Dew point derived from a temperature and a humidity; validate() fills the value, or leaves error
 * "notProvided" when either input is missing or has an error.
 */
public class DewPoint extends YoNumber {
	private YoNumber myTemperature;
	private YoNumber myHumidity;

	public DewPoint(YoNumber temperature, YoNumber humidity) {
		myTemperature = temperature;
		myHumidity = humidity;
	}

	public void validate() {
		// Starts as not provided so every early return below leaves the value marked missing.
		this.error = "notProvided";
		if (myTemperature == null || myTemperature.error != null) return;
		if (myHumidity == null || myHumidity.error != null) return;
		setValue(computeDewPoint(myTemperature.getValue(), myHumidity.getValue()));
		this.error = null;
		// The result takes the temperature's source.
		this.source = myTemperature.source;
	}

	private float computeDewPoint(float temperature, float humidity) {
		// source formula: Td = (b * alpha(T,RH)) / (a - alpha(T,RH))
		// where alpha(T,RH) = ln(RH/100) + (a * T) / (b + T)
		// a = 17.271, b = 237.7 for T in °C
		float a = 17.271f;
		float b = 237.7f;
		double c = a * temperature / (b + temperature);
		// Humidity is a fraction here, so no division by 100: T=20, RH=0.5 gives c≈1.340,
		// d≈-0.693, alpha≈0.647, Td≈9.3.
		double d = Math.log(humidity);
		float alpha = (float) (c + d);
		float dewPoint = b * alpha / (a - alpha);
		return dewPoint;
	}
}
