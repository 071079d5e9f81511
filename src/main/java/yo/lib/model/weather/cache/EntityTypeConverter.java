/*
 * Static Room converters for the weather cache entity: weather models and load errors go to JSON
 * text and back, and null on either side maps to null.
 */
package yo.lib.model.weather.cache;

import android.arch.persistence.room.TypeConverter;

import org.json.JSONObject;

import rs.lib.LoadError;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

import yo.lib.model.weather.WeatherModel;
import yo.lib.model.weather.model.CurrentWeatherModel;
import yo.lib.model.weather.model.ForecastWeatherModel;

/**
 * Room converters of the weather table: the weather model and the error are stored as JSON text,
 * download times as GMT date-time text.
 */
public class EntityTypeConverter {

    /**
     * The forecast model writes "format": "intervals", which tells it from the current model.
     */
    @TypeConverter
    public static WeatherModel weatherModelFromString(String value) {
        JSONObject json = JsonUtil.parseObject(value);
        // When parseObject gives null, the column reads as no model.
        if (json == null) return null;
        // Any other or missing format value reads as a current weather model.
        WeatherModel model = "intervals".equals(JsonUtil.getString(json, "format")) ? new ForecastWeatherModel() : new CurrentWeatherModel();
        model.readJson(json);
        return model;
    }

    @TypeConverter
    public static String stringFromWeatherModel(WeatherModel model) {
        if (model == null) return null;
        JSONObject json = new JSONObject();
        model.writeJson(json);
        return json.toString();
    }

    @TypeConverter
    public static LoadError fromString(String value) {
        JSONObject json = JsonUtil.parseObject(value);
        if (json == null) return null;
        // Only the id and the message are stored and read back.
        return new LoadError(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "message"));
    }

    @TypeConverter
    public static String errorToString(LoadError error) {
        if (error == null) return null;
        JSONObject json = new JSONObject();
        JsonUtil.putString(json, "id", error.getId());
        JsonUtil.putString(json, "message", error.getMessage());
        return json.toString();
    }

    public static String downloadTimeToString(long time) {
        // Formats a GMT time in ms as text with TimeUtils.formatDateTime; it has no TypeConverter
        // annotation, so Room does not apply it by itself.
        return TimeUtils.formatDateTime(time);
    }
}
