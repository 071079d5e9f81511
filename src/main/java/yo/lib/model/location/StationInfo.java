/*
 * Holds a weather station's id, name and position, read from and written to JSON, and tracks
 * whether it is a personal weather station. Instances come only from fromJson, since the
 * constructor is private. setId derives the pws flag and the unprefixed id from either a pws:
 * prefix in the id or a pws type. writeJson stores the prefixed id and no type, so a reread still
 * detects the station through the prefix.
 */
package yo.lib.model.location;

import org.json.JSONObject;

import rs.lib.astro.EarthPosition;
import rs.lib.event.EventDispatcher;
import rs.lib.json.JsonUtil;
import rs.lib.util.CoreUtil;

/**
 * Weather station info model
 */

public class StationInfo extends EventDispatcher {
    public static final String TYPE_PWS = "pws";
    public static final String PWS_PREFIX = "pws:";
    private String myId;
    private EarthPosition myEarthPosition;
    private String myName;
    private String myCleanId = null;
    private boolean myIsPws = false;

    private StationInfo() {
    }

    /**
     * Returns null only for a null JSON object; any other object yields an instance, even one
     * lacking id or coordinates.
     */
    public static StationInfo fromJson(JSONObject json) {
        StationInfo result = new StationInfo();
        if (!result.readJson(json)) return null;
        return result;
    }

    public synchronized String getName() {
        return myName;
    }

    public synchronized void setName(String value) {
        myName = value;
    }

    /**
     * Example: id KXYZ12 with type pws stores pws:KXYZ12 as the id and KXYZ12 as the clean id,
     * while id pws:KXYZ12 without a type keeps the id and drops the first four characters for the
     * clean id. Either path sets the pws flag, and nothing here resets it to false.
     */
    private synchronized void setId(String value, String type) {
        if (CoreUtil.equalsNullSafe(myId, value)) return;
        myId = value;
        int index = myId.indexOf(PWS_PREFIX);
        myCleanId = myId;
        if (index != -1) {
            myCleanId = myId.substring(PWS_PREFIX.length());
            myIsPws = true;
        }
        if (CoreUtil.equalsNullSafe(type, TYPE_PWS)) {
            myIsPws = true;
            myId = PWS_PREFIX + myId;
        }
    }

    public synchronized String getId() {
        return myId;
    }

    public synchronized String getCleanId() {
        return myCleanId;
    }

    public synchronized EarthPosition getEarthPosition() {
        return myEarthPosition;
    }

    public synchronized boolean readJson(JSONObject json) {
        if (json == null) return false;

        setId(JsonUtil.getString(json, "id"), JsonUtil.getString(json, "type"));
        myName = JsonUtil.getString(json, "name");
        float lat = JsonUtil.getFloat(json, "latitude");
        float lon = JsonUtil.getFloat(json, "longitude");
        // The position is replaced only when both coordinates parse; otherwise the earlier
        // position stays.
        if (!Float.isNaN(lat) && !Float.isNaN(lon)) {
            myEarthPosition = new EarthPosition(lat, lon);
        }
        return true;
    }

    public synchronized void writeJson(JSONObject json) {
        JsonUtil.putString(json, "id", myId);
        JsonUtil.putString(json, "name", myName);
        if (myEarthPosition != null) {
            JsonUtil.putString(json, "latitude", Double.toString(myEarthPosition.getLatitude()));
            JsonUtil.putString(json, "longitude", Double.toString(myEarthPosition.getLongitude()));
        }
    }

    public synchronized boolean isPws() {
        return myIsPws;
    }

    @Override
    public String toString() {
        return "id=" + myId + ", name=" + myName;
    }
}
