/*
 * Turns MomentWeather readings into localized display strings for temperature, wind, humidity, dew
 * point, visibility, pressure and update time. Most formatters first check weather.have, the
 * expiry flag and the reading's error field, and fall back to "?" or an empty string. Values go
 * through UnitManager's current unit system, and labels go through RsLocale lookups. The
 * formatTemperature overloads chain from weather to reading to raw value.
 * formatWindDirection(direction, ...) does the compass mapping for both weather-based direction
 * formatters.
 */
package yo.lib.model.weather

import kotlin.math.abs
import kotlin.math.floor

import rs.lib.Logger

import rs.lib.locale.RsLocale
import rs.lib.unit.UnitManager
import rs.lib.unit.Units
import rs.lib.time.TimeUtils

import rs.lib.net.InternetAccessLock
import yo.lib.model.weather.model.MomentWeather
import yo.lib.model.yodata.YoNumber

/**
 * String formatting weather util class
 */
object WeatherUtil {
    /**
     * Mutable JvmField, so callers can swap the unknown marker; formatTemperature returns it as
     * is.
     */
    @JvmField
    var TEMPERATURE_UNKNOWN = "?"

    @JvmStatic
    fun mapRainRateToIntensity(rate: Float?): String? {
        var rate = rate
        // A null rate throws from the !! operator, and NaN gives null; e.g. 0.5 gives "light", 3
        // gives "regular" and 4.1 gives "heavy".
        if (rate!!.isNaN()) return null
        // A negative rate is logged and then treated as 0, which yields null.
        if (rate < 0) {
            Logger.logSevere("rate < 0")
            rate = 0f
        }
        return if (rate == 0f) null
        else if (rate <= 1) "light"
        else if (rate <= 4) "regular"
         else "heavy"
    }

    /**
     * Snow uses the same thresholds as rain.
     */
    fun mapSnowRateToIntensity(rate: Float?): String? {
        return mapRainRateToIntensity(rate)
    }

    /**
     * JvmOverloads also gives Java a two-argument version with noNonBreakingSpace false.
     */
    @JvmStatic
    @JvmOverloads
    fun formatTemperature(weather: MomentWeather, clean: Boolean, noNonBreakingSpace: Boolean = false): String {
        val temperature = weather.temperature
        return formatTemperature(weather, temperature, clean, noNonBreakingSpace)
    }

    @JvmStatic
    fun formatTemperature(weather: MomentWeather, temperature: YoNumber, clean: Boolean, noNonBreakingSpace: Boolean): String {
        // && binds tighter than ||, so expired weather counts as unknown only while internet
        // access is not locked; missing weather or a temperature error always gives unknown.
        return if (!weather.have || weather.isExpired && !InternetAccessLock.isAccessLocked() || temperature.error != null) TEMPERATURE_UNKNOWN
        else formatTemperature(temperature.value, clean, noNonBreakingSpace)
    }

    @JvmStatic
    fun formatTemperature(value: Float, clean: Boolean, noNonBreakingSpace: Boolean): String {
        var degreeSign = "\u00b0"
        // With noNonBreakingSpace true, the unit system's no-degree-sign setting is skipped and
        // "°" stays.
        if (!noNonBreakingSpace) {
            degreeSign = if (UnitManager.getInstance().getUnitSystem().isNoDegreeSign()) "" else degreeSign
        }

        // clean replaces whatever suffix was chosen with the temperature unit's postfix.
        if (clean) {
            degreeSign = Units.getPostfix(UnitManager.getInstance().getUnitSystem().getUnit("temperature"))
        }

        return UnitManager.getInstance().formatValue("temperature", value, false) + degreeSign
    }

    @JvmStatic
    fun formatFeelsLike(weather: MomentWeather): String {
        var result = RsLocale.get("Feels like") + " "
        val feelsLikeTemperature = weather.feelsLikeTemperature
        // Unlike wind and dew point, expiry is not checked here, and "°" is appended without the
        // unit system's no-degree-sign check.
        result += if (feelsLikeTemperature.error == null && weather.have) {
            val temperatureText = UnitManager.getInstance().formatValue("temperature", feelsLikeTemperature.value, false)
            temperatureText + "\u00b0"
        } else {
            "?"
        }
        return result
    }

    @JvmStatic
    fun formatDescription(weather: MomentWeather): String? {
        val description = weather.sky.description
        return if (description.error != null || !weather.have) RsLocale.get("Description") + " ?" else {
            val result = description.value
            // Descriptions flagged isNoTranslate are shown raw; the rest are looked up through
            // SkyDescriptionLocale.
            if (description.isNoTranslate) result else SkyDescriptionLocale.get(result)
        }
    }

    @JvmStatic
    fun formatWindSpeed(weather: MomentWeather): String {
        val wind = weather.wind
        val value = wind.speed.value
        var text = "?"
        // Absolute values are used, so the sign of the speed is ignored.
        if (weather.have && !weather.isExpired && wind.error == null) {
            text = if (wind.speed.calm) RsLocale.get("Calm") else {
                var speedText = UnitManager.getInstance().formatValue("wind_speed", abs(value), false)
                val gustsSpeed = wind.gustsSpeed.value
                // A gust range is added only when gusts differ by more than 0.01 and format
                // differently: speed 5 with gusts 9 gives "5-9" plus the unit postfix, while 5
                // with 5.004 shows just "5".
                if (!java.lang.Float.isNaN(gustsSpeed) && abs(abs(value) - abs(gustsSpeed)) > 0.01) {
                    val gustString = UnitManager.getInstance().formatValue("wind_speed", abs(gustsSpeed), false)
                    if (gustString != speedText) {
                        speedText += "-$gustString"
                    }
                }
                speedText + " " + Units.getPostfix(UnitManager.getInstance().getUnitSystem().getUnit("wind_speed"))
            }
        }
        return text
    }

    @JvmStatic
    fun formatWindDirection(weather: MomentWeather): String? {
        val wind = weather.wind
        return if (weather.have && !weather.isExpired && wind.error == null) {
            // A variable direction shows the localized "Variable" word; formatShorterWindDirection
            // returns an empty string instead.
            if (wind.direction.variable) RsLocale.get("Variable") else {
                // Passes shorter true and more false, so the result is an 8-point abbreviation
                // without dashes.
                val directionText = formatWindDirection(wind.direction.value.toFloat(), true, false)
                directionText
            }
        } else {
            ""
        }
    }

    @JvmStatic
    fun formatShorterWindDirection(weather: MomentWeather): String? {
        val wind = weather.wind
        return if (weather.have && !weather.isExpired() && wind.error == null) {
            if (wind.direction.variable) "" else {
                val directionText = formatWindDirection(wind.direction.value.toFloat(), true, false)
                directionText
            }
        } else {
            ""
        }
    }

    @JvmStatic
    fun formatWindDirection(direction: Float, shorter: Boolean, more: Boolean): String {
        // The shorter form takes the first letter of each localized name, with fixed overrides for
        // the pl, uk and hu language codes.
        if (java.lang.Float.isNaN(direction)) return ""
        val language = RsLocale.toLanguageCode(RsLocale.getLocale())
        var northText = RsLocale.get("North")
        if (shorter) {
            northText = northText.substring(0, 1)
            if ("pl" == language) northText = "N"
            else if ("uk" == language) {
                northText = "Пн"
            }
        }
        var southText = RsLocale.get("South")
        if (shorter) {
            southText = southText.substring(0, 1)
            if ("pl" == language) southText = "S"
            else if ("uk" == language) {
                southText = "Пд"
            }
        }
        var westText = RsLocale.get("West")
        if (shorter) {
            westText = westText.substring(0, 1)
            if ("pl" == language) westText = "W"
            else if ("hu" == language) {
                westText = "NY"
            }
        }

        var eastText = RsLocale.get("East")
        if (shorter) {
            if ("pl" == language) eastText = "E"
            eastText = eastText.substring(0, 1)
        }

        // The compass is split into 16 sectors of 22.5°, and north covers below 11.25° and above
        // 348.75°. Each later threshold adds 22.5°, and steps guarded by more are skipped when
        // more is false. For 40°, 33.75 fails, then 56.25 gives north-east; with more true, 20°
        // gives the three-part north-north-east.
        val sector = 22.5f
        val halfSector = 22.5f / 2
        var threshold = halfSector
        if (direction < threshold || direction > 360 - halfSector) {
            return northText
        }

        // Shorter forms join parts with no dash, e.g. "NE".
        val dash = if (shorter) "" else "-"

        threshold += sector
        if (more && direction < threshold) {
            return northText + dash + northText + dash + eastText
        }

        threshold += sector
        if (direction < threshold) {
            return northText + dash + eastText
        }

        threshold += sector
        if (more && direction < threshold) {
            return eastText + dash + northText + dash + eastText
        }

        threshold += sector
        if (direction < threshold) {
            return eastText
        }

        threshold += sector
        if (more && direction < threshold) {
            return eastText + dash + southText + dash + eastText
        }

        threshold += sector
        if (direction < threshold) {
            return southText + dash + eastText
        }

        threshold += sector
        if (more && direction < threshold) {
            return southText + dash + southText + dash + eastText
        }

        threshold += sector
        if (direction < threshold) {
            return southText
        }

        threshold += sector
        if (more && direction < threshold) {
            return southText + dash + southText + dash + westText
        }

        threshold += sector
        if (direction < threshold) {
            return southText + dash + westText
        }

        threshold += sector
        if (more && direction < threshold) {
            return westText + dash + southText + dash + westText
        }

        threshold += sector
        if (direction < threshold) {
            return westText
        }

        threshold += sector
        if (more && direction < threshold) {
            return westText + dash + northText + dash + westText
        }

        threshold += sector
        if (direction < threshold) {
            return northText + dash + westText
        }

        threshold += sector
        if (more && direction < threshold) {
            return northText + dash + northText + dash + westText
        }

        threshold += sector
        if (direction < threshold) {
            return northText
        }

        Logger.logSevere("WindArrow, text not found for direction")
        return ""
    }

    @JvmStatic
    fun formatUpdateTime(weather: MomentWeather): String {
        var text = ""
        val source = weather.source
        // the age is shown for current and forecast sources only
        var showAge = true
        // Sources other than current and forecast still read "Forecast issued", but the age
        // becomes "?".
        text += if (source == "current") {
            RsLocale.get("Observed")
        } else if (source == "forecast") {
            RsLocale.get("Forecast issued")
        } else {
            showAge = false
            RsLocale.get("Forecast issued")
        }
        text += " "
        val sec = getWeatherAgeSec(weather)
        // An age of -1 (no update time) also shows "?"; other ages use TimeUtils.formatAgoShort.
        if (sec == -1L || !showAge) text += "?" else text += TimeUtils.formatAgoShort(sec.toFloat())

        return text
    }

    @JvmStatic
    fun formatDewPoint(weather: MomentWeather): String {
        val dewPoint = weather.dewPoint
        var result = RsLocale.get("Dew point")
        if (dewPoint.error != null || !weather.have || weather.isExpired) {
            result += " ?"
            return result
        }
        result += " "
        return result + UnitManager.getInstance().formatValue("temperature", dewPoint.value, false) + "\u00b0"
    }

    @JvmStatic
    fun getWeatherAgeSec(weather: MomentWeather): Long {
        val updateTime = weather.updateTime.value
        // An update time of 0 means none is known, and -1 is the marker callers check.
        if (updateTime == 0L) return -1

        // an update time later than now gives age 0
        val sec = floor(((TimeUtils.getNowGmt() - updateTime) / 1000.0f).toDouble()).toLong()
        return if (sec < 0) 0 else sec
    }

    @JvmStatic
    fun formatHumidity(weather: MomentWeather): String {
        var result = RsLocale.get("Humidity") + " "
        val humidity = weather.humidity
        result += if (humidity.error == null && weather.have) {
            // The value is scaled by 100 and rounded, so 0.634 shows as "63%".
            val percent = Math.round(humidity.value * 100)
            "$percent%"
        } else {
            "?"
        }
        return result
    }

    @JvmStatic
    fun formatVisibility(weather: MomentWeather): String {
        // Visibility reads the raw reading and ignores expiry; an unlimited value shows the
        // localized "Unlimited" word.
        val visibility = weather.visibility.raw
        var result = RsLocale.get("Visibility")
        if (visibility.error != null || !weather.have) {
            result += " ?"
            return result
        }
        val valueText = if (visibility.isUnlimited) RsLocale.get("Unlimited") else {
            val distance = visibility.distance
            UnitManager.getInstance().formatValue("distance", distance, true)
        }
        return result + " " + valueText
    }

    @JvmStatic
    fun formatPressureValue(weather: MomentWeather): String {
        val pressure = weather.pressure
        val value = pressure.value
        // When the unit system id is "sea", pressure.valueSea is formatted instead of
        // pressure.value; no error or have check is made here.
        return UnitManager.getInstance().formatValue("pressure", if ("sea" == UnitManager.getInstance().getUnitSystem().getId()) pressure.valueSea else value, true)
    }

    @JvmStatic
    fun formatForecastProvider(providerId: String): String {
        // Maps four known provider ids to a localized "Forecast from" line; any other id gives an
        // empty string.
        var message = ""
        if ("yrno" == providerId) {
            message = RsLocale.format("Forecast from {0}", "MET Norway")
        }

        if ("nws" == providerId) {
            message = RsLocale.format("Forecast from {0}", "NWS")
        }
        if ("owm" == providerId) {
            message = RsLocale.format("Forecast from {0}", "OWM")
        }
        if ("foreca" == providerId) {
            message = RsLocale.format("Forecast from {0}", "Foreca")
        }
        return message
    }


}
