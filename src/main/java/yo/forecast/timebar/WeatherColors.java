/*
 * Maps the weather of a moment to one of three sky categories and to ARGB colors per category,
 * falling back to the category-1 color for null weather or an unknown category; getWeatherAt
 * supplies that weather by looking up the forecast point for a GMT time.
 */
package yo.forecast.timebar;

import rs.lib.util.CoreUtil;

import yo.lib.model.location.weather.ForecastWeather;
import yo.lib.model.location.weather.WeatherPoint;
import yo.lib.model.weather.model.MomentWeather;

public class WeatherColors {
    /**
     * Finds the forecast point for the given GMT time and returns its weather, or null if there is none.
     */
    public static MomentWeather getWeatherAt(ForecastWeather model, long gmt) {
        WeatherPoint w = model.findForecastPointForGmt(gmt);
        if (w == null) return null;
        return w.getWeather();
    }

    public static int getSkyColor(MomentWeather weather) {
        // Null is handled here before getSkyCategory is called, because getSkyCategory
        // dereferences weather.sky without a null check.
        if (weather == null) return 0xff3c73aa;
        switch (getSkyCategory(weather)) {
            case 1: return 0xff3c73aa;
            case 2: return 0xff4b7d94;
            case 3: return 0xff838c97;
        }
        return 0xff3c73aa;
    }

    // 1 - clear, 2 - mostly cloudy, 3 - overcast
    public static int getSkyCategory (MomentWeather weather) {
        int index = 1;
        // The mostlyCloudy check comes first, so weather whose cloud value is mostlyCloudy yields
        // 2 even if isOvercast would also be true.
        if (CoreUtil.equalsNullSafe(weather.sky.clouds.getValue(), "mostlyCloudy")) {
            index = 2;
        }
        else if (weather.sky.isOvercast()) {
            index = 3;
        }
        return index;
    }
    
    /**
     * Each non-active value equals the color getSkyColor returns for the same category; an
     * out-of-range category falls back to category 1.
     */
    public static int getColorForCategory(int category, boolean active) {
        switch (category) {
            case 1: return active ? 0xff222f55 : 0xff3c73aa;
            case 2: return active ? 0xff31444a : 0xff4b7d94;
            case 3: return active ? 0xff3b4143 : 0xff838c97;
        }
        return active ? 0xff222f55 : 0xff3c73aa;
    }
}
