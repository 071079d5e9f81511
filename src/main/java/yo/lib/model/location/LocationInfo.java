/*
 * Combines a server-supplied location record with user overrides such as a custom name, ICAO code,
 * landscape, provider ids, season and station, and reads and writes both as JSON. Overridable
 * getters return the override when it is set and otherwise fall back to the server record, which
 * most getters read directly and so need to be present. Most setters mark a shared pending delta
 * through requestDelta. Nothing is announced until apply hands that delta to onChange listeners
 * and clears it, so callers can batch several setters and call apply once. District locations look
 * up their parent city in the global collection for landscape and title.
 */
package yo.lib.model.location;

import android.support.annotation.Nullable;

import java.util.Arrays;
import java.util.Calendar;

import org.json.JSONObject;

import rs.lib.Logger;
import rs.lib.ScreenInfo;
import rs.lib.astro.EarthPosition;
import rs.lib.event.EventDispatcher;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.climate.SeasonMap;

/**
 * holds all information we have about user selected location
 * both from server in the form ServerLocationInfo and user choice like pinned forecast provider, etc.
 */
public class LocationInfo extends EventDispatcher {

    /**
     * Fired by apply with a "change" ObjectEvent that carries the accumulated LocationInfoDelta.
     */
    public Signal onChange = new Signal();
    /**
     * May be null only until readJson creates one; isComplete reports whether it is set, and every
     * getter that delegates to it needs it set.
     */
    private ServerLocationInfo myServerInfo;
    private boolean myIsAutoDetected;
    private boolean myIsDemo = false;
    private String myName;
    private String myIcao;
    private String myLandscapeId;
    private String myCurrentProviderId;
    private String myForecastProviderId;
    private String mySeasonId;
    private String myCountryId;
    private StationInfo myStationInfo;
    /**
     * Driving on the left side (1) or right side (2)
     */
    private int myTrafficSide;
    /**
     * Change flags gathered since the last apply; null means there is nothing to report.
     */
    private LocationInfoDelta myDelta;

    /**
     * A null serverInfo leaves the instance incomplete until readJson creates a server record.
     */
    public LocationInfo(ServerLocationInfo serverInfo) {
        myServerInfo = serverInfo;
    }


    public synchronized ServerLocationInfo getServerInfo() {
        return myServerInfo;
    }

    public synchronized boolean isComplete() {
        return myServerInfo != null;
    }

    public synchronized String getId() {
        return myServerInfo.getId();
    }

    public synchronized void setIsAutoDetected(boolean value) {
        // Only the flag changes; unlike most setters this does not mark the delta, so listeners
        // are not told.
        if (myIsAutoDetected == (value)) return;
        myIsAutoDetected = value;
    }

    public synchronized boolean isAutoDetected() {
        return myIsAutoDetected;
    }

    public synchronized String getName() {
        // A user-set name wins over the server name; hasName tells which of the two is returned.
        if (myName != null) return myName;
        return myServerInfo.getName();
    }

    public synchronized boolean hasName() {
        return myName != null;
    }

    public synchronized void setName(String name) {
        // There is no equality check, so the whole delta is marked even when the same name is set
        // again.
        myName = name;
        requestDelta().all = true;
    }

    public synchronized void setIcao(String icao) {
        myIcao = icao;
        requestDelta().all = true;
    }

    public synchronized String getResolvedIcao() {
        // Prefers the user override, whereas getIcao returns only the override and may give null.
        if (myIcao != null) return myIcao;
        return myServerInfo.getIcao();
    }

    public synchronized String getIcao() {
        return myIcao;
    }

    public synchronized String getPath() {
        return myServerInfo.getPath();
    }

    public synchronized String getYrnoPath() {
        return myServerInfo.getYrnoPath();
    }

    public synchronized EarthPosition getEarthPosition() {
        return myServerInfo.getEarthPosition();
    }

    public synchronized float getTimeZone() {
        return myServerInfo.getTimeZone();
    }

    /**
     * Return season map, what we know about climate here.
     */
    public synchronized SeasonMap getSeasonMap() {
        return myServerInfo.getSeasonMap();
    }

    public synchronized void setLandscapeId(String value) {
        // On TV screens the "#global" id is refused with a warning, the previous value is kept and
        // no delta is marked.
        if (ScreenInfo.isTv) {
            if ("#global".equals(value)) {
                Logger.logWarning("#global is not allowed on TVs.");
                return;
            }
        }
        myLandscapeId = value;
        requestDelta().all = true;
    }

    /**
     * value might be null
     */
    @Nullable
    public synchronized String getLandscapeId() {
        return myLandscapeId;
    }

    /**
     * For a district the landscape of its city is taken, otherwise the own one;
     * falls back to the server landscape when none is set.
     */
    @Nullable
    public synchronized String resolveLandscapeId() {
        // For a district whose city id differs from its own id, the city's stored landscape
        // replaces this location's choice, even when the city has none. A null result then falls
        // back to the server's resolved landscape. Example: a district with its own landscape set
        // but a city with none ends up with the server landscape.
        String result = myLandscapeId;
        if (myServerInfo.isDistrict()) {
            String cityId = LocationUtil.normalizeId(myServerInfo.getCityId());
            LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
            if (!CoreUtil.equalsNullSafe(myServerInfo.getId(), cityId)) {
                if (cityInfo == null) {
                    // The parent city must already be in the global collection, or this throws
                    // instead of using the district's own landscape.
                    throw new IllegalStateException("cityInfo is null for cityId=" + cityId + ", regionId=" + myServerInfo.getId());
                }
                result = cityInfo.getLandscapeId();
            }
        }

        if (result != null) return result;
        return myServerInfo.resolveLandscapeId();
    }

    public synchronized long getTime() {
        float timeZone = myServerInfo.getTimeZone();
        // An unknown (NaN) time zone yields 0 instead of a timestamp.
        if (Float.isNaN(timeZone)) return 0;
        return TimeUtils.getNowInZone(timeZone);
    }

    public synchronized String getCountryId() {
        // Taken from the path up to its first slash and cached, so path "A/B/C" gives "A". A
        // missing path or one without a slash logs and returns null without caching, so the next
        // call tries again.
        if (myCountryId != null) return myCountryId;
        int index = -1;
        if (getPath() != null) index = getPath().indexOf("/");
        if (index == -1) {
            Logger.logSevere("LocationInfo.getCountryId(), country id missing");
            return null;
        }
        myCountryId = getPath().substring(0, index);
        return myCountryId;
    }

    public synchronized boolean isUsa() {
        // A null country id compares unequal, giving false.
        return CoreUtil.equalsNullSafe(getCountryId(), "6252001");
    }

    public synchronized boolean isCis() {
        String countryId = getCountryId();
        return CoreUtil.equalsNullSafe(countryId, "2017370")
                || isUkraine()
                || CoreUtil.equalsNullSafe(countryId, "630336")
                || CoreUtil.equalsNullSafe(countryId, "1522867");
    }

    public boolean isUkraine() {
        return CoreUtil.equalsNullSafe(getCountryId(), "690791");
    }

    public void setProviderId(String id, String providerId) {
        // An empty provider id is logged with the call stack and treated as null, meaning no
        // pinned provider.
        if ("".equals(providerId)) {
            Logger.logNonFatalDetail("LocationInfo.setProviderId(), providerId is empty string", "request=" + id + ", stack...\n" + CoreUtil.currentStackTrace());
            providerId = null;
        }
        // Any request type other than "current", including null, sets the forecast provider.
        if ("current".equals(id)) {
            setCurrentProviderId(providerId);
        } else {
            setForecastProviderId(providerId);
        }
    }

    public synchronized void setCurrentProviderId(String id) {
        // An unchanged value, including null replaced by null, leaves the delta untouched.
        if (CoreUtil.equalsNullSafe(myCurrentProviderId, id)) return;
        myCurrentProviderId = id;
        requestDelta().all = true;
    }

    public synchronized String getCurrentProviderId() {
        return myCurrentProviderId;
    }

    public synchronized void setForecastProviderId(String id) {
        if (CoreUtil.equalsNullSafe(myForecastProviderId, id)) return;
        myForecastProviderId = id;
        requestDelta().all = true;
    }

    public synchronized String getForecastProviderId() {
        return myForecastProviderId;
    }

    public String getProviderId(String requestType) {
        // Unlike setProviderId, an unrecognised request type returns null here instead of the
        // forecast provider.
        if ("current".equals(requestType)) {
            return getCurrentProviderId();
        } else if ("forecast".equals(requestType)) {
            return getForecastProviderId();
        }
        return null;
    }

    /**
     * Season id forced for this location, might be null.
     */
    public String getSeasonId() {
        return mySeasonId;
    }

    public void setSeasonId(String seasonId) {
        if (CoreUtil.equalsNullSafe(mySeasonId, seasonId)) return;
        mySeasonId = seasonId;
        requestDelta().all = true;
    }

    public StationInfo getStationInfo() {
        return myStationInfo;
    }

    public void setStationInfo(StationInfo station) {
        // Compared by reference, so an equal but distinct StationInfo still counts as a change;
        // only the stationInfo flag is set, not all.
        if (myStationInfo == station) return;
        myStationInfo = station;
        requestDelta().stationInfo = true;
    }

    /**
     * Returns traffic side (1 for left, 2 for right)
     */
    public int getTrafficSide() {
        // Zero means not yet computed; the result is cached after the first call. The country id,
        // converted by idToNumber, is looked up in the left-hand list: a match gives 1, anything
        // else gives 2.
        if (myTrafficSide != 0) return myTrafficSide;
        String countryId = getCountryId();
        countryId = LocationUtil.idToNumber(countryId);
        myTrafficSide = 2;
        if(Arrays.asList(LocationConstants.LEFT_HAND_TRAFFIC_COUNTRIES).contains(countryId)) {
            myTrafficSide = 1;
        }

        return myTrafficSide;
    }

    public boolean isDemo() {
        return myIsDemo;
    }

    public void setDemo(boolean isDemo) {
        // Like setIsAutoDetected, this does not mark the delta.
        if (myIsDemo == isDemo) return;
        myIsDemo = isDemo;
    }

    public void apply() {
        // The event is built and the delta cleared under the lock, but dispatch happens after the
        // lock is released, so listener code runs without holding this object's lock.
        if (myDelta == null) return;
        ObjectEvent e = null;
        synchronized (this) {
            e = new ObjectEvent("change", myDelta);
            myDelta = null;
        }
        onChange.dispatch(e);
    }

    public synchronized LocationInfoDelta requestDelta() {
        // Created lazily and shared, so several setters before one apply fold into a single delta.
        if (myDelta == null) myDelta = new LocationInfoDelta();
        return myDelta;
    }

    public synchronized boolean readJson(JSONObject json) {
        // The server part is read first; if that fails, false is returned and the user fields keep
        // their previous values.
        if (myServerInfo == null) myServerInfo = new ServerLocationInfo();
        JSONObject saved = (JSONObject) JsonUtil.getValue(json, "server", false);
        if (!myServerInfo.readJson(saved)) return false;
        myIsAutoDetected = JsonUtil.getBoolean(json, "auto", false);
        myName = JsonUtil.getString(json, "name");
        myIcao = JsonUtil.getString(json, "icao");
        myLandscapeId = JsonUtil.getString(json, "landscape");
        myCurrentProviderId = JsonUtil.getString(json, "currentProviderId");
        myForecastProviderId = JsonUtil.getString(json, "forecastProviderId");
        // Empty provider ids from stored JSON become null, matching setProviderId.
        if ("".equals(myCurrentProviderId)) myCurrentProviderId = null;
        if ("".equals(myForecastProviderId)) myForecastProviderId = null;
        mySeasonId = JsonUtil.getString(json, "seasonId");
        myIsDemo = JsonUtil.getBoolean(json, "demo", false);
        myStationInfo = StationInfo.fromJson(JsonUtil.getJSONObject(json, "station"));

        // A successful read marks the whole delta, but listeners hear of it only after apply.
        requestDelta().all = true;

        return true;
    }

    public synchronized void writeJson(JSONObject json) {
        // Needs the server record set. The auto flag is written as the string "true" only when
        // set, and readJson defaults it to false when absent.
        JSONObject serverInfoSave = (JSONObject) JsonUtil.getValue(json, "server", true);
        myServerInfo.writeJson(serverInfoSave);
        if (myIsAutoDetected) JsonUtil.putString(json, "auto", "true");

        JsonUtil.putString(json, "name", myName);
        JsonUtil.putString(json, "icao", myIcao);
        JsonUtil.putString(json, "landscape", myLandscapeId);
        JsonUtil.putString(json, "currentProviderId", myCurrentProviderId);
        JsonUtil.putString(json, "forecastProviderId", myForecastProviderId);
        JsonUtil.putString(json, "seasonId", mySeasonId);
        JsonUtil.putBoolean(json, "demo", myIsDemo);
        // The station is written only when present; otherwise any existing "station" entry in json
        // is left as it is.
        if (myStationInfo != null) {
            JSONObject station = JsonUtil.recreateObject(json, "station");
            myStationInfo.writeJson(station);
        }
    }

    public String formatTitle() {
        // A district is titled with its parent city's name, and formatSubtitle supplies the
        // district's own name, so formatTitleWithSubtitle gives "City, District"; other locations
        // get their own name with no subtitle.
        String name = getName();
        if (getServerInfo().isDistrict()) {
            String cityId = getServerInfo().getCityId();
            LocationInfo cityInfo = LocationInfoCollection.geti().get(cityId);
            if (cityInfo == null) {
                throw new IllegalStateException("cityInfo missing, cityId=" + cityId + ", id=" + getId());
            }
            name = cityInfo.getName();
        }
        return name;
    }

    public String formatTitleWithSubtitle() {
        String result = formatTitle();
        String subtitle = formatSubtitle();
        if (subtitle == null) return result;
        return result + ", " + subtitle;
    }

    public String formatSubtitle() {
        if (!getServerInfo().isDistrict()) return null;
        return getName();
    }

    public String toString() {
        // The whole dump runs under the lock for one consistent view; resolveLandscapeId may throw
        // for a district whose city is not collected.
        synchronized (this) {
            StringBuilder sb = new StringBuilder();
            sb.append("name  \"").append(getName()).append("\"\n");
            sb.append("coordinates=").append(getEarthPosition()).append("\n");
            sb.append("timeZone=").append(getTimeZone()).append("\n");
            sb.append("sm=").append(getSeasonMap()).append("\n");
            sb.append("path=").append(getPath()).append("\n");
            sb.append("server.digest=").append(getServerInfo().getDigest()).append("\n");
            String landscapeId = resolveLandscapeId();
            if (landscapeId != null) {
                sb.append("landscape=").append(landscapeId).append("\n");
            }
            if (myCurrentProviderId != null) sb.append("currentProviderId=").append(myCurrentProviderId).append("\n");
            if (myForecastProviderId != null) sb.append("forecastProviderId=").append(myForecastProviderId).append("\n");
            ServerLocationInfo.LandscapeItem[] items = myServerInfo.getLandscapeItems();
            if (items != null) {
                sb.append("landscapes\n");
                for (ServerLocationInfo.LandscapeItem item : items) {
                    sb.append("\n\tlandscape id=" + item.shortId + ", name=" + item.name);
                }
            }

            return sb.toString();
        }
    }

    public boolean isGermany() {
        return CoreUtil.equalsNullSafe(getCountryId(), "2921044");
    }

    public boolean isWeekend(long time) {
        // Countries in the Friday-Saturday set treat those two days as the weekend, and all others
        // use Saturday and Sunday.
        int day = TimeUtils.getDayOfWeek(time);
        String countryId = getCountryId();
        boolean isFriSatWeekend = LocationConstants.FRI_SAT_WEEKEND_COUNTRIES_SET.contains(countryId);
        if (isFriSatWeekend) return day == Calendar.FRIDAY || day == Calendar.SATURDAY;
        return day == Calendar.SATURDAY || day == Calendar.SUNDAY;
    }
}
