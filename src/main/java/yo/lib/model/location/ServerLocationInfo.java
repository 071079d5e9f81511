/*
 * Holds one location's description as delivered by the server: ids, name, coordinates, time zone,
 * season map, weather-station codes, digest, providers, station and landscapes. readServerNode
 * fills it from either a JSON object or an XML element. readJson adds the locally chosen providers
 * and station on top of that. writeJson emits the same JSON keys readJson consumes, so the object
 * survives a save and reload, landscapes included. Provider and station setters raise an invalid
 * flag only on a real change, and apply() clears it. Most members are synchronized on the
 * instance.
 */
package yo.lib.model.location;

import com.crashlytics.android.Crashlytics;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;

import rs.lib.Logger;
import rs.lib.astro.EarthPosition;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.xml.XmlUtil;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;
import yo.lib.model.server.LandscapeServer;

/**
 * Location info that we got from server.
 * It can be read from an xml element or from json.
 */
public class ServerLocationInfo {
    public static final String FEATURE_CODE_PPLX = "PPLX";
    public static final String FEATURE_CODE_ADM = "ADM";
    private String myId;
    private String myName;
    private String myPath;
    /**
     * Starts at 0 rather than NaN, and reads only overwrite it when the time zone parses, so an
     * unparsed zone keeps the previous or zero value.
     */
    private float myTimeZone;
    private String myIcao;
    private String myYrnoPath;
    /**
     * Set only for districts: isDistrict() is true exactly when this is non-null, and the JSON
     * reader clears it when it equals the location's own id.
     */
    private String myCityId;
    private String myCityDigest;
    private EarthPosition myEarthPosition;
    private SeasonMap mySeasonMap;
    private String myDigest;
    /**
     * Raised by discardDigest() and by the provider or station setters when their value changes;
     * only apply() clears it.
     */
    private boolean myIsInvalid;
    private String myFeatureCode;
    private String myCurrentProviderId;
    private String myForecastProviderId;
    private StationInfo myStationInfo;
    /**
     * shortId of the landscape item whose geoname id equals this location's id; a read that finds
     * no match leaves the previous value in place.
     */
    private String myLandscapeId;
    private LandscapeItem[] myLandscapeItems;

    /**
     * Creates an empty instance with null strings, time zone 0 and no position, so isComplete()
     * reports false.
     */
    public ServerLocationInfo() {
       this((JSONObject) null);
    }

    public ServerLocationInfo(JSONObject json) {
        if (json == null) return;
        readServerNode(json);
    }

    public ServerLocationInfo(Element xml) {
        if (xml == null) return;
        readServerNode(xml);
    }

    public synchronized String getId() {
        return myId;
    }

    public synchronized String getName() {
        return myName;
    }

    public synchronized String getPath() {
        return myPath;
    }

    public synchronized String getCityId() {
        return myCityId;
    }

    public synchronized String getCityDigest() {
        return myCityDigest;
    }

    public synchronized boolean isDistrict() {
        return myCityId != null;
    }

    public synchronized String getIcao() {
        return myIcao;
    }

    public synchronized void setIcao(String value) {
        // Compares references rather than contents and, unlike the provider setters, does not
        // raise the invalid flag.
        if(myIcao == value) return;
        myIcao = value;
    }

    public synchronized String getYrnoPath() {
        return myYrnoPath;
    }

    public synchronized EarthPosition getEarthPosition() {
        return myEarthPosition;
    }

    public synchronized float getTimeZone() {
        return myTimeZone;
    }

    public synchronized void setTimeZone(float value) {
        myTimeZone = value;
    }

    public synchronized String getDigest() {
        return myDigest;
    }

    /**
     * The digest becomes an empty string and the invalid flag is raised; apply() lowers the flag
     * but does not restore the digest.
     */
    public synchronized void discardDigest() {
        myDigest = "";
        myIsInvalid = true;
    }

    public synchronized String getFeatureCode() {
        return myFeatureCode;
    }

    public synchronized SeasonMap getSeasonMap() {
        return mySeasonMap;
    }
   
    /**
     * Requires name, position and season map; the NaN test on the time zone can only fail after
     * setTimeZone stored NaN, because reads never store NaN.
     */
    public synchronized boolean isComplete() {
        return !Float.isNaN(getTimeZone()) && getName() != null && getEarthPosition() != null && getSeasonMap() != null;
    }

    /**
     * Returns false when latitude or longitude is missing, by which point id, name, path and the
     * city fields are already overwritten while position, time zone, season map, ICAO, digest and
     * landscapes keep their earlier values.
     */
    public synchronized boolean readServerNode(JSONObject o) {
        myId = LocationUtil.normalizeId(JsonUtil.getString(o, "id"));
        myName = JsonUtil.getString(o, "name");
        myPath = JsonUtil.getString(o, "path");
        myCityId = JsonUtil.getString(o, "city");
        // Compares both ids after normalization; when they match, the case is reported to
        // Crashlytics as a non-fatal error and the city id is dropped, leaving isDistrict() false.
        if (CoreUtil.equalsNullSafe(LocationUtil.normalizeId(myId), LocationUtil.normalizeId(myCityId))) {
            Crashlytics.setString("cityId", myCityId);
            Crashlytics.logException(new IllegalStateException("cityId matches regionId"));
            myCityId = null;
        }
        myCityDigest= JsonUtil.getString(o, "e_city_digest");
        float lat = JsonUtil.getFloat(o, "latitude");
        float lon = JsonUtil.getFloat(o, "longitude");
        if (Float.isNaN(lat) || Float.isNaN(lon)) return false;
        myEarthPosition = new EarthPosition(lat, lon);
        // Converted to a float offset by parseHourMinute; writeJson turns it back into text with
        // toHourMinuteString.
        float tz = TimeUtils.parseHourMinute(JsonUtil.getString(o, "e_time_zone"));
        if (!Float.isNaN(tz)) {
            myTimeZone = tz;
        }
        // The fallback default reads myEarthPosition, so this step must stay after the position is
        // assigned.
        String seasonMap = JsonUtil.getString(o, "season_map");
        if (seasonMap == null) {
            seasonMap = getDefaultSeasonMapText();
        }
        mySeasonMap = new SeasonMap(seasonMap);
        // The icao_id key wins; plain icao is only a fallback.
        myIcao = JsonUtil.getString(o, "icao_id");
        if (myIcao == null) {
            myIcao = JsonUtil.getString(o, "icao");
        }
        myYrnoPath = JsonUtil.getString(o, "yrno_path");
        myDigest = JsonUtil.getString(o, "e_digest");
        myFeatureCode = JsonUtil.getString(o, "feature_code");

        // Takes the first item whose normalized geoname id equals this location's id; e.g. items
        // for geoname ids A and B on location B set myLandscapeId to B's shortId.
        JSONObject landscapesNode = JsonUtil.getJSONObject(o, "landscapes");
        myLandscapeItems = readJsonLandscapes(landscapesNode);
        if (myLandscapeItems != null) {
            for (LandscapeItem item : myLandscapeItems) {
                if (CoreUtil.equalsNullSafe(item.geonameId, myId)) {
                    myLandscapeId = item.shortId;
                    break;
                }
            }
        }
        return true;
    }

    /**
     * Mirrors the JSON reader with older attribute names as fallbacks (lat/lon, timeZone,
     * seasonMap, icao, digest). It does not check the city id against the location id and reads no
     * landscapes, so landscape fields keep earlier values.
     */
    public synchronized boolean readServerNode(Element e) {
        myId = LocationUtil.normalizeId(XmlUtil.getAttribute(e, "id"));
        myName = XmlUtil.getAttribute(e, "name");
        myPath = XmlUtil.getAttribute(e, "path");
        myCityId = XmlUtil.getAttribute(e, "city");
        myCityDigest = XmlUtil.getAttribute(e, "e_city_digest");
        float lat = XmlUtil.getFloat(e, "latitude");
        float lon = XmlUtil.getFloat(e, "longitude");
        if (Float.isNaN(lat) || Float.isNaN(lon)) {
            lat = XmlUtil.getFloat(e, "lat");
            lon = XmlUtil.getFloat(e, "lon");
        }
        if (Float.isNaN(lat) || Float.isNaN(lon)) return false;
        myEarthPosition = new EarthPosition(lat, lon);
        float tz = TimeUtils.parseHourMinute(XmlUtil.getAttribute(e, "e_time_zone"));
        if (Float.isNaN(tz)) {
            tz = TimeUtils.parseHourMinute(XmlUtil.getAttribute(e, "timeZone"));
        }
        if (!Float.isNaN(tz)) {
            myTimeZone = tz;
        }
        String seasonMap = XmlUtil.getAttribute(e, "season_map");
        if (seasonMap == null) {
            seasonMap = XmlUtil.getAttribute(e, "seasonMap");
        }
        if (seasonMap == null) {
            seasonMap = getDefaultSeasonMapText();
        }
        mySeasonMap = new SeasonMap(seasonMap);
        myIcao = XmlUtil.getAttribute(e, "icao_id");
        myYrnoPath = XmlUtil.getAttribute(e, "yrno_path");
        if (myIcao == null) {
            myIcao = XmlUtil.getAttribute(e, "icao");
        }
        myDigest = XmlUtil.getAttribute(e, "e_digest");
        if (myDigest == null) {
            myDigest = XmlUtil.getAttribute(e, "digest");
        }
        myFeatureCode = XmlUtil.getAttribute(e, "feature_code");
        return true;
    }

    /**
     * Provider ids and station are read even when readServerNode returned false; a null station
     * node makes StationInfo.fromJson return null, clearing the station.
     */
    public synchronized boolean readJson(JSONObject o) {
        boolean result = readServerNode(o);
        myCurrentProviderId = JsonUtil.getString(o, "currentProviderId");
        myForecastProviderId = JsonUtil.getString(o, "forecastProviderId");
        myStationInfo = StationInfo.fromJson(JsonUtil.getJSONObject(o, "station"));
        return result;
    }

    /**
     * Coordinates are written as decimal strings and the time zone as hour-minute text, the forms
     * readServerNode parses back; mySeasonMap is dereferenced here, so a read must have built it
     * first.
     */
    public synchronized void writeJson(JSONObject o) {
        JsonUtil.putString(o, "id", myId);
        JsonUtil.putString(o, "name", myName);
        JsonUtil.putString(o, "path", myPath);
        JsonUtil.putString(o, "city", myCityId);
        JsonUtil.putString(o, "e_city_digest", myCityDigest);
        if (myEarthPosition != null) {
            JsonUtil.putString(o, "latitude", Double.toString(myEarthPosition.getLatitude()));
            JsonUtil.putString(o, "longitude", Double.toString(myEarthPosition.getLongitude()));
        }
        JsonUtil.putString(o, "e_time_zone", TimeUtils.toHourMinuteString(getTimeZone()));
        JsonUtil.putString(o, "season_map", mySeasonMap.toString());
        JsonUtil.putString(o, "icao_id", myIcao);
        JsonUtil.putString(o, "e_digest", myDigest);
        JsonUtil.putString(o, "feature_code", myFeatureCode);
        JsonUtil.putString(o, "currentProviderId", myCurrentProviderId);
        JsonUtil.putString(o, "forecastProviderId", myForecastProviderId);
        if (myStationInfo != null) {
            JSONObject stationNode = JsonUtil.recreateObject(o, "station");
            myStationInfo.writeJson(stationNode);
        }
        writeJsonLandscapes(o);
    }

    /**
     * Accepts the l entry as an array or as a single object, which is wrapped into a one-element
     * array. One entry that cannot be read as an object discards the whole list with null instead
     * of returning the good items.
     */
    private LandscapeItem[] readJsonLandscapes(JSONObject o) {
        JSONArray jLandscapes;
        Object value = JsonUtil.getValue(o, "l");
        if (value == null) return null;
        if (value instanceof JSONArray) {
            jLandscapes =  (JSONArray)value;
        }
        else {
            JSONObject os = (JSONObject)value;
            jLandscapes =  new JSONArray();
            jLandscapes.put(os);
        }
        List<LandscapeItem> items = new ArrayList<>();
        for(int i = 0, n = jLandscapes.length(); i < n; i++) {
            try {
                JSONObject jli = jLandscapes.getJSONObject(i);
                LandscapeItem item = new LandscapeItem();
                item.shortId = JsonUtil.getString(jli, "id");
                item.name = JsonUtil.getString(jli, "name");
                item.geonameId = LocationUtil.normalizeId(JsonUtil.getString(jli, "geoname_id"));
                item.version = JsonUtil.getInt(jli, "v", 1);
                items.add(item);
            }
            catch (JSONException e) {
                Logger.logException(e);
                return null;
            }
        }
        return items.toArray(new LandscapeItem[items.size()]);
    }

    /**
     * Writes under landscapes and then l, the path readJsonLandscapes expects; an item that fails
     * to serialize is logged and skipped while the rest are still written.
     */
    private void writeJsonLandscapes(JSONObject o) {
        if (myLandscapeItems == null) return;
        JSONObject no = JsonUtil.getJSONObject(o, "landscapes", true);
        JSONArray jl = JsonUtil.getJSONArray(no, "l", true);
        for(LandscapeItem item: myLandscapeItems) {
            try {
                JSONObject ji = new JSONObject();
                JsonUtil.putString(ji, "id", item.shortId);
                JsonUtil.putString(ji, "name", item.name);
                JsonUtil.putString(ji, "geoname_id", item.geonameId);
                JsonUtil.putInt(ji, "v", item.version);
                jl.put(ji);
            }
            catch (Exception e) {
                Logger.logException(e);
                continue;
            }
        }
    }
    /**
     * Latitude 0 counts as northern; the southern text uses the same dates with opposite seasons,
     * e.g. latitude -33.9 gives autumn from 03.10 and summer from 11.05.
     */
    private String getDefaultSeasonMapText() {
        boolean isInNorthernHemisphere = getEarthPosition().getLatitude() >= 0;
        if (isInNorthernHemisphere) return "03.10:spring/06.01:summer/10.01:autumn/11.05:winter";

        return "03.10:autumn/06.01:winter/10.01:spring/11.05:summer";
    }

    public synchronized void setCurrentProviderId(String value) {
        if (CoreUtil.equalsNullSafe(myCurrentProviderId, value)) return;
        myCurrentProviderId = value;
        myIsInvalid = true;
    }

    /**
     * Unlike getProviderId, an unknown request id is recorded with Crashlytics and throws
     * IllegalArgumentException instead of returning null.
     */
    public synchronized String getProviderIdForRequest(String requestId) {
        if ("current".equals(requestId)) return myCurrentProviderId;
        if ("forecast".equals(requestId)) return myForecastProviderId;
        Crashlytics.setString("requestId", requestId);
        throw  new IllegalArgumentException("requestId unexpected");
    }

    public synchronized String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public synchronized void setForecastProviderId(String value) {
        if (CoreUtil.equalsNullSafe(myForecastProviderId, value)) return;
        myForecastProviderId = value;
        myIsInvalid = true;
    }
    public synchronized String getForecastProviderId() {
        return myForecastProviderId;
    }

    public synchronized StationInfo getStationInfo() {
        return myStationInfo;
    }

    public synchronized void setStationInfo(StationInfo value) {
        if (myStationInfo == value) return;
        // Two distinct objects with the same station id count as unchanged, so an equal-id copy
        // neither replaces the reference nor raises the invalid flag.
        if (myStationInfo != null && value != null && CoreUtil.equalsNullSafe(myStationInfo.getId(), value.getId())) return;
        myStationInfo = value;
        myIsInvalid = true;
    }

    public String getProviderId(String requestId) {
        if ("current".equals(requestId)) return getCurrentProviderId();
        if ("forecast".equals(requestId)) return getForecastProviderId();
        return null;
    }

    public synchronized String getLandscapeId() {
        return myLandscapeId;
    }

    /**
     * Maps the short landscape id to a photo landscape URL through LandscapeServer; null when the
     * location has no landscape of its own.
     */
    public String resolveLandscapeId() {
        if (myLandscapeId == null) return null;
        return LandscapeServer.resolvePhotoLandscapeUrl(myLandscapeId);
    }

    /**
     * The nearby landscape: the location's own, else the first one the server names; null when none.
     */
    public synchronized String resolveNearLandscapeId() {
        if (myLandscapeId != null || myLandscapeItems == null || myLandscapeItems.length == 0) return resolveLandscapeId();
        return LandscapeServer.resolvePhotoLandscapeUrl(myLandscapeItems[0].shortId);
    }

    public synchronized LandscapeItem[] getLandscapeItems() {
        return myLandscapeItems;
    }

    public synchronized boolean isInvalid() {
        return myIsInvalid;
    }

    public synchronized void apply() {
        myIsInvalid = false;
    }
    /**
     * Landscape entry from the server's landscapes list; version stays 1 when the v key is absent.
     */
    public static class LandscapeItem {
        public String shortId;
        public String geonameId;
        public String name;
        public int version = 1;

        @Override
        public int hashCode() {
            // Equality and hashing use shortId only; this needs a non-null shortId, and equals
            // treats a null shortId as unequal to every other instance.
            return shortId.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (this == o) return true;
            LandscapeItem li = (LandscapeItem)o;
            if (shortId == null || li.shortId == null) return false;
            return shortId.equals(li.shortId);
        }
    }
}
