/*
 * Reads and edits the weather provider settings of one location and formats labels that describe
 * them. setLocationId, or reload, which uses the selected location, must be called first. It
 * resolves the city id and loads the LocationInfo that most other methods read, several without a
 * null check. The on...Selected methods change that LocationInfo and can apply it together with
 * the location manager; applyChanges always does both. onGlobalProviderSelected instead changes
 * the app-wide providers in WeatherManager and ProviderSettings. The controller also opens the
 * station list with the location's coordinates and whether it is night there.
 */
package yo.host.ui.weather;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.annotation.Nullable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.StyleSpan;

import rs.lib.Logger;
import rs.lib.astro.SunMoonStateComputer;
import rs.lib.locale.RsLocale;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.host.Host;
import yo.host.build.settings.ProviderSettings;
import yo.host.ui.location.properties.StationListActivity;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.lib.model.location.StationInfo;
import yo.lib.model.location.geo.GeoLocationInfo;
import yo.lib.model.server.YoServer;
import yo.lib.model.weather.WeatherManager;

public class WeatherSettingsController {
    private final LocationManager locationManager;
    /**
     * Id as given by the caller; it can differ from cityId, which is the key used to look up the
     * LocationInfo.
     */
    private String locationId;
    private LocationInfo location;
    /**
     * Created lazily by getSunCalculator and then reused by isNight.
     */
    private SunMoonStateComputer sunCalculator;
    private String lastProviderId;
    private StationInfo selectedStation;
    private String cityId;

    public WeatherSettingsController() {
		locationManager = Host.getInstance().getModel().getLocationManager();
	}

    public void reload() {
        setLocationId(locationManager.getSelectedId());
    }

    public void setLocationId(String locationId_) {
        locationId = locationId_;
        cityId = locationManager.resolveCityId(locationId_);
        // Null when no LocationInfo exists for the city id; getLocation then returns null, and the
        // getters that dereference it throw.
        location = LocationInfoCollection.geti().get(cityId);
    }

    @Nullable
    public LocationInfo getLocation() {
        return location;
    }

    public CharSequence getForecastProviderLabel() {
        // A null id here means the location follows the default, so the label names
        // WeatherManager's global forecast provider.
        String providerId = getForecastProviderId();
        if (providerId == null) {
            providerId = WeatherManager.geti().getForecastProviderId();
        }
        return WeatherManager.getForecastProviderName(providerId);
    }

    public CharSequence getCurrentProviderLabel() {
        // Without a station, the label names the location's current provider, or the global one
        // when that is null. With a station it reads like "Weather station: ABC Central" for id
        // "ABC" and name "Central", with only the id in bold.
        LocationInfo info = getLocation();
        StationInfo station = info != null ? info.getStationInfo() : null;
        if (station == null) {
            String providerId = info != null ? info.getCurrentProviderId() : null;
            if (providerId == null) {
                providerId = WeatherManager.geti().getCurrentProviderId();
            }
            return WeatherManager.getCurrentProviderName(providerId);
        } else {
            String id = station.getCleanId();
            SpannableStringBuilder b = new SpannableStringBuilder();
            b.append(station.getName());
            if (id != null) {
                b.insert(0, id + " ");
                // The span is set before the prefix is inserted; with exclusive ends, text
                // inserted at its start does not join the span but pushes it along, so the bold
                // stays on the id.
                b.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            b.insert(0, RsLocale.localize("Weather station") + ": ");
            return b;
        }
    }

    /**
     * Same as the station branch of getCurrentProviderLabel but without the "Weather station"
     * prefix; returns "Default" when there is no station or no location.
     */
    public CharSequence getStationLabel() {
        LocationInfo info = getLocation();
        StationInfo station = info != null ? info.getStationInfo() : null;
        if (station == null) {
            return RsLocale.localize("Default");
        }
        String id = station.getCleanId();
        SpannableStringBuilder b = new SpannableStringBuilder();
        b.append(station.getName());
        if (id != null) {
            b.insert(0, id + " ");
            b.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return b;
    }

    public String resolveDefaultProviderId(String providerId) {
        // Resolution uses the raw locationId, not cityId.
        return locationManager.resolveDefaultProviderId(locationId, providerId);
    }

    /**
     * Changes app-wide settings rather than this location: both WeatherManager and
     * ProviderSettings get the id for "current" or "forecast", and any other request only records
     * the id.
     */
    public void onGlobalProviderSelected(String providerId, String weatherRequest) {
        Logger.logFormatted("WeatherSettingsController", "onGlobalProviderSelected: %s, weatherRequest=%s", providerId, weatherRequest);
        WeatherManager weatherManager = WeatherManager.geti();
        if ("current".equals(weatherRequest)) {
            weatherManager.setCurrentProviderId(providerId);
            ProviderSettings.setCurrentProviderId(providerId);
        }
        else if ("forecast".equals(weatherRequest)) {
            weatherManager.setForecastProviderId(providerId);
            ProviderSettings.setForecastProviderId(providerId);
        }
        lastProviderId = providerId;
    }

    public String getCurrentProviderId() {
        // Null means this location follows the default provider; throws if no location is loaded.
        return getLocation().getCurrentProviderId();
    }

    public String getForecastProviderId() {
        return getLocation().getForecastProviderId();
    }

    public void onForecastProviderSelected(String providerId, boolean applyNow) {
        Logger.logFormatted("WeatherSettingsController", "onForecastProviderSelected: %s, apply=%b", providerId, applyNow);
        lastProviderId = providerId;
        // An empty string is logged as non-fatal, with the stack trace, and then treated as null,
        // which clears the location's own forecast provider so the default applies.
        if ("".equals(providerId)) {
            Logger.logNonFatalDetail("WeatherSettingsController.onForecastProviderSelected(), providerId is empty string", "stack...\n" + CoreUtil.currentStackTrace());
            providerId = null;
        }
        LocationInfo location = getLocation();
        location.setForecastProviderId(providerId);
        // Writes the location first, then invalidates and applies the location manager. With
        // applyNow false, the change stays in the LocationInfo until applyChanges or another
        // applying call.
        if (applyNow) {
            location.apply();
        }
        if (applyNow) {
            locationManager.invalidate();
            locationManager.apply();
        }
    }

    public void onCurrentProviderSelected(String providerId, boolean apply) {
        Logger.logFormatted("WeatherSettingsController", "onCurrentProviderSelected: %s, apply=%b", providerId, apply);
        lastProviderId = providerId;
        // Picking a provider drops any previously chosen station, both here and in the
        // LocationInfo.
        selectedStation = null;
        LocationInfo location = getLocation();
        location.setCurrentProviderId(providerId);
        location.setStationInfo(null);
        if (apply) {
            location.apply();
        }
        if (apply) {
            locationManager.invalidate();
            locationManager.apply();
        }
    }

    /**
     * Commits whatever the on...Selected calls left unapplied; throws if no location is loaded.
     */
    public void applyChanges() {
        LocationInfo location = getLocation();
        location.apply();
        locationManager.invalidate();
        locationManager.apply();
    }

    public void openStationList(Activity activity, int requestCode) {
        // cityId is null until setLocationId has run.
        if (cityId == null) throw new RuntimeException("locationId missing");
        Intent intent = new Intent();
        double latitude;
        double longitude;
        // For the home location with geolocation on, the geolocated position replaces the stored
        // earth position.
        if (locationManager.isGeoLocationEnabled() && CoreUtil.equalsNullSafe(locationId, Location.ID_HOME)) {
            GeoLocationInfo info = locationManager.getGeoLocationInfo();
            latitude = info.getLatitude();
            longitude = info.getLongitude();
        }
        else {
            latitude = location.getEarthPosition().getLatitude();
            longitude = location.getEarthPosition().getLongitude();
        }
        intent.putExtra("extraServerScriptUrl", YoServer.geti().getServerScriptUrl());
        intent.putExtra("extraLatitudeId", latitude);
        intent.putExtra("extraLongitudeId", longitude);
        intent.putExtra("extraLocationId", cityId);
        // Night is judged at the current GMT time for the stored location's earth position, even
        // when geolocated coordinates were sent.
        intent.putExtra("extraIsNight", isNight(TimeUtils.getNowGmt(), location));
        intent.setClass(activity, StationListActivity.class);
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * moment is passed to SunMoonStateComputer.setTime; here it is the current GMT time.
     */
    public boolean isNight(long moment, LocationInfo info) {
        // The calculator is shared, so setTime leaves it at this moment for any later caller.
        SunMoonStateComputer sunCalculator = getSunCalculator();
        sunCalculator.setTime(moment);

        // night when the sun is below the horizon
        return sunCalculator
                .getSunPosition(info.getEarthPosition())
                .elevation < 0;
    }

    public SunMoonStateComputer getSunCalculator() {
        if(sunCalculator == null) {
            sunCalculator = new SunMoonStateComputer();
        }
        return sunCalculator;
    }

    /**
     * Sets both the current provider and the station on the loaded location. With apply on, only
     * the LocationInfo is applied here; the location manager is not invalidated.
     */
    public void onStationSelected(String providerId, StationInfo st, boolean apply) {
        Logger.logFormatted("WeatherSettingsController", "onStationSelected: providerId=%s, st=%s, apply=%b", providerId, st, apply);
        location.setCurrentProviderId(providerId);
        location.setStationInfo(st);
        lastProviderId = providerId;
        selectedStation = st;
        if(apply) {
            location.apply();
        }
    }

    /**
     * Builds "current / forecast". Example: a null current and a forecast "x" give "Default / "
     * followed by the name of x, and both null give just "Default". A set current provider with a
     * station shows the station label instead of the provider name. The value is returned through
     * toString, so it carries no bold span.
     */
    public CharSequence getSummary() {
        LocationInfo info = getLocation();
        SpannableStringBuilder b = new SpannableStringBuilder();
        String current = info.getCurrentProviderId();
        String forecast = info.getForecastProviderId();
        if (current == null && forecast == null) {
            b.append(RsLocale.localize("Default"));
        }
        else {
            StationInfo station = info.getStationInfo();
            if (current != null && info.getStationInfo() != null) {
                String id = station.getCleanId();
                b.append(station.getName());
                if (id != null) {
                    b.insert(0, id + " ");
                    b.setSpan(new StyleSpan(Typeface.BOLD), 0, id.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                b.insert(0, RsLocale.localize("Weather station") + ": ");
            }
            else {
                b.append(providerNameOrDefault(current));
            }
            b.append(" / ");
            b.append(providerNameOrDefault(forecast));
        }
        return b.toString();
    }

    private String providerNameOrDefault(String providerId) {
        // Null means the location uses the default provider.
        return providerId == null ? RsLocale.localize("Default") : WeatherManager.getProviderName(providerId);
    }

    /**
     * Passes the request type and null to the location; for "current" the station is cleared as
     * well.
     */
    public void setProvider(String requestedWeatherSource) {
        getLocation().setProviderId(requestedWeatherSource, null);
        if ("current".equals(requestedWeatherSource)) {
            getLocation().setStationInfo(null);
        }
    }
}
