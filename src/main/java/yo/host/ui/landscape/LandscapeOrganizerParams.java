/*
 * Collects the organizer screen's options from the launching Intent into public fields. fromIntent
 * reads the extras with their defaults and resolves the LocationInfo to show. Outside landscape
 * selection mode, it also works out whether the home location is geo-located, and whether that geo
 * location differs from the one last stored in HudSettings.
 */
package yo.host.ui.landscape;

import android.content.Intent;

import rs.lib.Logger;
import rs.lib.util.CoreUtil;
import yo.host.Host;
import yo.host.build.settings.HudSettings;
import yo.lib.model.location.Location;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;

public class LandscapeOrganizerParams {
    public String selectedLandscapeId;
    public boolean editEnabled;
    public boolean galleryAndCameraButtonsDiscovery;
    public boolean openEnabled;
    public boolean openCameraEnabled;
    public LocationInfo locationInfo;
    public boolean isHomeGeoLocation;
    public boolean isNewGeoLocation;
    public String resolvedLocationId;
    public String locationId;
    public boolean showDefaultLandscape;
    public boolean landscapeSelectionMode;
    public boolean showNew;
    public String landscapeId;

    /**
     * Uses the resolved id from the intent, or else resolves the location manager's selected id.
     * When that location's server info names a city id, the city's info replaces it. The intent
     * argument is not read.
     */
    private void initLocationInfo(Intent intent) {
        LocationInfo info;
        if (this.resolvedLocationId == null) {
            LocationManager lm = Host.getInstance().getModel().getLocationManager();
            String resolvedLocationId = lm.resolveId(lm.getSelectedId());
            info = LocationInfoCollection.geti().get(resolvedLocationId);
        } else {
            info = LocationInfoCollection.geti().get(this.resolvedLocationId);
        }

        String cityId = info.getServerInfo().getCityId();
        if (cityId != null) {
            info = LocationInfoCollection.geti().get(cityId);
        }

        this.locationInfo = info;
    }

    public static LandscapeOrganizerParams fromIntent(Intent intent) {
        // The intent must carry extras, since getExtras() returns null otherwise and this call
        // would throw.
        String landscapeId = intent.getExtras().getString("extra_current_landscape", null);
        LandscapeOrganizerParams result = new LandscapeOrganizerParams();
        result.landscapeId = landscapeId;
        result.showNew = intent.getBooleanExtra("extra_show_new", false);
        result.locationId = intent.getStringExtra("locationId");
        result.resolvedLocationId = intent.getStringExtra("resolvedLocationId");
        result.showDefaultLandscape = intent.getBooleanExtra("extra_show_default_landscape", false);
        result.selectedLandscapeId = intent.getStringExtra("selectedLandscapeId");
        result.editEnabled = intent.getBooleanExtra("extra_edit_enabled", false);
        // openEnabled and openCameraEnabled default to true when absent; every other flag read
        // here defaults to false.
        result.openEnabled = intent.getBooleanExtra("openEnabled", true);
        result.openCameraEnabled = intent.getBooleanExtra("extra_open_camera_enabled", true);
        result.galleryAndCameraButtonsDiscovery = intent.getBooleanExtra("extra_gallery_and_camera_buttons_discovery", false);
        // Must run after resolvedLocationId is set, because initLocationInfo reads it.
        result.initLocationInfo(intent);
        LocationManager lm = Host.getInstance().getModel().getLocationManager();
        result.landscapeSelectionMode = intent.getBooleanExtra("extra_landscape_selection_mode", false);
        // In selection mode isHomeGeoLocation stays false, which also skips the new-geo-location
        // check below.
        if (!result.landscapeSelectionMode) {
            result.isHomeGeoLocation = Location.ID_HOME.equals(lm.getSelectedId()) && lm.isGeoLocationEnabled();
        }

        if (result.isHomeGeoLocation) {
            String geoLocationId = lm.getGeoLocationInfo().getLocationId();
            String lastGeoLocationId = HudSettings.getLastGeoLocationId();
            // New only when an earlier id was stored and differs from the current one: a stored
            // "A" with a current "B" gives true, no stored id gives false, and equal ids give
            // false.
            result.isNewGeoLocation = lastGeoLocationId != null && !CoreUtil.equalsNullSafe(lastGeoLocationId, geoLocationId);
            Logger.log("LandscapeOrganizerParams.init(), lastGeoLocationId=" + lastGeoLocationId + ", geoLocationId=" + geoLocationId + ",myIsNewGeoLocation=" + result.isNewGeoLocation);
        }

        return result;
    }
}
