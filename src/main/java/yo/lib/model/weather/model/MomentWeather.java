/*
 * Holds one moment's weather: raw parts such as temperature, wind, sky, water, humidity, pressure,
 * visibility and UV, plus derived parts (dew point, feels-like, smart visibility) built in the
 * constructor over those same raw objects. Every mutator only marks the object invalid. apply()
 * then recomputes the derived parts and fires onChange, once per batch of changes. Callers must
 * call apply() after readJson, setContent or the setters for derived values to be current.
 * readJson and writeJson map the parts to and from JSON keys, and setContent copies another
 * instance in place.
 */
package yo.lib.model.weather.model;

import java.util.Iterator;

import org.json.JSONObject;

import rs.lib.LoadError;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.util.TextUtil;

import yo.lib.model.weather.model.part.DewPoint;
import yo.lib.model.weather.model.part.FeelsLikeTemperature;
import yo.lib.model.weather.model.part.Pressure;
import yo.lib.model.weather.model.part.SmartVisibility;
import yo.lib.model.weather.model.part.Water;
import yo.lib.model.weather.model.part.WeatherLink;
import yo.lib.model.weather.model.part.WeatherSky;
import yo.lib.model.weather.model.part.Wind;
import yo.lib.model.yodata.YoDate;
import yo.lib.model.yodata.YoInt;
import yo.lib.model.yodata.YoNumber;
import yo.lib.model.yodata.YoValue;

public final class MomentWeather  {
    public static float CURRENT_WEATHER_ADVANTAGE_RADIUS_HOURS = 2;

    /**
     * Default time to "cook" clouds between different cloud brushes. In hours.
     */
    public static float DEFAULT_CLOUD_TRANSITION_TIME_HOURS = 0.5f;

    public YoNumber temperature;
    public Wind wind;
    public WeatherSky sky;
    public Water water;
    public YoNumber humidity;
    public Pressure pressure;
    public YoDate updateTime;
    public SmartVisibility visibility;
    /**
     * True after readJson when the input had any key other than a lone "error"; clear() sets it
     * back to false.
     */
    public boolean have = false;
    public YoInt ultraVioletIndex;
    public DewPoint dewPoint;
    public FeelsLikeTemperature feelsLikeTemperature;
    private LoadError myError;

    public Signal onChange = new Signal();

    private boolean myExpired = false;

    private boolean myLimited = false;

    /**
     * Starts true, so apply() on a fresh object does nothing until something invalidates it.
     */
    private boolean myIsValid = true;
    private String mySource;

    public MomentWeather() {
		temperature = new YoNumber();
        sky = new WeatherSky();
        wind = new Wind();
        water = new Water();
        humidity = new YoNumber();
        pressure = new Pressure();
        // Dew point and feels-like keep these exact temperature, humidity and wind objects. That
        // is why setContent and readJson fill the objects in place instead of reassigning them.
        dewPoint = new DewPoint(temperature, humidity);
        feelsLikeTemperature = new FeelsLikeTemperature(temperature, humidity, wind);
        visibility = new SmartVisibility(sky);
        ultraVioletIndex = new YoInt();
		updateTime = new YoDate();
	}

	public String providerId = null;

    public String stationId = null;

	public WeatherLink link;

    /**
     * Clear already set values
     */
    public void clear() {
        // providerId, stationId, link and the error are left unchanged here.
        invalidate();
        temperature.clear();
        feelsLikeTemperature.clear();
        sky.clear();
        wind.clear();
        water.clear();
        humidity.clear();
        pressure.clear();
        // Only the raw visibility is cleared; the smart value is recomputed on the next validate.
        visibility.raw.clear();
        ultraVioletIndex.clear();
        mySource = null;
        updateTime.clear();
        have = false;
    }

    /**
     * Sets current content from another moment weather.
     * On major update use apply() method.
     */
    public void setContent(MomentWeather another) {
        // Copies values into the existing parts so the derived parts stay bound to them.
        // providerId and link are not copied. The error is duplicated so the two instances do not
        // share one LoadError.
        invalidate();
        temperature.setNumber(another.temperature);
        feelsLikeTemperature.setContent(another.feelsLikeTemperature);
        sky.setContent(another.sky);
        wind.setContent(another.wind);
        water.setContent(another.water);
        humidity.setNumber(another.humidity);
        pressure.setContent(another.pressure);
        visibility.clear();
        visibility.raw.set(another.visibility.raw);
        // Visibility is revalidated at once here, while the other derived parts wait for apply().
        visibility.validate();
        ultraVioletIndex.setNumber(another.ultraVioletIndex);
        mySource = another.getSource();
        stationId = another.stationId;
        updateTime.setDate(another.updateTime);
        have = another.have;
        myError = another.myError == null ? null : new LoadError(another.myError);
    }

    public void readJson(JSONObject json) {
        invalidate();
        if (json == null) {
            clear();
            return;
        }
        temperature.reflectJson(JsonUtil.getJSONObject(json, "temperature"));
        // The JSON feels-like value goes into the custom value, not the computed one.
        feelsLikeTemperature.getCustomValue().reflectJson(JsonUtil.getJSONObject(json, "feelsLike"));
        sky.reflectJson(JsonUtil.getJSONObject(json, "sky"));
        wind.reflectJson(JsonUtil.getJSONObject(json, "wind"));
        water.reflectJson(JsonUtil.getJSONObject(json, "water"));
        humidity.reflectJson(JsonUtil.getJSONObject(json, "humidity"));
        pressure.reflectJson(JsonUtil.getJSONObject(json, "pressure"));
        visibility.raw.reflectJson(JsonUtil.getJSONObject(json, "visibility"));
        ultraVioletIndex.reflectJson(JsonUtil.getJSONObject(json, "ultraVioletIndex"));
        updateTime.reflectJson(JsonUtil.getJSONObject(json, "updateTime"));

        providerId = JsonUtil.getString(JsonUtil.getJSONObject(json, "provider"), "id");
        stationId = JsonUtil.getString(JsonUtil.getJSONObject(json, "station"), "id");

        Boolean hasKeys = JsonUtil.hasKeys(json);
        // A null result from hasKeys counts as no data.
        have = hasKeys == null ? false : hasKeys;
        myError = null;
        // Counts keys up to two. For {"error":{}}, n reaches only 1, so have stays false. With one
        // more key, n reaches 2 and have becomes true. The error is recorded in both cases.
        if (json.has("error")) {
            // If we have only error, and no other data, treat as no data.
            have = false;
            int n = 0;
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                if (++n > 1) {
                    have = true;
                    break;
                }
                it.next();
            }
            JSONObject jObject = JsonUtil.getJSONObject(json, "error");
            String id = JsonUtil.getString(jObject, "id");
            String message = JsonUtil.getString(jObject, "message");
            myError = new LoadError(id, message);
        }
    }


    /**
     * Water is written only when a swimming temperature is present, and UV only when provided. The
     * feels-like value and the error are not written, so reading this output back yields no error.
     */
    public void writeJson(JSONObject json) {
        if (link != null) JsonUtil.putJSONObject(json, "link", link.toJson());
        if (sky != null) JsonUtil.putJSONObject(json, "sky", sky.toJson());
        JsonUtil.putJSONObject(json, "temperature", temperature.toJson());
        JsonUtil.putJSONObject(json, "wind", wind.toJson());
        if (water.swimmingTemperature.isProvided()) JsonUtil.putJSONObject(json, "water", water.toJson());
        JsonUtil.putJSONObject(json, "humidity", humidity.toJson());
        JsonUtil.putJSONObject(json, "pressure", pressure.toJson());
        JsonUtil.putJSONObject(json, "visibility", visibility.raw.toJson());
        if (ultraVioletIndex.isProvided()) JsonUtil.putJSONObject(json, "ultraVioletIndex", ultraVioletIndex.toJson());
        JsonUtil.putJSONObject(json, "updateTime", updateTime.toJson());
        JsonUtil.putJSONObject(json, "provider", new YoValue(providerId, "id").toJson());
        JsonUtil.putJSONObject(json, "station", new YoValue(stationId, "id").toJson());
	}


    public void setLimited(boolean value) {
        myLimited = value;
        invalidate();
    }

    public boolean getLimited() {
        return myLimited;
    }

	public YoNumber getTemperature1() {
		return temperature;
	}

    public final YoNumber getTemperature2() {
        return temperature;
    }

	/**
	 * The early return means repeated apply() calls fire onChange once per batch of changes, not
	 * once per call.
	 */
	public void apply() {
        if (myIsValid) return;
        validate();
        onChange.dispatch(null);
    }

    /**
     * Marks the object valid, then recomputes feels-like, visibility and dew point from the
     * current raw values.
     */
    private void validate() {
        myIsValid = true;
        feelsLikeTemperature.validate();
        visibility.validate();
        dewPoint.validate();
    }

    public void invalidate() {
        myIsValid = false;
    }


    public void setSource(String source) {
        mySource = source;
        invalidate();
    }

    public String getSource() {
        return mySource;
    }

    /**
     * Reuses the existing LoadError object when there is one, instead of creating a new one.
     */
    public void setError(String code, String message) {
        if (myError == null) {
            myError = new LoadError(code, message);
        } else {
            myError.set(code, message);
        }
        invalidate();
    }

    public LoadError getError() {
        return myError;
    }

    public void setExpired(boolean value) {
        myExpired = value;
        invalidate();
    }

    public boolean isExpired() {
        return myExpired;
    }

    /**
     * Lists only the parts that are provided, one per line, and ends with a blank line. "no
     * weather" is a heading when have is false; the parts that are present are still listed after
     * it.
     */
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        if (have == false) {
            b.append("no weather");
            b.append("\n");
        };

		if (temperature.isProvided()) {
			b.append("temperature: " + Math.round(temperature.getValue()));
			b.append("\n");
		}
        if (feelsLikeTemperature.isProvided()) {
            b.append("feels like: " + Math.round(feelsLikeTemperature.getValue()));
            b.append("\n");
        }

        if (sky.isProvided()) {
			b.append("sky:\n" + TextUtil.indent("" + sky));
			b.append("\n");
		}

        if (wind.isProvided()) {
			b.append("wind:\n" + TextUtil.indent("" + wind));
			b.append("\n");
		}

        if (water.isProvided()) {
			b.append("water: " + water);
			b.append("\n");
		}

        if (humidity.isProvided()) {
			b.append("humidity: " + humidity);
			b.append("\n");
		}

        if (pressure.isProvided()) {
			b.append("pressure: " + pressure);
			b.append("\n");
		}

        if (dewPoint.isProvided()) {
            b.append("dew point: " + dewPoint);
            b.append("\n");
        }


        if (visibility.raw.isProvided()) {
            b.append("visibility: " + visibility.raw);
			b.append("\n");
		}

        if (ultraVioletIndex.isProvided()) {
			b.append("uv:" + ultraVioletIndex);
			b.append("\n");
		}

		if (myError != null) {
            b.append("error: " + myError);
            b.append("\n");
        }

        if (mySource != null) {
            b.append("source: " + mySource);
			b.append("\n");
		}

		if (updateTime.isProvided()) {
			b.append("update time:" + updateTime);
			b.append("\n");
		}

        b.append("\n");
        return b.toString();
    }

    public void dispose() {
        // nothing to do
    }
}
