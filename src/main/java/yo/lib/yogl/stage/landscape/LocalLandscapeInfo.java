/*
 * Keeps per-landscape local state (the new, notified and reload-pending flags and an unlock
 * timestamp) plus a view transform for each of two orientations, and converts it to and from JSON.
 * fromJson and toJson use the same keys, with each orientation transform stored as a nested
 * "portrait" or "landscape" object holding "scale" and a "pan" object. Orientations are addressed
 * by the integers 1 and 2, and any other value throws.
 */
package yo.lib.yogl.stage.landscape;

import android.support.annotation.NonNull;

import org.json.JSONObject;

import rs.lib.display.Point2;
import rs.lib.json.JsonUtil;
import rs.lib.time.TimeUtils;

/**
 * Represents local landscape info
 */
public class LocalLandscapeInfo {
    @NonNull
    private String myId;

    private long myUnlockTimestamp;
    private boolean myIsNew;
    @Deprecated
    private boolean myIsUnlocked = false;
    private boolean myIsReloadPending = false;
    private boolean myIsNotified = true;

    /**
     * Both orientation slots start with an OrientationInfo whose transform is null, which
     * writeOrientationJson treats as nothing to write.
     */
    private OrientationInfo myPortraitInfo = new OrientationInfo();
    private OrientationInfo myLandscapeInfo = new OrientationInfo();

    public LocalLandscapeInfo(@NonNull String id) {
        myId = id;
    }

    /**
     * Missing keys give new=false, notified=true and reloadPending=true; the last differs from the
     * false default that the constructor leaves.
     */
    public static LocalLandscapeInfo fromJson(JSONObject json) {
        String id = JsonUtil.getString(json, "id");
        LocalLandscapeInfo o = new LocalLandscapeInfo(id);
        o.myIsNew = JsonUtil.getBoolean(json, "new", false);
        o.myIsNotified = JsonUtil.getBoolean(json, "notified", true);
        o.myIsReloadPending = JsonUtil.getBoolean(json, "reloadPending", true);
        o.myUnlockTimestamp = TimeUtils.parseDateTime(JsonUtil.getString(json, "unlockTimestamp"));
        // readOrientationJson attaches the parsed transform to the OrientationInfo passed in, so
        // the slot is filled in place and the return value is not needed here.
        o.readOrientationJson(o.myPortraitInfo, json, "portrait");
        o.readOrientationJson(o.myLandscapeInfo, json, "landscape");
        return o;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        JsonUtil.putString(json, "id", myId);
        JsonUtil.putBoolean(json, "new", myIsNew);
        JsonUtil.putBoolean(json, "notified", myIsNotified);
        JsonUtil.putBoolean(json, "reloadPending", myIsReloadPending);
        JsonUtil.putString(json, "unlockTimestamp", TimeUtils.formatDateTime(myUnlockTimestamp));
        writeOrientationJson(myPortraitInfo, json, "portrait");
        writeOrientationJson(myLandscapeInfo, json, "landscape");
        return json;
    }

    /**
     * Writes nothing when the transform is null, so the key is absent and a later fromJson leaves
     * that orientation's transform null. Pan coordinates are rounded to whole numbers, e.g. 12.6
     * is stored as 13.
     */
    private void writeOrientationJson(OrientationInfo info, JSONObject json, String name) {
        LandscapeTransform t = info.transform;
        if (t == null) {
            return;
        }
        JSONObject js = JsonUtil.recreateObject(json, name);
        JsonUtil.putDouble(js, "scale", (double)t.scale);
        js = JsonUtil.recreateObject(js, "pan");
        JsonUtil.putInt(js, "x", Math.round(t.pan.x));
        JsonUtil.putInt(js, "y", Math.round(t.pan.y));
    }

    /**
     * Leaves the passed object untouched when the key is missing; otherwise a new transform built
     * from "scale" and the integer pan x and y is attached to the passed object.
     */
    private OrientationInfo readOrientationJson(OrientationInfo report, JSONObject json, String name) {
        JSONObject jso = JsonUtil.getJSONObject(json, name);
        if (jso == null) {
            return report;
        }
        LandscapeTransform t = new LandscapeTransform();
        report.transform = t;
        report = new OrientationInfo();
        JSONObject pan = JsonUtil.getJSONObject(jso, "pan");
        t.pan = new Point2(JsonUtil.getInt(pan, "x"), JsonUtil.getInt(pan, "y"));
        t.scale = JsonUtil.getFloat(jso, "scale");
        return report;
    }

    @NonNull
    public String getId() {
        return myId;
    }

    public long getUnlockTimestamp() {
        return myUnlockTimestamp;
    }

    public void setUnlockTimestamp(long unlockTimestamp) {
        myUnlockTimestamp = unlockTimestamp;
    }

    public boolean isNew() {
        return myIsNew;
    }

    public void setNew(boolean isNew) {
        myIsNew = isNew;
    }

    public boolean isNotified() {
        return myIsNotified;
    }

    public void setNotified(boolean isNotified) {
        myIsNotified = isNotified;
    }

    public boolean isReloadPending() {
        return myIsReloadPending;
    }

    public void setReloadPending(boolean isReloadPending) {
        if (myIsReloadPending == isReloadPending) return;
        myIsReloadPending = isReloadPending;
    }

    // orientation: 1 - portrait, 2 - landscape
    public synchronized OrientationInfo getOrientationInfo(int orientation) {
        if(orientation == 1) return myPortraitInfo;
        else if(orientation == 2) return myLandscapeInfo;

        throw new IllegalArgumentException("orienation=" + orientation);
    }

    /**
     * Replaces the whole slot object; an orientation other than 1 or 2 throws
     * IllegalArgumentException and leaves both slots unchanged.
     */
    public synchronized void setOrientationInfo(int orientation, OrientationInfo info) {
        if(orientation == 1) myPortraitInfo = info;
        else if(orientation == 2) myLandscapeInfo = info;
        else throw new IllegalArgumentException("orienation=" + orientation);
    }

    public static class OrientationInfo {
        public LandscapeTransform transform;
    }
}
