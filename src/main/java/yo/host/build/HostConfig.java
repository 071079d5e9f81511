/*
 * Holds build-wide flags as statics, and per-instance the location manager, widget config,
 * favourite landscapes, purchase state and landscape registry. readOptions() must run once the
 * options are loaded. It fills the models from options.json and then hooks their change signals so
 * that later edits invalidate the options. flush() writes the same three sections back. Until
 * readOptions() runs, locationManager is null, so prepare, flush and getLocationManager must not
 * be called earlier.
 */
package yo.host.build;

import org.json.JSONException;
import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventListener;
import rs.lib.json.JsonUtil;
import rs.lib.unit.UnitManager;

import yo.host.Host;
import yo.host.build.settings.Options;
import yo.host.build.settings.UnitSettings;
import yo.lib.model.landscape.FavoriteLandscapes;
import yo.lib.yogl.landscape.LandscapeIds;
import yo.lib.model.location.LocationInfo;
import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationManager;
import yo.widget.WidgetConfig;

/**
 * The host model: the edition and store of the build, the location manager, widgets, landscapes
 * and the licence state. Its state other than the settings lives in options.json: read once the
 * options are loaded, written back by flush() before each save.
 */
public class HostConfig {
    public enum Edition {FREE, UNLIMITED}

    public enum Store {PLAY_STORE, SAMSUNG_APPS, AMAZON, APPLAND, HUAWEI, BETA}

    /**
     * These statics are shared by every instance and read by PurchaseState, so changing edition
     * changes every licence answer.
     */
    public static Edition edition = Edition.FREE;
    public static boolean useWebsiteLinks = false;
    public static boolean isPreviewMode = false;
    public static boolean featureEnabled = false;
    public static String[] supportedLanguages = new String[]{"en"};

    private LocationManager locationManager;
    private WidgetConfig widgetConfig = new WidgetConfig();
    private FavoriteLandscapes landscapes = new FavoriteLandscapes();
    private PurchaseState purchaseState = new PurchaseState();
    private LandscapeRegistry landscapeRegistry = new LandscapeRegistry();

    /**
     * Every location or widget change marks the loaded options invalid, so the next save writes
     * them.
     */
    private EventListener changeListener = new EventListener() {
        @Override
        public void onEvent(Event e) {
            Options.getLoaded().invalidate();
        }
    };

    public static boolean isFreeEdition() {
        return edition == Edition.FREE;
    }

    public static String getAppKey() {
        return "00000000000000000000000000000000";
    }

    public static String getWebsiteUrl() {
        return "http://company.example";
    }

    /**
     * The store page of this app.
     */
    public static String getRatingUrl() {
        // With useWebsiteLinks set, both store links below return the website address instead.
        if (useWebsiteLinks) return getWebsiteUrl();
        return "https://play.google.com/store/apps/details?id=" + Host.getInstance().getPackageName();
    }

    /**
     * The store page of the full version.
     */
    public static String getPurchaseUrl() {
        if (useWebsiteLinks) return getWebsiteUrl();
        return "https://play.google.com/store/apps/details?id=yo.app";
    }

    /**
     * Reads the model from the loaded options; from then on its changes mark the options dirty.
     */
    public void readOptions() {
        // A fresh LocationManager per call, so calling readOptions twice would leave listeners on
        // the earlier manager.
        locationManager = new LocationManager();
        JSONObject json = Options.getLoaded().getJson();
        // A JSONException in any read is logged and skips the reads after it in this block, but
        // apply and the rest of the method still run.
        try {
            locationManager.readRecentLocationsJson(JsonUtil.getJSONObject(json, "recentLocations", false));
            locationManager.readFavoriteLocationsJson(JsonUtil.getJSONObject(json, "locationManager", false));
            widgetConfig.readJson(JsonUtil.getJSONObject(json, "widgets", false));
        } catch (JSONException e) {
            Logger.logException(e);
        }
        locationManager.apply();
        // The native landscapes of this build, listed by the organizer (the default one stands on the valley's files).
        for (String id : new String[] {LandscapeIds.VALLEY, LandscapeIds.MEDITERRANEAN}) {
            // A landscape is added only when its native info exists and it is not already in the
            // favourites, so repeated reads add no duplicates.
            if (LandscapeIds.requestNativeInfo(id) != null && !landscapes.getIds().contains(id)) {
                landscapes.getIds().add(id);
            }
        }
        UnitManager.getInstance().selectUnitSystem(UnitSettings.getUnitSystemId());
        // The listeners are attached after all the reads, so changes made while reading do not
        // invalidate the options.
        locationManager.onChange.add(changeListener);
        widgetConfig.dispatcher.add(changeListener);
    }

    /**
     * Applies the pending changes of the location manager.
     */
    public void prepare() {
        locationManager.apply();
    }

    /**
     * Writes the model into the options JSON.
     */
    public void flush() {
        JSONObject json = Options.getLoaded().getJson();
        // Only the widget write is wrapped, because it is the only one of these calls that
        // declares JSONException.
        locationManager.writeRecentLocationsJson(JsonUtil.getJSONObject(json, "recentLocations", true));
        locationManager.writeFavoriteLocationsJson(JsonUtil.getJSONObject(json, "locationManager", true));
        try {
            widgetConfig.writeJson(JsonUtil.getJSONObject(json, "widgets", true));
        } catch (JSONException e) {
            Logger.logException(e);
        }
    }

    /**
     * Returns this object itself, which is the writer for its own state.
     */
    public HostConfig getOptionsWriter() {
        return this;
    }

    public LocationManager getLocationManager() {
        return locationManager;
    }

    public WidgetConfig getWidgetConfig() {
        return widgetConfig;
    }

    public FavoriteLandscapes getLandscapeManager() {
        return landscapes;
    }

    public LandscapeRegistry getLandscapeRegistry() {
        return landscapeRegistry;
    }

    /**
     * The landscape of the location; the default landscape when it has none.
     */
    public String getLandscapeIdForLocation(String locationId) {
        // The id is resolved through the manager before lookup. An unknown location, or one
        // without a landscape of its own, falls back to the favourites' default id.
        LocationInfo info = LocationInfoCollection.geti().get(locationManager.resolveId(locationId));
        String id = info == null ? null : info.resolveLandscapeId();
        return id != null ? id : landscapes.resolveDefaultId();
    }

    public PurchaseState getPurchaseState() {
        return purchaseState;
    }

    /**
     * This getter and every one below return the same PurchaseState instance as
     * getPurchaseState().
     */
    public PurchaseState getPremiumState() {
        return purchaseState;
    }

    public PurchaseState getLicenseManager() {
        return purchaseState;
    }

    public PurchaseState getBilling() {
        return purchaseState;
    }

    public PurchaseState getBillingModel() {
        return purchaseState;
    }

    public PurchaseState getStoreModel() {
        return purchaseState;
    }

    public PurchaseState getAdManager() {
        return purchaseState;
    }
}
