/*
 * Describes one request for server location info, addressed by a location id, by coordinates, or
 * both. The constructor normalizes and accepts the id, and setCoordinates adds a position.
 * Forced-update and background are plain flags for whoever runs the request.
 */
package yo.lib.model.location;

import android.support.annotation.MainThread;

import rs.lib.Logger;

public class ServerLocationInfoRequest {
    public static final String AUTO = "auto";

    /**
     * These start at NaN, so haveCoordinates() is false until setCoordinates() is called.
     */
    private float myLatitude = Float.NaN;
    private float myLongitude = Float.NaN;
    private boolean myIsValid = false;
    private String myId;
    private boolean myIsForceUpdate = false;
    private boolean myIsBackground;
    public boolean background;
    public String clientItem;

    @MainThread
    public ServerLocationInfoRequest(String id) {
        // Strips a leading gn prefix, so "gn 123" becomes "123". A null id is accepted and stays
        // null, while the home location id is rejected with a RuntimeException.
        if (id != null) {
            if (id.indexOf("gn ") == 0) {
                id = id.substring(3);
            }
        }
        if (Location.ID_HOME.equals(id)) {
            throw new RuntimeException("Unexpected locationId: " + id);
        }
        myId = id;
        myIsValid = true;
    }

    public String getId() {
        return myId;
    }

    public void setCoordinates(float lat, float lon) {
        // NaN input is logged and ignored, so earlier coordinates and the result of
        // haveCoordinates() stay as they were.
        if (Float.isNaN(lat) || Float.isNaN(lon)) {
            Logger.logSevere("setCoordinates(), unexpected params, lat=" + lat + ", lon=" + lon);
            return;
        }

        myLatitude = lat;
        myLongitude = lon;
        myIsValid = true;
    }

    public boolean haveCoordinates() {
        return !Float.isNaN(myLatitude) && !Float.isNaN(myLongitude);
    }

    public float getLatitude() {
        return myLatitude;
    }

    public float getLongitude() {
        return myLongitude;
    }

    public boolean isValid() {
        return myIsValid;
    }

    public void setForceUpdate(boolean b) {
        myIsForceUpdate = b;
    }

    public boolean isForceUpdate() {
        return myIsForceUpdate;
    }

    public void setBackground(boolean is) {
        myIsBackground = is;
    }

    public boolean isBackground() {
        return myIsBackground;
    }

    @Override
    public String toString() {
        // An id takes precedence over coordinates. Coordinates print when either one is set, and
        // otherwise only the valid flag is shown.
        StringBuilder b = new StringBuilder();
        if (myId != null) {
            return b.append("id ").append(" \"").append(myId).append("\"").toString();
        }
        if (!Float.isNaN(myLatitude) || !Float.isNaN(myLongitude)) {
            return b.append("lat=").append(myLatitude).append(", lon=").append(myLongitude).toString();
        }
        return b.append("valid=").append(myIsValid).toString();
    }
}
