/*
 * Keeps a process-wide map from location id to LocationInfo, reached through the lazily created
 * geti instance and seeded with two built-in locations on construction. put strips a leading "gn:"
 * from the info's id, replaces any entry under that key, logs the size and notifies onInfoChange
 * and an "added" event. get converts the requested id with LocationUtil.idToNumber before the
 * lookup. apply only fires onChange.
 */
package yo.lib.model.location;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import rs.lib.Logger;
import rs.lib.event.Event;
import rs.lib.event.EventDispatcher;
import rs.lib.event.Signal;
import rs.lib.event.ValueSignal;

/**
 * Global information collector
 */
public class LocationInfoCollection extends EventDispatcher {
    private static LocationInfoCollection ourInstance;

    public Signal onChange = new Signal();
    public ValueSignal<LocationInfo> onInfoChange = new ValueSignal<LocationInfo>();
    private Map<String, LocationInfo> myMap;

    public LocationInfoCollection() {
        // A second construction is logged but still proceeds, and geti keeps its first instance.
        if (ourInstance != null) Logger.logSevere("LocationInfoCollection() called for the second time");
        myMap = new HashMap<>();
        put(LocationConstants.OXFORD_INFO);
        put(LocationConstants.SPB_INFO);
    }

    /**
     * id is taken from the info. id is removed "gn:" prefix if present.
     */
    public synchronized void put(LocationInfo info) {
        if (info == null) throw new IllegalStateException("info is null");
        if (info.getServerInfo() == null) throw new IllegalStateException("ServerInfo is null");

        String id = info.getId();
        if (id == null) throw new RuntimeException("id is null, info...\n" + info);
        // Only a prefix at position 0 is removed, so "gn:123" is stored under "123".
        if (id.indexOf("gn:") == 0) {
            id = id.substring(3);
        }

        myMap.put(id, info);

        Logger.logFormatted("LocationInfoCollection", "put: total count %d", myMap.size());

        onInfoChange.dispatch(info);
        dispatchEvent(new Event("added"));
    }

    public synchronized LocationInfo get(String id) {
        if (id == null) return null;

        id = LocationUtil.idToNumber(id);

        return myMap.get(id);
    }

    /**
     * Static synchronized, so the lazy creation locks on the class, not on the instance.
     */
    public synchronized static LocationInfoCollection geti() {
        if (ourInstance == null) ourInstance = new LocationInfoCollection();

        return ourInstance;
    }

    public Set<String> cloneCollectedIds() {
        synchronized (this) {
            Set<String> result = new HashSet<>();
            for (String id : myMap.keySet()) {
                // Copies the normalised ids into a new set, which can be iterated after the lock
                // is released while the map keeps changing.
                result.add(LocationUtil.normalizeId(id));
            }
            return result;
        }
    }

    public void apply() {
        onChange.dispatch(null);
    }

    public synchronized static String getDefaultId() {
        return "5128581"; //NYC
    }

    /**
     * Returns the live backing map, not a copy, without taking the lock.
     */
    public Map<String, LocationInfo> getMap() {
        return myMap;
    }
}
