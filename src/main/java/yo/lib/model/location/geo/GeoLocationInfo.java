/*
 * Holds the geo-detected location state: coordinates, the resolved location id with the time it
 * was set, and landscape, season and weather provider ids. Setters change a field only when the
 * value differs and record the change in a pending LocationInfoDelta; apply() then sends that
 * delta once through onChange and clears it, so several setter calls produce one event. Access is
 * synchronized on the instance, and JSON read and write methods give the persisted form. Any
 * location id that is set must already be known to LocationInfoCollection.
 */
package yo.lib.model.location.geo;

import java.io.Serializable;

import org.json.JSONObject;

import rs.lib.event.EventDispatcher;
import rs.lib.event.ObjectEvent;
import rs.lib.event.Signal;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;
import rs.lib.util.CoreUtil;

import yo.lib.model.location.LocationInfoCollection;
import yo.lib.model.location.LocationInfoDelta;
import yo.lib.model.location.LocationManager;

public class GeoLocationInfo extends EventDispatcher implements Serializable {
    private static final long serialVersionUID = 1;
    private String myCurrentProviderId;
    /**
     * Changes gathered since the last apply(); null means nothing to report. Transient, so it is
     * not serialized.
     */
    private transient LocationInfoDelta myDelta;
    private String myForecastProviderId;
    /**
     * NaN until coordinates are set. Because NaN never equals itself, setCoordinates(NaN, NaN)
     * still counts as a change.
     */
    private double myLatitude = Double.NaN;
    private String myLocationId = null;
    private long myLocationIdTimestamp;
    private double myLongitude = Double.NaN;
    public transient Signal onChange = new Signal();
    private String myLandscapeId;
    private String mySeasonId;

    /**
     * Copies all fields from another instance under this object's lock, then fires one change
     * event. The id is checked before any setter runs, so an unknown id throws before any field
     * here is changed.
     */
    public void read(GeoLocationInfo geo) {
        synchronized(this) {
            if (geo.myLocationId != null && LocationInfoCollection.geti().get(geo.myLocationId) == null) {
                throw new RuntimeException("no info for locationId=" + geo.myLocationId);
            }
            this.setLocationId(geo.myLocationId);
            this.setCoordinates(geo.myLatitude, geo.myLongitude);
            this.setLandscape(geo.myLandscapeId);
            this.setCurrentProviderId(geo.myCurrentProviderId);
            this.setForecastProviderId(geo.myForecastProviderId);
            this.setSeasonId(geo.mySeasonId);
        }

        // Called outside the synchronized block so listeners do not run while holding this
        // object's lock.
        this.apply();
    }

    public synchronized void setLocationId(String value) {
        if (CoreUtil.equalsNullSafe(this.myLocationId, value)) {
            return;
        } else {
            // A null id is allowed and clears the location; a non-null id must resolve in the
            // collection.
            if (value != null && LocationInfoCollection.geti().get(value) == null) {
                throw new RuntimeException("no info for locationId=" + value);
            }

            this.myLocationId = value;
            // The timestamp moves only when the id actually changes, since equal values return
            // early.
            this.myLocationIdTimestamp = TimeUtils.getNowGmt();
            this.requestDelta().all = true;
        }
    }

    public synchronized String getLocationId() {
        return this.myLocationId;
    }

    public synchronized long getLocationIdTimestamp() {
        return this.myLocationIdTimestamp;
    }

    public synchronized void setCoordinates(double latitude, double longitude) {
        if (this.myLatitude == latitude && this.myLongitude == longitude) {
            return;
        } else {
            this.myLatitude = latitude;
            this.myLongitude = longitude;
            // Marks a change without setting the all flag, unlike the other setters.
            this.requestDelta();
        }
    }

    public synchronized double getLatitude() {
        return this.myLatitude;
    }

    public synchronized double getLongitude() {
        return this.myLongitude;
    }

    public synchronized void setLandscape(String value) {
        if (CoreUtil.equalsNullSafe(this.myLandscapeId, value)) {
            return;
        } else {
            this.myLandscapeId = value;
            this.requestDelta().all = true;
        }
    }

    public synchronized String getLandscape() {
        return this.myLandscapeId;
    }

    /**
     * Sends the pending delta, if any, as a "change" ObjectEvent. The delta is detached under the
     * lock, so changes made during dispatch start a new delta for the next apply().
     */
    public void apply() {
        if (this.myDelta == null) {
            return;
        }

        ObjectEvent e;
        synchronized(this) {
            e = new ObjectEvent("change", this.myDelta);
            this.myDelta = null;
        }

        this.onChange.dispatch(e);
    }

    /**
     * Lazily creates the pending delta so setters can share one per apply() cycle.
     */
    public synchronized LocationInfoDelta requestDelta() {
        if (this.myDelta == null) {
            this.myDelta = new LocationInfoDelta();
        }

        return this.myDelta;
    }

    /**
     * Fields are assigned directly, so apply() reports only the coordinate change that
     * setCoordinates records. Empty provider strings become null, and a null object returns false
     * and changes nothing.
     */
    public synchronized boolean readJson(JSONObject jo, JSONObject defaultJo) {
        if (jo == null) {
            return false;
        }

        this.myLandscapeId = JsonUtil.getString(jo, "landscape");
        this.myCurrentProviderId = JsonUtil.getString(jo, "currentProviderId");
        this.myForecastProviderId = JsonUtil.getString(jo, "forecastProviderId");
        if ("".equals(this.myCurrentProviderId)) {
            this.myCurrentProviderId = null;
        }

        if ("".equals(this.myForecastProviderId)) {
            this.myForecastProviderId = null;
        }

        // When a default object is given, coordinates, location id, its timestamp and season are
        // taken from it instead, while landscape and provider ids stay from the first object.
        if (defaultJo != null) {
            jo = defaultJo;
        }

        double lat = JsonUtil.getDouble(jo, "latitude");
        double lon = JsonUtil.getDouble(jo, "longitude");
        // The location id and timestamp are read only when both coordinates are present, so they
        // stay unchanged when either coordinate is missing.
        if (!Double.isNaN(lat) && !Double.isNaN(lon)) {
            this.setCoordinates(lat, lon);
            this.myLocationId = JsonUtil.getString(jo, "locationId");
            this.myLocationIdTimestamp = TimeUtils.parseDateTime(JsonUtil.getString(jo, "locationIdTimestamp"));
        }

        this.mySeasonId = JsonUtil.getString(jo, "seasonId");
        return true;
    }

    public synchronized void writeJson(JSONObject jo) {
        // Coordinates are stored as formatted strings, read back by readJson through getDouble.
        JsonUtil.putString(jo, "latitude", LocationManager.formatEarthCoordinate(this.myLatitude));
        JsonUtil.putString(jo, "longitude", LocationManager.formatEarthCoordinate(this.myLongitude));
        JsonUtil.putString(jo, "locationId", this.myLocationId);
        JsonUtil.putString(jo, "locationIdTimestamp", TimeUtils.formatDateTime(this.myLocationIdTimestamp));
        JsonUtil.putString(jo, "landscape", this.myLandscapeId);
        JsonUtil.putString(jo, "currentProviderId", this.myCurrentProviderId);
        JsonUtil.putString(jo, "forecastProviderId", this.myForecastProviderId);
        JsonUtil.putString(jo, "seasonId", this.mySeasonId);
    }

    public synchronized void setCurrentProviderId(String value) {
        if (CoreUtil.equalsNullSafe(this.myCurrentProviderId, value)) {
            return;
        } else {
            this.myCurrentProviderId = value;
            this.requestDelta().all = true;
        }
    }

    public synchronized String getCurrentProviderId() {
        return this.myCurrentProviderId;
    }

    public synchronized void setForecastProviderId(String value) {
        if (CoreUtil.equalsNullSafe(this.myForecastProviderId, value)) {
            return;
        } else {
            this.myForecastProviderId = value;
            this.requestDelta().all = true;
        }
    }

    public synchronized String getForecastProviderId() {
        return this.myForecastProviderId;
    }

    /**
     * Maps a moment id to its provider: "current" and "forecast" are the only recognized values;
     * any other id gives null.
     */
    public String getProviderId(String momentId) {
        if ("current".equals(momentId)) {
            return this.getCurrentProviderId();
        } else {
            return "forecast".equals(momentId) ? this.getForecastProviderId() : null;
        }
    }

    public String getSeasonId() {
        return this.mySeasonId;
    }

    public void setSeasonId(String id) {
        if (CoreUtil.equalsNullSafe(this.mySeasonId, id)) {
            return;
        } else {
            this.mySeasonId = id;
            this.requestDelta().all = true;
        }
    }

    @Override
    public synchronized String toString() {
        return "locatoinId=" + this.myLocationId + " latitude=" + this.myLatitude + "\n longitude=" + this.myLongitude + "\n landscape=" + this.getLandscape() + "\ncurrentProviderId=" + this.myCurrentProviderId + "\nforecastProviderId=" + this.myForecastProviderId + "\nseasonId=" + this.mySeasonId;
    }
}
